package com.ixrovik.virtuoso.models;

/**
 * A property of a device.
 */
public class PPDevicePropertyModel {
}
