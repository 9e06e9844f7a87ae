package com.ixrovik.virtuoso.models;

/**
 * One server of a connection setting: its type (e.g. "deviceio"), host, port and whether it uses
 * SSL ("true"/"false").
 */
public class PPServerInformationModel {
    private String sType                        = null;
    private String sHost                        = null;
    private String sPort                        = null;
    private String sSsl                         = null;

    public String getType() {
        return  sType;
    }

    public String getHost() {
        return  sHost;
    }

    public String getPort() {
        return  sPort;
    }

    public String getSsl() {
        return  sSsl;
    }

    public void setType(String sType) {
        this.sType = sType;
    }

    public void setHost(String sHost) {
        this.sHost = sHost;
    }

    public void setPort(String sPort) {
        this.sPort = sPort;
    }

    public void setSsl(String sSsl) {
        this.sSsl = sSsl;
    }
}
