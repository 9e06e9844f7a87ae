// Stand-in for Google Play services (the Play services app is missing here); it lets the project's code run on this machine.
package com.google.android.gms.common;

import android.content.Context;

/** Availability check for Play services: the stand-in is always there, so it answers SUCCESS. */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** No error can be resolved by the user here: there is no store to install Play services from. */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }
}
