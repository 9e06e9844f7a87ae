// Stand-in for Google Play services (the Play services app is missing here); it lets the project's code run on this machine.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/** Entry points of the location APIs: the API to ask the client for, and the fused location. */
public class LocationServices {
    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
