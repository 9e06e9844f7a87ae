package com.ixrovik.virtuoso.models;

import java.util.List;

/**
 * A paid service plan: its id, service name, prices and the user's subscriptions to it.
 */
public class PPServicePlanModel {
    private int nServicePlanId                  = 0;
    private String sServiceName                 = null;
    /**
     * Both lists are null when the cloud lists none.
     */
    private List<PPServicePlanPriceModel> prices                = null;
    private List<PPServicePlanSubscriptionModel> subscriptions  = null;

    public int getServicePlanId() {
        return  nServicePlanId;
    }

    public String getServiceName() {
        return  sServiceName;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<PPServicePlanPriceModel> getPriceList() {
        return  prices;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<PPServicePlanSubscriptionModel> getSubscriptionList() {
        return  subscriptions;
    }
}
