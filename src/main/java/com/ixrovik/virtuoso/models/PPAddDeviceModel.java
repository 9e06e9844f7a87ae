package com.ixrovik.virtuoso.models;

import java.util.List;

/**
 * One product the user can add, from the cloud's product list; a separator entry heads a group
 * under its separator name instead.
 */
public class PPAddDeviceModel {
    private int nDeviceTypeId                   = 0;
    private String sName                        = null;
    private boolean bSeparator                  = false;
    private String sSeparatorName               = null;
    /**
     * Null when the product has no attributes.
     */
    private List<PPAddDeviceAttributeModel> attributes = null;

    public int getDeviceTypeId() {
        return  nDeviceTypeId;
    }

    public String getName() {
        return  sName;
    }

    public boolean isSeparator() {
        return  bSeparator;
    }

    public String getSeparatorName() {
        return  sSeparatorName;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<PPAddDeviceAttributeModel> getAttrbuteList() {
        return  attributes;
    }
}
