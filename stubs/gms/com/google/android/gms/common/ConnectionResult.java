// Stand-in for Google Play services (the Play services app is missing here); it lets the project's code run on this machine.
package com.google.android.gms.common;

/** The outcome of connecting to Play services: an error code, SUCCESS when it worked. */
public class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    /** The error code (SUCCESS when connected). */
    public int getErrorCode() {
        return errorCode;
    }
}
