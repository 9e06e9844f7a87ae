package com.ixrovik.virtuoso.models;

/**
 * One parameter of a device: its name (e.g. "model", "firmware", "currentLevel") and its value as
 * text.
 */
public class PPDeviceParameterInfoModel {
    private String sName                        = null;
    private String sValue                       = null;

    public String getName() {
        return  sName;
    }

    public void setName(String sName) {
        this.sName = sName;
    }

    public String getValue() {
        return  sValue;
    }

    public void setValue(String sValue) {
        this.sValue = sValue;
    }
}
