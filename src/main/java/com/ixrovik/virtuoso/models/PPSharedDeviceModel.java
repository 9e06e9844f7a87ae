package com.ixrovik.virtuoso.models;

/**
 * A device shared between two friends: its id, description and type, the modes it is shared in
 * (events, e.g. "HOME,AWAY") and whether its alerts are muted.
 */
public class PPSharedDeviceModel {
    private String sId                          = null;
    private String sDesc                        = null;
    private int nType                           = 0;
    private String sEvents                      = null;
    private boolean bMute                       = false;

    public String getDeviceID() {
        return  sId;
    }

    public String getDescription() {
        return  sDesc;
    }

    public int getType() {
        return  nType;
    }

    public String getEvents() {
        return  sEvents;
    }

    public boolean isMute() {
        return  bMute;
    }

    public void setDeviceID(String sId) {
        this.sId = sId;
    }

    public void setDescription(String sDesc) {
        this.sDesc = sDesc;
    }

    public void setType(int nType) {
        this.nType = nType;
    }

    public void setEvents(String sEvents) {
        this.sEvents = sEvents;
    }

    public void setMute(boolean bMute) {
        this.bMute = bMute;
    }
}
