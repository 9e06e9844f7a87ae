// Stand-in for Google Play services (the Play services app is missing here); it lets the project's code run on this machine.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * The fused location, handed on to android.location.LocationManager: fixes come from its
 * providers (GPS for high accuracy, else the network), so whatever sets a location there (a device,
 * or Robolectric's ShadowLocationManager) reaches the app's listener.
 */
public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<LocationListener, android.location.LocationListener>();

    /** The newest last known fix among the location manager's providers, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        final LocationManager manager = manager(client);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            final Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
        }
        return best;
    }

    /** Requests fixes for the listener, on the main looper, at the request's interval. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(client, listener);
        final android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        final String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        manager(client).requestLocationUpdates(provider, request.getInterval(), 0f, forward, Looper.getMainLooper());
        synchronized (listeners) {
            listeners.put(listener, forward);
        }
    }

    /** Stops the fixes for the listener. */
    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        final android.location.LocationListener forward;
        synchronized (listeners) {
            forward = listeners.remove(listener);
        }
        if (forward != null) manager(client).removeUpdates(forward);
    }

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
