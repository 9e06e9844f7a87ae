package com.ixrovik.virtuoso.models;

/**
 * The user's subscription to a service plan: how it is paid and when it started (milliseconds,
 * as text).
 */
public class PPServicePlanSubscriptionModel {
    private int nPaymentType                    = 0;
    private String sStartDateMs                 = null;

    public int getPaymentType() {
        return  nPaymentType;
    }

    public String getStartDateMs() {
        return  sStartDateMs;
    }
}
