package com.ixrovik.virtuoso.models;

import com.ixrovik.presencepro.PPApp;
import com.ixrovik.virtuoso.models.devices.PPDeviceParameterModel;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the device list: a device of the user's location copied from the cloud's device
 * list, or a separator row (bSeparator) that heads a group under sListTitle.
 */
public class PPDeviceInfoModel {
    public String   sDeviceId                   = null;
    public String   sProxyId                    = null;
    public int      nDeviceType                 = 0;
    public int      nDeviceCategory             = 0;
    public int      nGoalId                     = 0;
    public int      nLocationId                 = 0;
    public String   sDescription                = null;
    public String   sDeviceListIcon             = null;

    public String   sLastDataReceivedDate       = null;
    public String   sLastMeasureDate            = null;
    public String   sLastDate                   = null;
    /**
     * 0 means no measurement time is known.
     */
    public long     lastMeasureDateMs           = 0;
    /**
     * The level last shown for a dimmer; 0 until set.
     */
    public int      nLastLevel                  = 0;

    public boolean  bConnected                  = false;
    public boolean  bNewDevice                  = false;
    public boolean  bShared                     = false;
    public boolean  bLocalCamera                = false;

    public boolean  bSeparator                  = false;
    public String   sListTitle                  = null;

    /**
     * Name/value pairs of the device's parameters; starts empty.
     */
    private List<PPDeviceParameterInfoModel> deviceParameters = new ArrayList<PPDeviceParameterInfoModel>();

    public PPDeviceInfoModel() {
    }

    /**
     * A separator row: the title is shown as the group's heading. Its device id is empty, so the
     * lookups by id that walk the list pass over it.
     */
    public PPDeviceInfoModel(String sListTitle, boolean bSeparator) {
        this.sDeviceId = "";
        this.sListTitle = sListTitle;
        this.bSeparator = bSeparator;
    }

    /**
     * Adds the device's parameters as name/value pairs. A parameter whose name is already held
     * takes the new value instead of being added twice.
     */
    public void addDeviceParameters(List<PPDeviceParameterModel> parameters) {
        if (parameters == null) {
            return;
        }
        for (PPDeviceParameterModel parameter : parameters) {
            PPDeviceParameterInfoModel info = null;
            for (PPDeviceParameterInfoModel held : deviceParameters) {
                if (held.getName() != null && held.getName().equals(parameter.getName())) {
                    info = held;
                    break;
                }
            }
            if (info == null) {
                info = new PPDeviceParameterInfoModel();
                info.setName(parameter.getName());
                deviceParameters.add(info);
            }
            info.setValue(parameter.getValue());
        }
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<PPDeviceParameterInfoModel> getDeviceParameters() {
        return  deviceParameters;
    }

    /**
     * The device's page on the server: its product's page for this device at the location, signed
     * in by the session's temporary key.
     */
    public String getDeviceDetailURL() {
        return  PPApp.session.getBaseUrl() + "/products/" + nDeviceType + "/?tempKey=" + PPApp.session.getTempKey()
                + "&locationId=" + nLocationId + "&id=" + sDeviceId + "&header=false&footer=false";
    }
}
