package com.ixrovik.virtuoso.models;

/**
 * The location's electricity billing rate: its id and its value (cost per kWh) as text.
 */
public class PPBillingInfoModel {
    private int nBillingRateId                  = 0;
    private String sBillingRateValue            = null;

    public int getBillingRateId() {
        return  nBillingRateId;
    }

    public String getBillingRateValue() {
        return  sBillingRateValue;
    }
}
