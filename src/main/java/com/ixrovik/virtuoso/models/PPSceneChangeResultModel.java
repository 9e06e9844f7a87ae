package com.ixrovik.virtuoso.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of a mode change: the devices now shared with friends and the devices no longer
 * shared.
 */
public class PPSceneChangeResultModel {
    private List<PPSceneChangeModel> sharedDevices          = new ArrayList<PPSceneChangeModel>();
    private List<PPSceneChangeModel> stopSharingDevices     = new ArrayList<PPSceneChangeModel>();

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<PPSceneChangeModel> getSharedDevices() {
        return  sharedDevices;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<PPSceneChangeModel> getStopSharingDevices() {
        return  stopSharingDevices;
    }
}
