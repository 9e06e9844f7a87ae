/*
 * Runs in the background, following the device through the fused location provider and switching
 * the presence mode between AWAY and HOME. A switch happens when the device crosses a 100 m
 * boundary around the stored home for the current location id. onCreate registers a screen on/off
 * receiver and starts connecting the client, and onConnected starts location updates. Start
 * commands carrying the state extra then toggle the service: the stop code puts it in the
 * foreground with an ongoing notification and removes updates, and the resume code leaves the
 * foreground and requests them again. apiConnected gates every request or removal of updates.
 */
package com.ixrovik.presencepro.views.geofencing;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.IntentExtras;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.manager.UserSessionManager;

public class PPGeofencingService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private static final String TAG = PPGeofencingService.class.getSimpleName();

    /**
     * Updates are asked for every 10 s, and no faster than every 5 s.
     */
    private static final long TRANSIT_DURATION = 10000L;

    private PPGeofencingScreenReceiver screenReceiver;
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private boolean apiConnected;

    /**
     * Re-read from the session manager on every fix, so mode changes made elsewhere are respected.
     */
    private String presenceState = "UNKNOWN";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerScreenReceiver();
        setupGoogleApi();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterScreenReceiver();
        // Updates are removed before the disconnect, because removeLocationUpdates checks
        // apiConnected and the disconnect does not clear it.
        removeLocationUpdates();
        apiClient.disconnect();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The default 4096 matches neither branch, so a start without the extra changes nothing;
        // updates then begin through onConnected. 4132 is the id passed to startForeground for the
        // notification.
        final int notifyState = IntentExtras.getIntExtra(intent, "EXTRA_LOCATION_STATE_NOTIFY", 4096);
        if (notifyState == 4098) {
            startForeground(4132, buildForegroundNotification());
            removeLocationUpdates();
        } else if (notifyState == 4097) {
            stopForeground(true);
            requestLocationUpdates();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and restarts updates once connected.
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            // For example, mode HOME and a fix 150 m from home sends AWAY; a later fix 50 m away
            // while the mode is AWAY sends HOME; any other mode inside the fence stays as it is.
            presenceState = UserSessionManager.getInstance().getCurrentMode();

            if (shouldMarkAway(latitude, longitude)) {
                setAwayState();
            } else if (shouldMarkHome(latitude, longitude)) {
                setHomeState();
            }
            Logger.error(TAG, "Lat:" + latitude + "Lng:" + longitude);
        }
        else {
            Logger.error(TAG, "Error get locations: ");
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        apiConnected = true;
        // Any request made before this point was skipped by the apiConnected check, so updates
        // start here.
        requestLocationUpdates();
    }

    private void setupGoogleApi()
    {
        apiClient = new GoogleApiClient.Builder(this)
            .addConnectionCallbacks(this)
            .addApi(LocationServices.API)
            .addApi(Places.GEO_DATA_API)
            .addApi(Places.PLACE_DETECTION_API)
            .build();
        apiClient.connect();
        createLocationRequest();
    }

    @Override
    public void onConnectionSuspended(final int cause) {
        apiConnected = false;
        Logger.debug(TAG, "Play services connection suspended");
    }

    @Override
    public void onConnectionFailed(final ConnectionResult result) {
        apiConnected = false;
        Logger.debug(TAG, "Play services connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }

    protected void createLocationRequest()
    {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(TRANSIT_DURATION);
        // Half of 10000 ms gives the 5 s fastest interval.
        locationRequest.setFastestInterval(TRANSIT_DURATION / 2);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    protected void requestLocationUpdates()
    {
        if (!apiConnected) return;
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
    }

    private void removeLocationUpdates()
    {
        if (!apiConnected) return;
        LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
    }

    private boolean shouldMarkAway(final double latitude, final double longitude) {
        return !presenceState.equals("AWAY") && isOutsideFence(latitude, longitude);
    }

    private boolean shouldMarkHome(final double latitude, final double longitude) {
        return presenceState.equals("AWAY") && !isOutsideFence(latitude, longitude);
    }

    private boolean isOutsideFence(final double latitude, final double longitude) {
        final LatLng latLng1 = new LatLng(latitude, longitude);
        final LatLng latLng2 = new LatLng(PPApp.session.getHomeLatitude(PPApp.session.getLocationId()), PPApp.session.getHomeLongitude(PPApp.session.getLocationId()));
        // The distance is in metres; exactly 100 m counts as inside.
        return SphericalUtil.computeDistanceBetween(latLng1, latLng2) > 100.0;
    }

    private void setAwayState() {
        presenceState = "AWAY";
        UserSessionManager.getInstance().changeSceneMode(TAG, "AWAY");
    }

    private void setHomeState() {
        presenceState = "HOME";
        UserSessionManager.getInstance().changeSceneMode(TAG, "HOME");
    }

    private void registerScreenReceiver() {
        // Registered in code because screen on/off broadcasts reach only receivers registered at
        // runtime; the receiver sends the resume and stop codes back to this service.
        screenReceiver = new PPGeofencingScreenReceiver();
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        registerReceiver(screenReceiver, filter);
    }

    private void unregisterScreenReceiver() {
        if (screenReceiver != null) unregisterReceiver(screenReceiver);
    }

    private Notification buildForegroundNotification() {
        final NotificationCompat.Builder b = new NotificationCompat.Builder(this);

        // Ongoing, so the user can't swipe it away while the service is in the foreground.
        b.setOngoing(true)
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.drawable.app_logo);

        return b.build();
    }
}
