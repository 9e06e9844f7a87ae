/*
 * Wraps the list of devices; the getter hands back the stored list itself, not a copy.
 */
package com.ixrovik.virtuoso.models.devices;

import java.util.List;

public class PPDeviceGetListModel {

    private List<PPDeviceModel> devices;

    public List<PPDeviceModel> getDevices() {
        return devices;
    }

    public void setDevices(List<PPDeviceModel> devices) {
        this.devices = devices;
    }
}
