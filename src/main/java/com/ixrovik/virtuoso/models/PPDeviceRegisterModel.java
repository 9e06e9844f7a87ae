package com.ixrovik.virtuoso.models;

/**
 * The result of registering a device: the id the cloud gave it.
 */
public class PPDeviceRegisterModel {
    public String sDeviceId                     = null;
}
