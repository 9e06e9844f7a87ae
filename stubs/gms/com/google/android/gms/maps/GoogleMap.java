// Stand-in for Google Play services (the Play services app is missing here); it lets the project's code run on this machine.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * The map. It draws nothing here: it records its camera position and circles, and tells the
 * camera listener after each camera move (a test or run moves the camera as a user's drag would).
 */
public class GoogleMap {
    /** Told after the camera has moved. */
    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private CameraPosition position = new CameraPosition(new LatLng(0, 0), 2f);
    private final List<CircleOptions> circles = new ArrayList<CircleOptions>();
    private OnCameraIdleListener cameraListener;

    /** The camera position. */
    public CameraPosition getCameraPosition() {
        return position;
    }

    /** Moves the camera, then tells the camera listener. */
    public void moveCamera(CameraUpdate update) {
        position = update.position;
        if (cameraListener != null) cameraListener.onCameraIdle();
    }

    /** Sets the camera listener (null for none). */
    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraListener = listener;
    }

    /** Draws a circle. */
    public void addCircle(CircleOptions options) {
        circles.add(options);
    }

    /** The circles drawn so far. */
    public List<CircleOptions> getCircles() {
        return circles;
    }
}
