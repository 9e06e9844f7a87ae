package com.ixrovik.presencepro.impl;

/**
 * The lint alert's setup channel under the name the first Wi-Fi step imports; it is
 * com.ixrovik.presencepro.device.DeviceServiceImpl.
 */
public class DeviceServiceImpl extends com.ixrovik.presencepro.device.DeviceServiceImpl {
}
