// Stand-in for Google Play services (the Play services app is missing here); it lets the project's code run on this machine.
package com.google.android.gms.location;

/** How often and how precisely the fused location should report: interval and priority. */
public class LocationRequest {
    /** Priority 100: the most precise fix (GPS). */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 3600000L;
    private int priority = 102;

    /** Sets the wished interval between fixes, in ms. */
    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /** Sets the shortest interval the app can take, in ms; fixes come at the wished interval here. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    /** Sets the priority (100 high accuracy, 102 balanced, 104 low power, 105 none). */
    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public int getPriority() {
        return priority;
    }
}
