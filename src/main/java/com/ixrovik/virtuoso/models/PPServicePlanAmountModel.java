package com.ixrovik.virtuoso.models;

/**
 * One amount of a plan price: the value and its currency symbol.
 */
public class PPServicePlanAmountModel {
    private String sValue                       = null;
    private String sCurrencySymbol              = null;

    public String getValue() {
        return  sValue;
    }

    public String getCurrencySymbol() {
        return  sCurrencySymbol;
    }
}
