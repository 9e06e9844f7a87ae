package com.ixrovik.virtuoso.models;

/**
 * One attribute of a product that can be added (e.g. "storeUrl", "category",
 * "defaultDescription") with its value.
 */
public class PPAddDeviceAttributeModel {
    private String sAttrName                    = null;
    private String sAttrValue                   = null;

    public String getAttrName() {
        return  sAttrName;
    }

    public String getAttrValue() {
        return  sAttrValue;
    }
}
