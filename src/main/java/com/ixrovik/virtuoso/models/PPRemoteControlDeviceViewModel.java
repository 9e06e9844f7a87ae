package com.ixrovik.virtuoso.models;

/**
 * A device shown on the remote control page.
 */
public class PPRemoteControlDeviceViewModel {
}
