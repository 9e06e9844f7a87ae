/*
 * Robolectric tests for the wizards the add-device screen opens: an energy gateway setup, a
 * thermostat paired through a gateway, and a lint-alert sensor given Wi-Fi details. Two fields
 * hold local device servers started by helpers, and the @After method stops whichever were
 * started. onWifi makes the phone report a connected Wi-Fi network before the gateway setup opens.
 * Every test ends by checking the cloud's records: devices, their parameters and the account's
 * location.
 */
package com.ixrovik.presencepro.views.devices;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.devices.DevicesScreens;
import com.ixrovik.presencepro.views.lintalert.PPAddLintAlertStep1Activity;
import com.ixrovik.presencepro.views.lintalert.PPAddLintAlertStep2Activity;
import com.ixrovik.presencepro.views.lintalert.PPAddLintAlertStep3Activity;
import com.ixrovik.presencepro.views.lintalert.PPAddLintAlertStep4Activity;
import com.ixrovik.presencepro.views.lintalert.PPAddLintAlertStep5Activity;
import com.ixrovik.presencepro.views.lintalert.PPAddLintAlertWifiStep1Activity;
import com.ixrovik.presencepro.views.lintalert.PPAddLintAlertWifiStep2Activity;
import com.ixrovik.presencepro.views.lintalert.PPAddLintAlertWifiStep3Activity;
import com.ixrovik.presencepro.views.lintalert.PPAddLintAlertWifiStep4Activity;
import com.ixrovik.presencepro.views.thermostat.PPAddThermostat1WireAndMountActivity;
import com.ixrovik.presencepro.views.thermostat.PPAddThermostat2WireAndMountActivity;
import com.ixrovik.presencepro.views.thermostat.PPAddThermostat3WireAndMountActivity;
import com.ixrovik.presencepro.views.thermostat.PPAddThermostat4AddToNetworkActivity;
import com.ixrovik.presencepro.views.thermostat.PPAddThermostat5EnterProgrammingModeActivity;
import com.ixrovik.presencepro.views.thermostat.PPAddThermostat6finishedActivity;
import com.ixrovik.presencepro.views.thermostat.PPAddThermostatActivity;
import com.ixrovik.protectedpro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import lintalert.StandInLintAlert;
import ted.StandInTed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The setup wizards that the add-device screen opens: the TED energy gateway (against a stand-in
 * gateway), the thermostat (paired through a gateway) and the lint alert (against a stand-in
 * sensor).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h3000dp")
public class SetupWizardJobsTest extends DevicesScreens {

	/**
	 * Set only by tedSetup; tests that never call it leave it null.
	 */
	private StandInTed ted;
	/**
	 * Set only by the lint-alert test; null elsewhere.
	 */
	private StandInLintAlert lintAlert;

	@After
	public void stopDevices() {
		// Each server that was started is stopped so that it does not outlive its test.
		if (ted != null) {
			ted.stop();
		}
		if (lintAlert != null) {
			lintAlert.stop();
		}
	}

