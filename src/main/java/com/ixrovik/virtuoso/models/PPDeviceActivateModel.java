/*
 * Holds the key, message and two URLs for activating a device, all null until assigned.
 */
package com.ixrovik.virtuoso.models;

/**
 * Device activation details.
 */
public class PPDeviceActivateModel {
    public String    sActvateKey;
    public String    sActivateMessage;
    public String    sDeviceActivateURL;
    public String    sDownloadURL;
}
