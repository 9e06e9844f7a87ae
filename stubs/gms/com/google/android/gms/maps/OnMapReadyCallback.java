// Stand-in for Google Play services (the Play services app is missing here); it lets the project's code run on this machine.
package com.google.android.gms.maps;

/** Told when the map is ready. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
