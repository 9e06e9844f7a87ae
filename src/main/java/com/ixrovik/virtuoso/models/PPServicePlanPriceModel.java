package com.ixrovik.virtuoso.models;

import java.util.ArrayList;

/**
 * One price of a service plan: its type (the plan period), the store ids to buy it with and its
 * amounts.
 */
public class PPServicePlanPriceModel {
    private int nType                           = 0;
    private String sPaypalId                    = null;
    private String sAppleStoreId                = null;
    /**
     * Null when the price has no amounts.
     */
    private ArrayList<PPServicePlanAmountModel> amounts = null;

    public int getType() {
        return  nType;
    }

    public String getPaypalId() {
        return  sPaypalId;
    }

    public String getAppleStoreId() {
        return  sAppleStoreId;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public ArrayList<PPServicePlanAmountModel> getamountModelArrayList() {
        return  amounts;
    }
}
