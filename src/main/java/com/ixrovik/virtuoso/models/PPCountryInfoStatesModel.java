package com.ixrovik.virtuoso.models;

/**
 * One state of a country: its id, name and timezone id.
 */
public class PPCountryInfoStatesModel {
    private int nId                             = 0;
    private String sName                        = null;
    private String sTimezoneId                  = null;

    public int getId() {
        return  nId;
    }

    public String getName() {
        return  sName;
    }

    public String getTimezoneId() {
        return  sTimezoneId;
    }
}
