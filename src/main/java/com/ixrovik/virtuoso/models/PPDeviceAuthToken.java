package com.ixrovik.virtuoso.models;

/**
 * This model contains the following Attribute
 * AuthToken, and related attributes
 */

public class PPDeviceAuthToken {
    public String sDeviceId;
    public String sAuthToken;
    public String sHost;
    /**
     * Port and the SSL flag are kept as text, not int or boolean.
     */
    public String sPort;
    public String sUri;
    public String sUseSSL;
}
