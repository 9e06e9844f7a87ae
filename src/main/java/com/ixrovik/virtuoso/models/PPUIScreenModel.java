package com.ixrovik.virtuoso.models;

import java.util.ArrayList;
import java.util.List;

/**
 * One section of the UI screens an organization adds to the remote control page, with its items.
 */
public class PPUIScreenModel {
    public String sSectionName                  = null;
    public String sOrganizationId               = null;
    private List<PPUIScreenItemModel> items     = new ArrayList<PPUIScreenItemModel>();

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<PPUIScreenItemModel> getUIScreenItemModel() {
        return  items;
    }
}
