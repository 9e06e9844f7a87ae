/*
 * Wraps one installation detail string, null until set, in a public field that
 * setInstallationDetail and getInstallationDetail also reach.
 */
package com.ixrovik.virtuoso.models;

public class PPDeviceInstallationModel {

    public String sInstalltionDetail                       = null;

    public void setInstallationDetail(String sInstalltionDetail) {
        this.sInstalltionDetail = sInstalltionDetail;
    }

    public String getInstallationDetail() {
        return  this.sInstalltionDetail;
    }
}
