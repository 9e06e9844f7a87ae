package com.ixrovik.virtuoso.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of one device, as the cloud lists them under "parameters" in reply to a device
 * parameters request: the device id and its name/value pairs.
 */
public class PPDeviceParameterModel {
    private String sDeviceId                                = null;
    /**
     * Each entry is {name, value}; starts empty.
     */
    private List<PPDeviceParameterInfoModel> parameters     = new ArrayList<PPDeviceParameterInfoModel>();

    public String getDeviceId() {
        return  sDeviceId;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<PPDeviceParameterInfoModel> getDeviceParametersInfoModel() {
        return  parameters;
    }
}
