/*
 * Public fields for a user's authorization on an app; booleans start false.
 */
package com.ixrovik.virtuoso.models;

public class PPUserAuthModel {
    public String sAppId;
    public String sAppName;
    public String sUserName;
    public boolean bActive;
    public boolean bAutoRefresh;
}
