/*
 * Lets the user set a home location by panning a map. The coordinate under the map centre is
 * captured each time the camera stops moving. Setup happens in order: onCreate builds the Play
 * services client, onConnected asks for the map, and onMapReady centres it on the last known
 * device location, which also becomes the initial coordinate. Saving stores the selected home in
 * the session for the current location id and sends it to the server. When the screen was opened
 * with geofencing toggled, a successful save then compares the device's position with the new home
 * and may send an AWAY or HOME scene change before finishing. The initial and selected coordinates
 * decide whether save or back treat anything as changed.
 */
package com.ixrovik.presencepro.views.geofencing;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.IntentExtras;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.UserSessionManager;

@SuppressWarnings("deprecation")
public class PPGeofencingActivity extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback, ResponseListener
{
    private static final String TAG = PPGeofencingActivity.class.getSimpleName();

    /**
     * Set only in initMapLocation from the fused provider's last known fix; it stays null without
     * permission or without a fix. A null value disables the refresh button, skips the presence
     * update and changes the save rule.
     */
    private Location lastLocation;

    // A default location (Sydney, Australia) to use when the current location is unavailable.
    private final LatLng defaultLocation = new LatLng(-33.8523341, 151.2106085);

    private Context context;
    private Button saveButton, cancelButton, refreshMapButton;
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private boolean locationPermissionGranted;
    private GoogleMap map;
    private final UserSessionManager userSessionManager = UserSessionManager.getInstance();
    private final ResponseHandler messageHandler    = new ResponseHandler(this);
    private Dialog helpDialog = null;

    /**
     * Both pairs start at 0. Without a fix the initial pair stays (0,0), so once the camera
     * settles on the default location the selected pair differs and save and back treat the home
     * as changed.
     */
    private double initialLatitude  = 0;
    private double initialLongitude = 0;
    private double selectedLatitude  = 0;
    private double selectedLongitude = 0;

    private boolean pendingInit          = true;
    /**
     * True when the caller is setting up the home location; it relaxes the unchanged check in
     * saveLocation and makes finishWithResult report RESULT_OK.
     */
    private boolean isInitHomeLocation   = false;
    /**
     * When true, a successful save is followed by a presence check against the new home instead of
     * finishing at once.
     */
    private boolean isGeofencingToggled  = false;

    /**
     * Refreshed from the session manager in updatePresenceAndExit before any comparison, so the
     * initial value is never used for a decision.
     */
    private String presenceState = "UNKNOWN";

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        context = this;

        final Intent intent = getIntent();
        // Both extras are read before the views and the API client are set up, since later
        // callbacks depend on them.
        isInitHomeLocation = IntentExtras.getBooleanExtra(intent, "PPA_IS_INIT_HOME_LOCATION", false);
        isGeofencingToggled = IntentExtras.getBooleanExtra(intent, "IS_GEOFENCING_TOGGLED",false);

