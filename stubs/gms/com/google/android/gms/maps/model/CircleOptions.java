// Stand-in for Google Play services (the Play services app is missing here); it lets the project's code run on this machine.
package com.google.android.gms.maps.model;

/** A circle to draw on the map: center, radius in metres, stroke width and fill colour. Nothing draws it here. */
public final class CircleOptions {

    /** Sets the center. */
    public CircleOptions center(LatLng center) {
        return this;
    }

    /** Sets the stroke width in pixels. */
    public CircleOptions strokeWidth(float width) {
        return this;
    }

    /** Sets the radius in metres. */
    public CircleOptions radius(double radius) {
        return this;
    }

    /** Sets the fill colour (ARGB). */
    public CircleOptions fillColor(int color) {
        return this;
    }
}
