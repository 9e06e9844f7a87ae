package com.ixrovik.virtuoso.models;

/**
 * A device that raises call center alerts.
 */
public class PPCallCenterAlertsDeviceModel {
}
