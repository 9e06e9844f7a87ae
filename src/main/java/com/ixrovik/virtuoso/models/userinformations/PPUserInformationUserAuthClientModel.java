package com.ixrovik.virtuoso.models.userinformations;

/**
 * Description of PPUserInformationUserAuthClientModel.
 * 
 * Represents a user's authentication client model
 */
public class PPUserInformationUserAuthClientModel {

    /** The application id */
    private int nAppId = 0;

    /** The application name */
    private String sAppName = null;

    /** When will the app authentication expire */
    private String sExpiry = null;

    /** Whether the app authentication is refreshed automatically. */
    private boolean bAutoRefresh = false;

    /**
     * Gets the app id.
     *
     * @return the app id
     */
    public int getAppId() { return this.nAppId; }

    /**
     * Sets the app id.
     *
     * @param nAppId the new app id
     */
    public void setAppId(int nAppId) { this.nAppId = nAppId; }

    /**
     * Gets the app name.
     *
     * @return the app name
     */
    public String getAppName() { return this.sAppName; }

    /**
     * Sets the app name.
     *
     * @param sAppName the new app name
     */
    public void setAppName(String sAppName) { this.sAppName = sAppName; }

    /**
     * Gets the when the app authentication expires.
     *
     * @return the expiry
     */
    public String getExpiry() { return this.sExpiry; }

    /**
     * Sets the when the app authentication expires.
     *
     * @param sExpiry the new expiry
     */
    public void setExpiry(String sExpiry) { this.sExpiry = sExpiry; }

    /**
     * Gets if the app authentication should refresh.
     *
     * @return auto refresh
     */
    public boolean getAutoRefresh() { return this.bAutoRefresh; }

    /**
     * Sets if the app authentication should refresh.
     *
     * @param bAutoRefresh the new auto refresh
     */
    public void setAutoRefresh(boolean bAutoRefresh) { this.bAutoRefresh = bAutoRefresh; }

}
