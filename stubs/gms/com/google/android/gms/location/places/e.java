// Stand-in for Google Play services (the Play services app is missing here); it lets the project's code run on this machine.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

/** The places APIs a client can ask for: a place data, b place detection. */
public class e {
    public static final Api a = new Api("Places.GEO_DATA_API");
    public static final Api b = new Api("Places.PLACE_DETECTION_API");
}
