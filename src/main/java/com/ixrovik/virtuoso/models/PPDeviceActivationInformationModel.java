package com.ixrovik.virtuoso.models;

/**
 * Where a device reports to once activated (host, port, uri, ssl) and its activation key.
 */
public class PPDeviceActivationInformationModel {
    private String sHost                        = null;
    private String sPort                        = null;
    private String sUri                         = null;
    private String sSsl                         = null;
    private String sDeviceActivationKey         = null;

    public String getHost() {
        return  sHost;
    }

    public String getPort() {
        return  sPort;
    }

    public String getUri() {
        return  sUri;
    }

    public String getSsl() {
        return  sSsl;
    }

    public String getDevcieActivationKey() {
        return  sDeviceActivationKey;
    }
}