        setContentView(R.layout.layout_geofencing_activity);
        initViews();
        setupGoogleApi();
    }

    public void initViews()
    {
        saveButton    = (Button) findViewById(R.id.btn_save);
        cancelButton  = (Button) findViewById(R.id.btn_cancel);
        refreshMapButton  = (Button) findViewById(R.id.btn_refresh_map);

        saveButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        refreshMapButton.setOnClickListener(clickListener);

        // Check the newbie status
        if(PPApp.session.isGeofencingNewbie()) { showHelpOverlay(); }

        final TextView inviteTopText = (TextView) findViewById(R.id.tv_geofencing_main);
        final String appName = context.getString(R.string.app_name);
        // The screen text is a format string filled with the app name.
        inviteTopText.setText(String.format(context.getString(R.string.geofencing_main), appName));
    }

    private final View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            switch (v.getId())
            {
                case R.id.btn_save:
                    saveLocation();
                    break;

                case R.id.btn_cancel:
                    onBackPressed();
                    break;

                case R.id.btn_refresh_map:
                    // Zooms to level 18, closer than the level 15 used when the map first loads,
                    // and does nothing while no fix has been taken.
                    if (lastLocation != null) map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 18f));
                    break;

                // This button lives in the help dialog, not the main layout; tapping the overlay's
                // background layout, which shares this listener, falls through to default and does
                // nothing.
                case R.id.btn_okay:
                    helpDialog.dismiss();
                    PPApp.session.setGeofencingNewbie(false);
                    break;

                default: break;
            }
        }
    };

    private void setupGoogleApi()
    {
        // enableAutoManage ties the client to this activity's lifecycle and routes connection
        // failures to onConnectionFailed; the explicit connect starts the connection at once.
        apiClient = new GoogleApiClient.Builder(this)
            .enableAutoManage(this, this)
            .addConnectionCallbacks(this)
            .addApi(LocationServices.API)
            .addApi(Places.GEO_DATA_API)
            .addApi(Places.PLACE_DETECTION_API)
            .build();
        apiClient.connect();
        createLocationRequest();
    }

    private void showHelpOverlay()
    {
        helpDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        helpDialog.setContentView(R.layout.help_overlay_geofencing);

        final RelativeLayout layout = (RelativeLayout) helpDialog.findViewById(R.id.rl_geofencing_overlayLayout);
        final TextView text         = (TextView)       helpDialog.findViewById(R.id.tv_geofencing_help_text);
        final String appName        = context.getString(R.string.app_name);
        text.setText(context.getString(R.string.geofencing_helpoverlay, appName));

        final Button okay = (Button) helpDialog.findViewById(R.id.btn_okay);
        text.setTypeface(PPApp.headingTypeface);

        layout.setOnClickListener(clickListener);
        okay.setOnClickListener(clickListener);

        helpDialog.show();
    }

    private void saveLocation()
    {
        // The check compares exact doubles. With no change, unless the initial home is being set
        // from a known location, the screen finishes without storing anything or setting a result.
        if (selectedLatitude == initialLatitude && selectedLongitude == initialLongitude && (!isInitHomeLocation || lastLocation == null)) finish();
        else
        {
            // The home is written to the session before the server call, so isOutsideFence in the
            // presence check already measures against the new home.
            PPApp.session.setHomeLatitude(PPApp.session.getLocationId(), selectedLatitude);
            PPApp.session.setHomeLongitude(PPApp.session.getLocationId(), selectedLongitude);
            sendLocationUpdate();
        }
    }

    private void updatePresenceAndExit() {
        presenceState = UserSessionManager.getInstance().getCurrentMode();
        // Measures the device's position when the map loaded against the new home. For example,
        // mode HOME and a home 150 m away sends AWAY; the screen then closes on the 127 reply
        // instead of here.
        if (lastLocation != null && shouldMarkAway(initialLatitude, initialLongitude)) {
            LoadingIndicator.show(this, false);
            setAwayState();

        } else if (lastLocation != null && shouldMarkHome(initialLatitude, initialLongitude)) {
            LoadingIndicator.show(this, false);
            setHomeState();
        }
        else {
            finishWithResult();
        }
    }

    private boolean shouldMarkAway(final double latitude, final double longitude) {
        // AWAY is sent only if the mode isn't already AWAY and the distance from home exceeds 100 m,
        // e.g. 150 m. HOME is sent only from AWAY, so a mode like "UNKNOWN" inside the fence stays
        // as it is.
        return !presenceState.equals("AWAY") && isOutsideFence(latitude, longitude);
    }

    private boolean shouldMarkHome(final double latitude, final double longitude) {
        return presenceState.equals("AWAY") && !isOutsideFence(latitude, longitude);
    }

    private boolean isOutsideFence(final double latitude, final double longitude) {
        final LatLng latLng1 = new LatLng(latitude, longitude);
        final LatLng latLng2 = new LatLng(PPApp.session.getHomeLatitude(PPApp.session.getLocationId()), PPApp.session.getHomeLongitude(PPApp.session.getLocationId()));
        // The distance is in metres and the test is strict, so a point exactly 100 m from home
        // counts as inside.
        return SphericalUtil.computeDistanceBetween(latLng1, latLng2) > 100.0;
    }

    private void setAwayState() {
        // The local state changes when the request is sent, not when the server confirms it.
        presenceState = "AWAY";
        UserSessionManager.getInstance().changeSceneMode(TAG, "AWAY");
    }

    private void setHomeState() {
        presenceState = "HOME";
        UserSessionManager.getInstance().changeSceneMode(TAG, "HOME");
    }

    @Override
    public void onBackPressed()
    {
        // Unlike saveLocation, this check ignores isInitHomeLocation, so backing out with no
        // change finishes without setting a result.
        if (selectedLatitude == initialLatitude && selectedLongitude == initialLongitude) finish();
        else
        {
            new AlertDialog.Builder(context)
                .setMessage(String.format(context.getString(R.string.rules_edit_dialog_msg)))
                .setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Runs the same save path as the Save button, including its unchanged
                        // check.
                        saveLocation();
                    }
                })

                .setNegativeButton(R.string.button_discard, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Discard turns geofencing off for this user and stops the service.
                        // The stored home coordinates are left as they were.
                        PPApp.session.setGeofencingEnabled(PPApp.session.getUserId(), false);
                        stopService(new Intent(context, PPGeofencingService.class));
                        finish();
                    }
                })
                .setIcon(R.drawable.icon_location_black)
                .show();
        }
    }

    private void sendLocationUpdate()
    {
        // The indicator is dismissed by the case 126 handlers in onSuccess and onFailure; on
        // failure the screen stays open.
        LoadingIndicator.show(context, false);
        final JSONObject jObj = new JSONObject();
        try {
            jObj.put("longitude", selectedLongitude);
            jObj.put("latitude", selectedLatitude);
        } catch (final Exception e) {
            Logger.error(TAG, "Error updating location: " + e);
        }
        UserSessionManager.getInstance().verifyUserProfile(jObj);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registered only while resumed, under the same TAG the scene changes are sent with.
        userSessionManager.registerHandler(messageHandler, TAG);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        userSessionManager.unregisterHandler(TAG);
    }

    @Override
    public void onConnectionFailed(final ConnectionResult result) {
        Logger.debug(TAG, "Play services connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }

    @Override
    public void onConnectionSuspended(final int cause) {
        Logger.debug(TAG, "Play services connection suspended");
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState)
    {
        if (map != null) {
            // Saved only once the map exists, since the camera position comes from it.
            outState.putParcelable("camera_position", map.getCameraPosition());
            outState.putParcelable("location", lastLocation);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConnected(final Bundle connectionHint) {
        // The map is requested only after the client connects, so initMapLocation can read the
        // last location from a connected client.
        final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        map = googleMap;
        // Set before initMapLocation moves the camera, so the first move also fills the selected
        // coordinates.
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                final CameraPosition position = map.getCameraPosition();
                selectedLatitude  = position.target.latitude;
                selectedLongitude = position.target.longitude;
            }
        });

        initMapLocation();
    }

    private void initMapLocation()
    {
        //Get user location permission
        if (android.support.v4.content.ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            locationPermissionGranted = true;
        }
        else
        {
            // Request code 1 is the value onRequestPermissionsResult checks before retrying.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
        // Only a permission already held at this call yields a location. A later grant in
        // onRequestPermissionsResult runs this again.
        if (locationPermissionGranted) lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);

        if (lastLocation != null)
        {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 15f));
            initialLatitude = lastLocation.getLatitude();
            initialLongitude = lastLocation.getLongitude();

            // The drawn circle is 200 m in radius around the device's position, while
            // isOutsideFence uses a 100 m threshold.
            map.addCircle(new CircleOptions()
                .center(new LatLng(initialLatitude, initialLongitude))
                .strokeWidth(0f)
                .radius(200.0)
                .fillColor(0x5584DB13));
        }
        else
        {
            Logger.debug(TAG, "Current location is null. Using defaults.");
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLocation, 15f));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String permissions[], final int[] grantResults)
    {
        // Reset first, so a denied or empty result leaves the permission marked as not granted and
        // the map on the default location.
        locationPermissionGranted = false;
        if (requestCode == 1)
        {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                locationPermissionGranted = true;
            }
            if (locationPermissionGranted) initMapLocation();
        }
    }

    protected void createLocationRequest()
    {
        // Updates every 3 s, no faster than 1 s, at high accuracy.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(3000L);
        locationRequest.setFastestInterval(1000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // ********************************************
    // Server Handling
    // ********************************************
    @Override
    public void onSuccess(final int what, final int arg1, final int arg2, final Object obj, final String serviceTag)
    {
        // Codes other than 126 and 127 are ignored.
        switch (what)
        {
            // REQ_PUT_UPDATE_LOCATION
            case 126:
                Logger.debug(TAG, "REQ_PUT_UPDATE_LOCATION SUCCESS");
                LoadingIndicator.dismiss();
                if(isGeofencingToggled) { updatePresenceAndExit(); }
                else                    { finishWithResult();      }
                break;

            // REQ_POST_CHANGE_SCENE_AT_LOCATION
            case 127:
                Logger.debug(TAG, "REQ_POST_CHANGE_SCENE_AT_LOCATION SUCCESS");
                LoadingIndicator.dismiss();
                finishWithResult();
                break;
        }
    }

    @Override
    public void onFailure(final int what, final int arg1, final int arg2, final Object obj, final String serviceTag)
    {
        final Message msg1 = messageHandler.obtainMessage(what, arg1, arg2, obj);

        switch (what)
        {
            // REQ_PUT_UPDATE_LOCATION
            case 126:
                LoadingIndicator.dismiss();
                Logger.debug(TAG, "REQ_PUT_UPDATE_LOCATION FAILURE");
                break;

            // REQ_POST_CHANGE_SCENE_AT_LOCATION
            case 127:
                LoadingIndicator.dismiss();
                Logger.error(TAG, "REQ_POST_CHANGE_SCENE_AT_LOCATION FAILURE");
                break;
        }

        msg1.recycle();
    }

    private void finishWithResult()
    {
        // Without the init flag no result is set, so the caller gets Activity's default
        // RESULT_CANCELED.
        if(isInitHomeLocation) setResult(Activity.RESULT_OK);
        finish();
    }
}
