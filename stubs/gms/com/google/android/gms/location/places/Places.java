// Stand-in for Google Play services (the Play services app is missing here); it lets the project's code run on this machine.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

/** The places APIs a client can ask for: place data and place detection. */
public class Places {
    public static final Api GEO_DATA_API = new Api("Places.GEO_DATA_API");
    public static final Api PLACE_DETECTION_API = new Api("Places.PLACE_DETECTION_API");
}
