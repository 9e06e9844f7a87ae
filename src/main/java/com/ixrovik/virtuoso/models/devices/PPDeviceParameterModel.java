package com.ixrovik.virtuoso.models.devices;

/**
 * One parameter of a device (name and value), as listed under a device's "parameters".
 */
public class PPDeviceParameterModel {

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
