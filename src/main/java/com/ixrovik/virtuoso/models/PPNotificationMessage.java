package com.ixrovik.virtuoso.models;

/**
 * A stored push notification: its message, date and time ("yyyy-MM-dd HH:mm:ss"). Messages sort
 * by time, oldest first.
 */
public class PPNotificationMessage implements Comparable<PPNotificationMessage> {
    private String sMessage                     = null;
    private String sDate                        = null;
    private String sTime                        = null;

    public String getMessage() {
        return  sMessage;
    }

    public void setMessage(String sMessage) {
        this.sMessage = sMessage;
    }

    public void setDate(String sDate) {
        this.sDate = sDate;
    }

    public String getTime() {
        return  sTime;
    }

    public void setTime(String sTime) {
        this.sTime = sTime;
    }

    /**
     * Compares the time texts, whose fixed-width form orders like the times; a missing time sorts
     * first.
     */
    @Override
    public int compareTo(PPNotificationMessage other) {
        if (sTime == null) {
            return  other.sTime == null ? 0 : -1;
        }
        if (other.sTime == null) {
            return  1;
        }
        return  sTime.compareTo(other.sTime);
    }
}
