/*
 * Pairs a connection name with its list of server information entries.
 */
package com.ixrovik.virtuoso.models;

import java.util.List;

public class PPConnectionSettingsModel {
    public String    sName                     = null;
    public List<PPServerInformationModel> serverInfoList;

    public String getName() {
        return  sName;
    }

    public void setName(String sName) {
        this.sName = sName;
    }

    /**
     * Returns the stored list itself, not a copy, and it is null until setServerInformation runs.
     */
    public  List<PPServerInformationModel> getServerInformation() {
        return  this.serverInfoList;
    }

    public void setServerInformation(List<PPServerInformationModel> serverInfoList) {
        this.serverInfoList = serverInfoList;
    }
}
