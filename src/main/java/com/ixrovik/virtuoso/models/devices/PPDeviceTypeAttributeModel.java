package com.ixrovik.virtuoso.models.devices;

/**
 * One attribute of a device's type (name and value), as listed under a device's "typeAttributes".
 */
public class PPDeviceTypeAttributeModel {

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
