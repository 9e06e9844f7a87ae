/*
 * Mutable bean describing one device: identity, type and category codes, goal and location ids,
 * attribute and parameter lists, description, status flags and two timestamps. Every setter stores
 * its argument without any check, and every getter returns the field directly, so callers share
 * the same list objects. Unset ints and longs read as 0, booleans as false, and strings and lists
 * as null.
 */
package com.ixrovik.virtuoso.models.devices;

import java.util.List;

public class PPDeviceModel {

    private String id;
    private String proxyId;
    private int type;
    private int typeCategory;
    private int goalId;
    private int locationId;

    /**
     * Both lists are null until their setters run, so code that iterates them must check first.
     */
    private List<PPDeviceTypeAttributeModel> typeAttributes;
    private List<PPDeviceParameterModel> parameters;

    private String desc;

    // whether the device is currently connected or offline
    private boolean connected;
    private boolean shared;

    /**
     * This date is kept twice, here as a string and in lastDataReceivedDateMs. Each has its own
     * setter and nothing keeps the two in agreement, so update both together.
     */
    private String lastDataReceivedDate;
    private long lastDataReceivedDateMs;

    /**
     * Same pairing as the received date: the string and lastMeasureDateMs are set separately and
     * can drift apart.
     */
    private String lastMeasureDate;
    private long lastMeasureDateMs;

    private boolean newDevice;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }


    public String getProxyId() {
        return proxyId;
    }

    public void setProxyId(String proxyId) {
        this.proxyId = proxyId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getTypeCategory() {
        return typeCategory;
    }

    public void setTypeCategory(int typeCategory) {
        this.typeCategory = typeCategory;
    }

    public int getGoalId() {
        return goalId;
    }

    public void setGoalId(int goalId) {
        this.goalId = goalId;
    }

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isNewDevice() {
        return newDevice;
    }

    public void setNewDevice(boolean newDevice) {
        this.newDevice = newDevice;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    /**
     * Returns the live list, so any change the caller makes to it changes this device's state too.
     */
    public List<PPDeviceTypeAttributeModel> getTypeAttributes() {
        return typeAttributes;
    }

    public void setTypeAttributes(List<PPDeviceTypeAttributeModel> typeAttributes) {
        this.typeAttributes = typeAttributes;
    }

    public List<PPDeviceParameterModel> getParameters() {
        return parameters;
    }

    public void setParameters(List<PPDeviceParameterModel> parameters) {
        this.parameters = parameters;
    }

    public String getLastDataReceivedDate() {
        return lastDataReceivedDate;
    }

    public void setLastDataReceivedDate(String date) {
        this.lastDataReceivedDate = date;
    }

    public long getLastDataReceivedDateMs() {
        return lastDataReceivedDateMs;
    }

    /**
     * Takes milliseconds. A stored 0 cannot be told apart from never having been set, because the
     * field starts at 0.
     */
    public void setLastDataReceivedDateMs(long date) {
        this.lastDataReceivedDateMs = date;
    }

    public String getLastMeasureDate() {
        return lastMeasureDate;
    }

    public void setLastMeasureDate(String date) {
        this.lastMeasureDate = date;
    }

    public long getLastMeasureDateMs() {
        return lastMeasureDateMs;
    }

    /**
     * Same rule as setLastDataReceivedDateMs: 0 is both the default and a storable value.
     */
    public void setLastMeasureDateMs(long date) {
        this.lastMeasureDateMs = date;
    }
}
