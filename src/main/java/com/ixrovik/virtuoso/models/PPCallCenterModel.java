package com.ixrovik.virtuoso.models;

import java.util.ArrayList;

/**
 * The user's call center service: its status (0 unavailable, 1 available, 2 pending, 3 ready,
 * 4 cancellation pending, 5 registration cancelled), the status of the last alert (1 raised,
 * 2 canceled) and the emergency contacts.
 */
public class PPCallCenterModel {
    private int nStatus                         = 0;
    private int nAlertStatus                    = 0;
    /**
     * Null until the call center is loaded.
     */
    private ArrayList<PPCallCenterContactsModel> contacts = null;

    public int getStatus() {
        return  nStatus;
    }

    public int getAlertStatus() {
        return  nAlertStatus;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public ArrayList<PPCallCenterContactsModel> getCallCenterContactsModelArrayList() {
        return  contacts;
    }
}
