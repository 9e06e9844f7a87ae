/*
 * Holds the user's three totals, read through getters only, since the class has no setters.
 */
package com.ixrovik.virtuoso.models;

/**
 * How many devices, files and friends the user has.
 */
public class PPUserTotalsModel {
    /**
     * Each total is a primitive int, so a count that was never filled in reads as 0 rather than
     * null.
     */
    private int nDevicesTotal                   = 0;
    private int nFilesTotal                     = 0;
    private int nFriendsTotal                   = 0;

    public int getDevicesTotal() {
        return  nDevicesTotal;
    }

    public int getFilesTotal() {
        return  nFilesTotal;
    }

    public int getFriendsTotal() {
        return  nFriendsTotal;
    }
}
