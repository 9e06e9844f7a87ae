package com.ixrovik.virtuoso.models;

import java.util.ArrayList;

/**
 * One country from the cloud's country list: its id, name, code, currency and states.
 */
public class PPCountryInfoModel {
    private int nId                             = 0;
    private String sCountryName                 = null;
    private String sCountryCode                 = null;
    private String sCurrencyCode                = null;
    private String sCurrencySymbol              = null;
    /**
     * Null when the country has no states.
     */
    private ArrayList<PPCountryInfoStatesModel> states = null;

    public int getId() {
        return  nId;
    }

    public String getCountryName() {
        return  sCountryName;
    }

    public String getCountryCode() {
        return  sCountryCode;
    }

    public String getCurrencyCode() {
        return  sCurrencyCode;
    }

    public String getCurrencySymbol() {
        return  sCurrencySymbol;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public ArrayList<PPCountryInfoStatesModel> getCountryInfoStatesModelArrayList() {
        return  states;
    }
}
