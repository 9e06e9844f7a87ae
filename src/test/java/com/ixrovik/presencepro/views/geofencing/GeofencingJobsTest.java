/*
 * Tests geofencing end to end: turning it on from settings or from the modes screen, setting the
 * home on the map, and the location service moving the cloud's mode between Home and Away as the
 * phone's GPS position goes out of and back into the fence. Positions are fed through the location
 * manager's shadow with at(), service starts are read back from the application's shadow with
 * started(), and the cloud's side is read from the user's first location with cloudLocation() and
 * mode(). start() registers the account and keeps its key in the shared field, so it has to run
 * before any cloud read.
 */
package com.ixrovik.presencepro.views.geofencing;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.ixrovik.presencepro.AppJobs;
import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.virtuoso.manager.UserSessionManager;
import com.ixrovik.presencepro.views.PPModesActivity;
import com.ixrovik.protectedpro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeofencingJobsTest extends AppJobs {

	/** Home, a point 50 m from it (inside the fence) and one 2 km away. */
	private static final double[] HOME = {47.6205, -122.3493}, NEAR = {47.62095, -122.3493}, FAR = {47.6385, -122.3493};

	/**
	 * Key of the account start() registers; cloudLocation and the home PUT use it, so it only
	 * holds a value after start().
	 */
	private String key;

	@Before
	public void setUp() throws Exception {
		// Granted before every test so the app's location requests are not refused.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/** The phone's position, as its GPS reports it. */
	private void at(double[] point) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(point[0]);
		location.setLongitude(point[1]);
		// Both stamps are taken from the current clocks, so the position is reported as current
		// instead of carrying zero times.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	private Activity start(String email) throws Exception {
		// The same password is used to sign in on the next line.
		key = app.registerSigned(email, "pw-1234");
		Activity main = app.startStored(email, "pw-1234");
		// The location id arrives only once sign-in is done, and the session's home setters used
		// by later tests key on it.
		app.waitFor(() -> PPApp.session.getLocationId() != null);
		return main;
	}

	private JSONObject cloudLocation() throws Exception {
		return app.call("GET", "/user", key).getJSONArray("locations").getJSONObject(0);
	}

	private ToggleButton settingsToggle(Activity main) throws InterruptedException {
		((ListView) main.findViewById(R.id.list_slidermenu)).performItemClick(null, 4, 4);
		app.waitFor(() -> main.findViewById(R.id.tb_geofencing_toggle_on_off) != null);
		return (ToggleButton) main.findViewById(R.id.tb_geofencing_toggle_on_off);
	}

	private void yes() throws InterruptedException {
		// Answers yes to the question the toggle or modes row asks, then calls waitFor with a
		// condition that is already true.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.waitFor(() -> true);
	}

	/** Drags the map on the home screen so that it centres on the point, once it shows the phone's position. */
	private void dragMapTo(Activity map, double[] point) throws InterruptedException {
		// A one-slot array carries the map out of the async callback, since a lambda may only
		// capture effectively final locals.
		final GoogleMap[] shown = new GoogleMap[1];
		app.waitFor(() -> {
			SupportMapFragment fragment = (SupportMapFragment) ((FragmentActivity) map).getSupportFragmentManager().findFragmentById(R.id.map);
			fragment.getMapAsync(googleMap -> shown[0] = googleMap);
			// Idling the main looper delivers the getMapAsync callback; the wait ends only once a
			// circle is on the map, which appears after the phone's position is known.
			shadowOf(Looper.getMainLooper()).idle();
			return shown[0] != null && !shown[0].getCircles().isEmpty();
		});
		// Centring the camera at zoom 15 takes the place of the user's drag; the save below stores
		// that centre as the home, as the cloud check later shows.
		shown[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(point[0], point[1]), 15f));
	}

	/** The next start of the service that the app asked for since the last one, or null. */
	private Intent started(Class<?> service) {
		Intent intent;
		do {
			// Each call takes one recorded start off the shadow's queue, so starts of other
			// services are consumed and skipped, and a later call only sees starts made after this
			// one.
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (intent != null && !service.getName().equals(intent.getComponent().getClassName()));
		// Null once the queue runs out without a match.
		return intent;
	}

	@Test
	public void theSettingsToggleTurnsGeofencingOnWithTheHomeSetOnTheMapAndOffAgain() throws Exception {
		// NEAR is 0.00045° of latitude north of HOME, about 0.00045 × 111 km ≈ 50 m, so the first
		// position already lies inside the fence; FAR is 0.018° north, about 2 km.
		at(NEAR);
		Activity main = start("lea@example.com");
		ToggleButton toggle = settingsToggle(main);
		// After yes the service starts at once and, with no home yet, the map screen is started to
		// set one.
		toggle.performClick();
		yes();
		assertTrue(started(PPGeofencingService.class) != null);
		app.leave(main);
		Activity map = app.follow(PPGeofencingActivity.class);
		dragMapTo(map, HOME);
		map.findViewById(R.id.btn_save).performClick();
		app.waitFor(map::isFinishing);
		// The loading indicator must be gone once the map screen has saved and finished.
		assertFalse(LoadingIndicator.isShowing());
		// The stored home must match the map centre to within 1e-9 degrees.
		assertEquals(HOME[0], cloudLocation().getDoubleValue("latitude"), 1e-9);
		assertEquals(HOME[1], cloudLocation().getDoubleValue("longitude"), 1e-9);

		app.back(main);
		// Back on settings the toggle still reads on; turning it off must clear the session flag
		// and ask to stop the service.
		assertTrue(toggle.isChecked());
		toggle.performClick();
		assertFalse(PPApp.session.isGeofencingOn(PPApp.session.getUserId()));
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(PPGeofencingService.class.getName(), stopped.getComponent().getClassName());
	}

	/** The main screen of a user whose home the cloud already holds (set on another phone), once the dashboard has read it. */
	private Activity startWithHome(String email) throws Exception {
		Activity main = start(email);
		// The home is written to the cloud directly; idling 10 s lets the app's timed work run so
		// the dashboard reads it into the session before the wait ends.
		app.call("PUT", "/location?latitude=" + HOME[0] + "&longitude=" + HOME[1], key);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		app.waitFor(() -> PPApp.session.hasHomeLocation(PPApp.session.getUserId()));
		return main;
	}

	@Test
	public void withAHomeTheCloudAlreadyHoldsTheSettingsToggleStartsTheServiceAndOffersTheMap() throws Exception {
		at(NEAR);
		Activity main = startWithHome("kai@example.com");
		// With the home already known, yes still starts the service and still opens the map
		// screen.
		settingsToggle(main).performClick();
		yes();
		assertTrue(started(PPGeofencingService.class) != null);
		app.follow(PPGeofencingActivity.class);
	}

	@Test
	public void withAHomeTheCloudAlreadyHoldsTheModesScreenStartsTheServiceAndOffersTheMap() throws Exception {
		at(NEAR);
		Activity main = startWithHome("lou@example.com");
		main.findViewById(R.id.rl_remote_mode).performClick();
		Activity modes = app.follow(PPModesActivity.class);
		modes.findViewById(R.id.rl_geofencing).performClick();
		yes();
		assertTrue(started(PPGeofencingService.class) != null);
		app.follow(PPGeofencingActivity.class);
	}

	@Test
	public void theServiceSendsAwayWhenThePhoneLeavesTheFenceAndHomeWhenItReturns() throws Exception {
		start("max@example.com");
		// The session is set by hand, bypassing the screens: geofencing on and the home at HOME,
		// under the user and location ids start() produced.
		PPApp.session.setGeofencingOn(PPApp.session.getUserId(), true);
		PPApp.session.setHomeLatitude(PPApp.session.getLocationId(), HOME[0]);
		PPApp.session.setHomeLongitude(PPApp.session.getLocationId(), HOME[1]);
		// The service is started directly, with flags 0 and start id 1.
		Robolectric.buildService(PPGeofencingService.class).create().startCommand(0, 1);
		app.waitFor(() -> true);

		at(FAR);
		// Leaving the fence must reach both the cloud's event and the session manager's current
		// mode.
		app.waitFor(() -> "AWAY".equals(mode()) && "AWAY".equals(UserSessionManager.getInstance().getCurrentMode()));
		// The 10 s idle moves the clock on, so the return to NEAR is stamped later than the
		// position at FAR.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		at(NEAR);
		app.waitFor(() -> "HOME".equals(mode()));
	}

	@Test
	public void afterTheScreenGoesOffAndOnTheServiceStillFollowsThePhone() throws Exception {
		start("ned@example.com");
		PPApp.session.setGeofencingOn(PPApp.session.getUserId(), true);
		PPApp.session.setHomeLatitude(PPApp.session.getLocationId(), HOME[0]);
		PPApp.session.setHomeLongitude(PPApp.session.getLocationId(), HOME[1]);
		ServiceController<PPGeofencingService> service = Robolectric.buildService(PPGeofencingService.class).create().startCommand(0, 1);
		app.waitFor(() -> true);

		// Screen off and on are sent in turn; after each the app is expected to ask for a service
		// start, and that intent is delivered to the same running service with start id 2.
		for (String action : new String[] {Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON}) {
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
			app.waitFor(() -> true);
			Intent update = started(PPGeofencingService.class);
			service.withIntent(update).startCommand(0, 2);
		}
		// The fence must still work after both broadcasts: moving to FAR turns the mode to Away.
		at(FAR);
		app.waitFor(() -> "AWAY".equals(mode()) && "AWAY".equals(UserSessionManager.getInstance().getCurrentMode()));
	}

	@Test
	public void afterTheSettingsToggleTurnsGeofencingOffAFixChangesNoMode() throws Exception {
		Activity main = start("uma@example.com");
		PPApp.session.setGeofencingOn(PPApp.session.getUserId(), true);
		PPApp.session.setHomeLatitude(PPApp.session.getLocationId(), HOME[0]);
		PPApp.session.setHomeLongitude(PPApp.session.getLocationId(), HOME[1]);
		ServiceController<PPGeofencingService> service = Robolectric.buildService(PPGeofencingService.class).create().startCommand(0, 1);
		settingsToggle(main).performClick();
		// The shadow only records the stop request, so the test destroys the service itself to
		// match it.
		assertEquals(PPGeofencingService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		at(FAR);
		app.waitForAnswers();
		// With geofencing off, moving to FAR must leave the cloud's mode at HOME.
		assertEquals("HOME", mode());
	}

	@Test
	public void discardingAMovedHomeTurnsGeofencingOff() throws Exception {
		at(NEAR);
		Activity main = start("ola@example.com");
		ToggleButton toggle = settingsToggle(main);
		toggle.performClick();
		yes();
		app.leave(main);
		Activity map = app.follow(PPGeofencingActivity.class);
		dragMapTo(map, HOME);
		// Back on a moved map asks whether to keep the home; no discards it, which also turns
		// geofencing off and leaves the cloud with no latitude.
		map.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		app.waitFor(map::isFinishing);
		app.back(main);
		assertFalse(toggle.isChecked());
		assertEquals(null, cloudLocation().get("latitude"));
	}

	@Test
	public void geofencingTurnedOnFromTheModesScreenStartsTheServiceOnceHomeIsSet() throws Exception {
		at(NEAR);
		Activity main = start("pia@example.com");
		main.findViewById(R.id.rl_remote_mode).performClick();
		Activity modes = app.follow(PPModesActivity.class);
		modes.findViewById(R.id.rl_geofencing).performClick();
		yes();
		// The modes screen starts the map for a result, so the test opens that intent itself and
		// hands the map's result code back by receiveResult; only then must the toggle read on and
		// the service start.
		Intent forHome = shadowOf(modes).getNextStartedActivityForResult().intent;
		Activity map = app.open(forHome);
		dragMapTo(map, HOME);
		map.findViewById(R.id.btn_save).performClick();
		app.waitFor(map::isFinishing);
		shadowOf(modes).receiveResult(forHome, shadowOf(map).getResultCode(), null);
		assertTrue(((ToggleButton) modes.findViewById(R.id.tb_geofencing_toggle_on_off)).isChecked());
		assertTrue(started(PPGeofencingService.class) != null);
	}

	private String mode() {
		// Turns a checked failure into an AssertionError so the waitFor lambdas can call it
		// without declaring exceptions.
		try {
			return cloudLocation().getString("event");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