	/** The phone is on the home Wi-Fi. */
	private static void onWifi() {
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// The arguments are the detailed state, the network type, subtype 0, availability and the
		// state, so ConnectivityManager reports an active, connected Wi-Fi network.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Opens the TED setup as the add-device screen does, with a stand-in gateway on this machine. */
	private Activity tedSetup(String firmware) throws Exception {
		onWifi();
		// The firmware string picks the path the setup takes: "5.04" leads to the app activating
		// the gateway, while "6.12" leads to the app registering the meter with no activation key.
		ted = StandInTed.start("0A1B2C", "10C2F1", firmware);
		// The session is pointed at the local server's address so the setup screen talks to it.
		PPApp.session.setTedGatewayAddress(ted.address());
		Activity setup = app.open(new Intent(main, PPTedDeviceSetupActivity.class));
		// The setup counts as done only once both the success text and the okay button are shown.
		app.waitFor(() -> setup.findViewById(R.id.tv_ted_success).isShown() && setup.findViewById(R.id.btn_okay).isShown());
		return setup;
	}

	@Test
	public void aTedGatewayIsActivatedWithTheCloudsActivationInfoThenNamed() throws Exception {
		Activity setup = tedSetup("5.04");
		assertTrue(ted.activated);
		JSONObject meter = cloudDevice(ted.meterId());
		assertEquals(1002, meter.getIntValue("type"));

		setup.findViewById(R.id.btn_okay).performClick();
		Activity naming = app.follow(PPNameRegisteredDeviceActivity.class);
		((EditText) naming.findViewById(R.id.et_device_name)).setText("House Meter");
		((EditText) naming.findViewById(R.id.et_electric_rate)).setText("0.15");
		naming.findViewById(R.id.btndone).performClick();
		// The device page is opened with the meter's type and id as string extras.
		Activity page = app.follow(PPDeviceWebViewActivity.class);
		assertEquals("1002", page.getIntent().getStringExtra("deviceType"));
		assertEquals(ted.meterId(), page.getIntent().getStringExtra("deviceId"));
		// The name is saved in the background, so the cloud record is polled until it changes.
		app.waitFor(() -> "House Meter".equals(cloudDevice(ted.meterId()).getString("desc")));
		assertEquals("0.15", location().getJSONObject("billing").getString("billingRateValue"));
		// Exactly one activation is recorded on the location.
		assertEquals(1, location().getJSONObject("activations").size());
	}

	private JSONObject location() {
		// The account's first location, where billing and activations are kept.
		return app.cloud.account("dan@example.com").getJSONArray("locations").getJSONObject(0);
	}

	@Test
	public void anEmptyRateKeepsTheLocationsRateAndTheNameIsStillSaved() throws Exception {
		// The location's rate, set earlier as the device options set it (PUT /billing with a body).
		java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(
				PPApp.session.getSavedServerUrl() + "/cloud/json/billing").openConnection();
		http.setRequestMethod("PUT");
		http.setRequestProperty("API_KEY", key);
		http.setDoOutput(true);
		http.getOutputStream().write("{\"value\":\"0.21\"}".getBytes("UTF-8"));
		// Reading the input stream is what sends the request and waits for its reply, so the rate
		// is stored before the naming screen loads.
		http.getInputStream().close();
		// The meter, registered by its gateway's activation; the naming screen opened as the TED setup opens it.
		app.call("POST", "/devices?deviceId=MTU0A1B2C-10C2F1&deviceType=1002", key);
		Activity naming = app.open(new Intent(main, PPNameRegisteredDeviceActivity.class).putExtra("deviceId", "MTU0A1B2C-10C2F1")
				.putExtra("description", "TED Energy Meter").putExtra("deviceType", 1002));
		// The naming screen shows the location's stored rate once its request returns.
		app.waitFor(() -> app.text().contains("0.21"));

		((EditText) naming.findViewById(R.id.et_device_name)).setText("Garage Meter");
		// The rate field is left empty, so only the name is sent and the location keeps its 0.21
		// rate.
		naming.findViewById(R.id.btndone).performClick();
		app.waitFor(() -> "Garage Meter".equals(cloudDevice("MTU0A1B2C-10C2F1").getString("desc")));
		assertEquals("0.21", location().getJSONObject("billing").getString("billingRateValue"));
	}

	@Test
	public void aNewerTedGatewaysMeterIsRegisteredByTheApp() throws Exception {
		tedSetup("6.12");
		// With the newer firmware the meter record appears only after the app registers it, so it
		// is polled for.
		app.waitFor(() -> cloudDevice(ted.meterId()) != null);
		assertEquals(1002, cloudDevice(ted.meterId()).getIntValue("type"));
		assertNull(ted.activationKey);
	}

	/** Runs the screens' clock on by the given seconds, so that their timed polls run. */
	private void later(int seconds) {
		// Moves the main looper's clock on by whole seconds, running every task due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private String permitJoining(String gatewayId) {
		// Scans the gateway's parameters for the one named permitJoining and returns its value, or
		// null when no such parameter exists.
		for (Object each : cloudDevice(gatewayId).getJSONArray("parameters")) {
			if ("permitJoining".equals(((JSONObject) each).getString("name"))) {
				return ((JSONObject) each).getString("value");
			}
		}
		return null;
	}

	@Test
	public void aThermostatIsWiredThenPairedThroughTheGatewayWhileItPermitsJoining() throws Exception {
		register("GW-1", 10031, "Hall Gateway", null);
		Activity start = app.open(new Intent(main, PPAddThermostatActivity.class).putExtra("GatewayId", "GW-1"));
		start.findViewById(R.id.btn_wire_and_mount).performClick();
		app.follow(PPAddThermostat1WireAndMountActivity.class).findViewById(R.id.btn_next).performClick();
		Activity wiring = app.follow(PPAddThermostat2WireAndMountActivity.class);
		assertInOrder(app.text(), "Y1", "G", "W1", "Rc", "Rh", "B", "O", "W2", "Y2", "C");
		wiring.findViewById(R.id.btn_next).performClick();
		app.follow(PPAddThermostat3WireAndMountActivity.class).findViewById(R.id.btn_next).performClick();

		Activity network = app.follow(PPAddThermostat4AddToNetworkActivity.class);
		// One second of clock lets step 4 start, and that step turns joining on at the gateway.
		later(1);
		app.waitFor(() -> "true".equals(permitJoining("GW-1")));
		// Pressing the waiting button moves on and turns joining off; step 5 then turns it on
		// again after its own tick.
		network.findViewById(R.id.btn_waiting_connect).performClick();
		app.leave(network);
		app.waitFor(() -> "false".equals(permitJoining("GW-1")));
		app.follow(PPAddThermostat5EnterProgrammingModeActivity.class);
		later(1);
		app.waitFor(() -> "true".equals(permitJoining("GW-1")));

		// The thermostat joins through the gateway, which registers it under its product name.
		app.call("POST", "/devices?deviceId=TH-1&deviceType=10037&desc=Thermostat&proxyId=GW-1", key);
		// Five seconds let step 5's polls see the thermostat registered through the gateway.
		later(5);
		Activity finished = app.follow(PPAddThermostat6finishedActivity.class);
		app.waitFor(() -> "false".equals(permitJoining("GW-1")));
		finished.findViewById(R.id.btn_done).performClick();
		// Done closes every wizard screen, back to the first one.
		assertTrue(finished.isFinishing() && start.isFinishing() && wiring.isFinishing() && network.isFinishing());
		assertEquals("GW-1", cloudDevice("TH-1").getString("proxyId"));
	}

	@Test
	public void aLintAlertIsGivenTheHomeWifiThenRegisteredVerifiedAndCalibrated() throws Exception {
		lintAlert = StandInLintAlert.start("LA-00A1B2", "HomeNet", "Cafe Guest");
		PPApp.session.setLintAlertAddress(lintAlert.address());
		Activity step = app.open(new Intent(main, PPAddLintAlertStep1Activity.class));
		// Each pass presses next on the current step and follows to the class that step opens,
		// walking steps 1 to 5.
		for (Class<? extends Activity> next : new Class[] {PPAddLintAlertStep2Activity.class, PPAddLintAlertStep3Activity.class,
				PPAddLintAlertStep4Activity.class, PPAddLintAlertStep5Activity.class}) {
			step.findViewById(R.id.btn_next).performClick();
			step = app.follow(next);
		}
		step.findViewById(R.id.btn_next).performClick();
		app.follow(PPAddLintAlertWifiStep1Activity.class);

		Activity wifi = app.follow(PPAddLintAlertWifiStep2Activity.class);
		TextView ssid = wifi.findViewById(R.id.tv_ssid);
		app.waitFor(() -> "HomeNet".equals(ssid.getText().toString()));
		wifi.findViewById(R.id.layout_ssid_display).performClick();
		// The dialog lists the networks the device reports, so item 1 is the second network it was
		// started with.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("Cafe Guest", ssid.getText().toString());
		wifi.findViewById(R.id.btn_select).performClick();
		wifi.findViewById(R.id.layout_wifi_password).performClick();
		EditText password = wifi.findViewById(R.id.et_password);
		password.setText("s3cret-pass");
		// The IME done action is what accepts the typed password.
		password.onEditorAction(EditorInfo.IME_ACTION_DONE);
		wifi.findViewById(R.id.btn_commit).performClick();

		app.follow(PPAddLintAlertWifiStep3Activity.class);
		// The device receives the chosen network, WPA/WPA2 security, the typed password and an
		// empty extra field as one JSON object.
		assertEquals(JSONObject.parseObject("{\"ssid\":\"Cafe Guest\",\"security\":\"WPA/WPA2\",\"password\":\"s3cret-pass\",\"extra\":\"\"}"),
				lintAlert.wifi);
		Activity verify = app.follow(PPAddLintAlertWifiStep4Activity.class);
		// The sensor is registered in the cloud with type 130 before verification begins.
		assertEquals(130, cloudDevice("LA-00A1B2").getIntValue("type"));
		TextView status = verify.findViewById(R.id.tv_verify);
		// Verification first waits for a calibration, showing the calibrate prompt meanwhile.
		app.waitFor(() -> verify.getString(R.string.lint_alert_calibrate).equals(status.getText().toString()));

		// The sensor's calibration reaches the cloud as its own report.
		report("LA-00A1B2", "sig.type", "1");
		// A sig.type report of 1 shows the verified view and hides the status line.
		app.waitFor(() -> verify.findViewById(R.id.tv_device_verified).isShown());
		assertFalse(status.isShown());
	}
}
