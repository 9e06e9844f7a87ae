package com.ixrovik.virtuoso.models;

/**
 * One item of an organization's UI screen section: its name, details text, icon file and the
 * product page it opens.
 */
public class PPUIScreenItemModel {
    private String sItemName                    = null;
    private String sItemDetails                 = null;
    private String sItemIcons                   = null;
    private String sItemProduct                 = null;

    public String getItemName() {
        return  sItemName;
    }

    public String getItemDetails() {
        return  sItemDetails;
    }

    public String getItemIcons() {
        return  sItemIcons;
    }

    public String getItemProduct() {
        return  sItemProduct;
    }
}
