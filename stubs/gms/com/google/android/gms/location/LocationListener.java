// Stand-in for Google Play services (the Play services app is missing here); it lets the project's code run on this machine.
package com.google.android.gms.location;

import android.location.Location;

/** Hears fused location fixes. */
public interface LocationListener {
    void onLocationChanged(Location location);
}
