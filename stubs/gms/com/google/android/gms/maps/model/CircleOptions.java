// Stand-in for Google Play services (the Play services app is missing here); it lets the project's code run on this machine.
package com.google.android.gms.maps.model;

/** A circle to draw on the map: center, radius in metres, stroke width and fill colour. */
public final class CircleOptions {
    private LatLng center;
    private double radius;
    private float strokeWidth = 10f;
    private int fillColor;

    /** Sets the center. */
    public CircleOptions a(LatLng center) {
        this.center = center;
        return this;
    }

    /** Sets the stroke width in pixels. */
    public CircleOptions a(float width) {
        this.strokeWidth = width;
        return this;
    }

    /** Sets the radius in metres. */
    public CircleOptions a(double radius) {
        this.radius = radius;
        return this;
    }

    /** Sets the fill colour (ARGB). */
    public CircleOptions a(int color) {
        this.fillColor = color;
        return this;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getFillColor() {
        return fillColor;
    }
}
