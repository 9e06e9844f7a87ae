package com.ixrovik.virtuoso.models;

/**
 * The registration of this phone as a device: the auth token it talks to the cloud with.
 */
public class PPDeviceRegistrationInfoModel {
    public String sAuthToken                    = null;
}
