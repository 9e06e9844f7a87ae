// Stand-in for Google Play services (the Play services app is missing here); it lets the project's code run on this machine.
package com.google.maps.android;

import com.google.android.gms.maps.model.LatLng;

/** Spherical geometry on the earth. */
public final class SphericalUtil {
    /** Mean earth radius in metres. */
    private static final double EARTH_RADIUS = 6371009.0;

    private SphericalUtil() {
    }

    /** The great-circle distance between two points, in metres (haversine formula). */
    public static double computeDistanceBetween(LatLng from, LatLng to) {
        final double lat1 = Math.toRadians(from.latitude);
        final double lat2 = Math.toRadians(to.latitude);
        final double dLat = lat2 - lat1;
        final double dLng = Math.toRadians(to.longitude - from.longitude);
        final double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }
}
