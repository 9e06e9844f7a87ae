/*
 * Works the devices page through the DevicesScreens helpers. Each test first puts devices and
 * their readings on the cloud with register and report, then opens the page with devicesPage and
 * acts through rows, switches and sliders. Results are checked on the cloud with parameter and
 * cloudDevice, and on screen after pull re-reads the list. State set before devicesPage is in the
 * first load; changes made afterwards show only once pull has run and the loading indicator is
 * gone. The tall screen qualifier keeps every row laid out, since row searches only the list's
 * current children.
 */
package com.ixrovik.presencepro.devices;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixrovik.presencepro.AppRun;
import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.views.devices.PPAddDeviceActivity;
import com.ixrovik.presencepro.views.devices.PPDeviceNameEditActivity;
import com.ixrovik.presencepro.views.devices.PPOOBEDeviceSharingActivity;
import com.ixrovik.presencepro.views.devices.PPPresenceGatewayInformationActivity;
import com.ixrovik.protectedpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The devices page: the list, control from a row, edit and delete, a device's page, naming a new device, a gateway's page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h3000dp")
public class DeviceJobsTest extends DevicesScreens {

	@Test
	public void theListGroupsDevicesUnderTheirGatewayAndAPullShowsNewReadings() throws Exception {
		register("GW-1", 10031, "Presence Hall Gateway", null);
		register("S-1", 10033, "Den Temp", "GW-1");
		register("S-2", 10017, "Basement Leak", null);
		devicesPage("Basement Leak", "Hall Gateway", "Den Temp");
		assertInOrder(app.text(), "Sensors", "Basement Leak", "Hall Gateway", "Den Temp");
		// Sensor rows have no on/off switch.
		assertFalse(row("Basement Leak").findViewById(R.id.tb_on_off).isShown());

		// The new reading is on the cloud only, and the row shows Wet once pull has refreshed the
		// list.
		report("S-2", "waterLeak", "true");
		pull();
		app.waitFor(() -> app.text().contains("Wet") && !LoadingIndicator.isShowing());
		assertInOrder(app.text(), "Basement Leak", "Wet", "Hall Gateway", "Den Temp");
	}

	@Test
	public void aNewDeviceLeadsToSharingThenNamingItAndABlankNameIsRefused() throws Exception {
		register("GW-1", 10031, "Hall Gateway", null);
		// S-3 is posted without the PUT that register adds, so the cloud still holds it as a new
		// device; opening the page then leads into sharing and naming, with the name field filled
		// from its desc.
		app.call("POST", "/devices?deviceId=S-3&deviceType=10034&desc=Climate&proxyId=GW-1", key);
		ListView drawer = main.findViewById(R.id.list_slidermenu);
		drawer.performItemClick(drawer.getChildAt(1), 1, 1);
		app.follow(PPOOBEDeviceSharingActivity.class).findViewById(R.id.btn_next).performClick();
		Activity naming = app.follow(PPDeviceNameEditActivity.class);
		EditText name = naming.findViewById(R.id.et_device_name);
		assertEquals("Climate", name.getText().toString());

		// A name of one space counts as blank: the screen shows the refusal and stays open.
		name.setText(" ");
		naming.findViewById(R.id.btn_done_adding).performClick();
		assertTrue(app.text(), app.text().contains("Please enter a device name."));
		name.setText("Bedroom Climate");
		naming.findViewById(R.id.btn_done_adding).performClick();
		app.waitFor(naming::isFinishing);
		// Done stores the typed name on the cloud and clears the device's newDevice flag.
		assertEquals("Bedroom Climate", cloudDevice("S-3").getString("desc"));
		assertFalse(cloudDevice("S-3").getBooleanValue("newDevice"));
	}

	@Test
	public void plugsAndAnOutletSwitchFromTheirRowsEachWithItsOwnValues() throws Exception {
		register("P-1", 10035, "Lamp", null);
		// Each switch keeps its own words: P-1 and O-1 report "0", while P-2 reports "ON".
		register("P-2", 15, "Heater", null);
		register("O-1", 9001, "Fan", null);
		report("P-1", "outletStatus", "0");
		report("P-2", "outletStatus", "ON");
		report("O-1", "outletStatus", "0");
		devicesPage("Lamp", "Heater", "Fan");
		app.waitFor(() -> toggle("Heater").isChecked() && app.text().contains("Off"));
		assertInOrder(app.text(), "Switches", "Lamp", "Heater", "Fan", "Off");
		assertTrue(!toggle("Lamp").isChecked() && toggle("Heater").isChecked() && !toggle("Fan").isChecked());
		// Plug rows have no setpoint slider.
		assertFalse(row("Lamp").findViewById(R.id.sb_target_control).isShown());

		toggle("Lamp").performClick();
		toggle("Heater").performClick();
		toggle("Fan").performClick();
		// Right after a tap each row shows an in-progress text until the next refresh.
		assertInOrder(app.text(), "Lamp", "Turning on...", "Heater", "Turning off...");
		// Each tap flips the value in the device's own words: P-1 goes from "0" to "1", P-2 from
		// "ON" to "OFF", and O-1 from "0" to "1".
		app.waitFor(() -> "1".equals(parameter("P-1", "outletStatus")) && "OFF".equals(parameter("P-2", "outletStatus"))
				&& "1".equals(parameter("O-1", "outletStatus")));

		// With power reported, the Lamp and Heater rows show a monthly cost line even at power 0,
		// while Fan, with no power reading, shows plain On.
		report("P-1", "power", "60");
		report("P-2", "power", "0");
		pull();
		app.waitFor(() -> !app.text().contains("Turning") && !LoadingIndicator.isShowing());
		assertInOrder(app.text(), "Lamp", "per month at", "Heater", "per month at", "Fan", "On");
		assertTrue(toggle("Lamp").isChecked() && !toggle("Heater").isChecked() && toggle("Fan").isChecked());
		// After the refresh the switch can be used again.
		assertTrue(toggle("Lamp").isEnabled());
	}

	@Test
	public void aDimmerSwitchesOnAndSetsItsLevelFromItsRowNeverBelowOne() throws Exception {
		register("D-1", 10036, "Hall Light", null);
		// The reported level 20 becomes the slider's progress, and state false leaves the switch
		// off.
		report("D-1", "currentLevel", "20");
		report("D-1", "state", "false");
		devicesPage("Hall Light");
		SeekBar level = row("Hall Light").findViewById(R.id.sb_device);
		app.waitFor(() -> level.isShown() && level.getProgress() == 20);
		assertFalse(toggle("Hall Light").isChecked());

		toggle("Hall Light").performClick();
		app.waitFor(() -> "true".equals(parameter("D-1", "state")));
		// Letting go sends the level and disables the slider at once; it is enabled again only
		// after a refresh rebuilds the row, which is why the row is looked up afresh.
		drag(level, 70);
		assertFalse(level.isEnabled());
		app.waitFor(() -> "70".equals(parameter("D-1", "currentLevel")) && !LoadingIndicator.isShowing());
		pull();
		app.waitFor(() -> row("Hall Light").findViewById(R.id.sb_device).isEnabled() && !LoadingIndicator.isShowing());
		assertTrue(toggle("Hall Light").isChecked());

		// Dragging to 0 is sent as level 1, and after the refresh the slider shows 1.
		drag(row("Hall Light").findViewById(R.id.sb_device), 0);
		app.waitFor(() -> "1".equals(parameter("D-1", "currentLevel")) && !LoadingIndicator.isShowing());
		pull();
		app.waitFor(() -> ((SeekBar) row("Hall Light").findViewById(R.id.sb_device)).getProgress() == 1);
	}

	@Test
	public void eachThermostatSetsTheSetpointOfItsOwnModeFromItsRow() throws Exception {
		// The unit that the app's own registration stores for a new user.
		app.call("PUT", "/userProperty?name=ppc.api.user-temperature&value=C", key);
		// T-1 reports mode 3 with a cooling setpoint and T-2 reports mode 4 with a heating
		// setpoint; their rows are expected to read "Cool to" and "Heat to".
		register("T-1", 10037, "Upstairs", null);
		register("T-2", 10037, "Downstairs", null);
		report("T-1", "degC", "25");
		report("T-1", "systemMode", "3");
		report("T-1", "coolingSetpoint", "24");
		report("T-2", "degC", "18");
		report("T-2", "systemMode", "4");
		report("T-2", "heatingSetpoint", "20");
		devicesPage("Upstairs", "Downstairs");
		// The session picks up the unit after the page opens; pulling only once it has arrived
		// makes the refresh print °C.
		app.waitFor(() -> "C".equals(PPApp.session.getProperty("ppc.api.user-temperature")));
		pull();
		app.waitFor(() -> app.text().contains("20°C") && !LoadingIndicator.isShowing());
		assertInOrder(app.text(), "Thermostats", "Upstairs", "25°C", "Cool to", "24°C", "Downstairs", "18°C", "Heat to", "20°C");

		// Progress 19 lands as cooling setpoint 26 on T-1, and progress 15 as heating setpoint 22
		// on T-2, the same offset of 7 in both modes.
		drag(row("Upstairs").findViewById(R.id.sb_target_control), 19);
		app.waitFor(() -> "26".equals(parameter("T-1", "coolingSetpoint")));
		drag(row("Downstairs").findViewById(R.id.sb_target_control), 15);
		app.waitFor(() -> "22".equals(parameter("T-2", "heatingSetpoint")));
		// Only the setpoint of the row's current mode is written, so T-1's heating setpoint stays
		// unset.
		assertEquals(null, parameter("T-1", "heatingSetpoint"));

		pull();
		app.waitFor(() -> app.text().contains("26°C") && app.text().contains("22°C") && !LoadingIndicator.isShowing());
		assertInOrder(app.text(), "Upstairs", "Cool to", "26°C", "Downstairs", "Heat to", "22°C");
	}

	@Test
	public void aFahrenheitThermostatRowWorksWhereTheLocaleWritesADecimalComma() throws Exception {
		java.util.Locale locale = java.util.Locale.getDefault();
		// The default locale is swapped for one that writes a decimal comma, and finally restores
		// it so later tests keep their own.
		java.util.Locale.setDefault(java.util.Locale.GERMANY);
		try {
			app.call("PUT", "/userProperty?name=ppc.api.user-temperature&value=F", key);
			register("T-1", 10037, "Upstairs", null);
			report("T-1", "degC", "25");
			report("T-1", "systemMode", "3");
			report("T-1", "coolingSetpoint", "24");
			devicesPage("Upstairs");
			app.waitFor(() -> "F".equals(PPApp.session.getProperty("ppc.api.user-temperature")));
			pull();
			// The cooling setpoint of 24°C shows as 24 × 9/5 + 32 = 75.2°F, written with a point
			// even under this locale.
			app.waitFor(() -> app.text().contains("75.2°F") && !LoadingIndicator.isShowing());
			drag(row("Upstairs").findViewById(R.id.sb_target_control), 27);
			// Progress 27 is stored on the cloud as a cooling setpoint of 22, a whole Celsius
			// value.
			app.waitFor(() -> "22".equals(parameter("T-1", "coolingSetpoint")));
		} finally {
			java.util.Locale.setDefault(locale);
		}
	}

	@Test
	public void aCameraSwitchesMotionDetectionFromItsRowUnderTheCameras() throws Exception {
		// A camera reporting motion status 0 reads "Motion recording off", and its Remote Cameras
		// group comes before Sensors.
		register("C-1", 24, "Porch Cam", null);
		register("S-2", 10017, "Basement Leak", null);
		report("C-1", "motionStatus", "0");
		devicesPage("Porch Cam", "Basement Leak");
		app.waitFor(() -> app.text().contains("Motion recording off"));
		assertInOrder(app.text(), "Remote Cameras", "Porch Cam", "Motion recording off", "Sensors", "Basement Leak");

		// The tap shows an in-progress text at once and sends motion status 1; the switch reads on
		// after a refresh.
		toggle("Porch Cam").performClick();
		assertTrue(app.text().contains("Turning on motion recording..."));
		app.waitFor(() -> "1".equals(parameter("C-1", "motionStatus")));
		pull();
		app.waitFor(() -> app.text().contains("Motion recording on") && !LoadingIndicator.isShowing());
		assertTrue(toggle("Porch Cam").isChecked());
	}

	@Test
	public void editShowsDeleteButtonsAndDeletesTheTappedDevice() throws Exception {
		register("GW-1", 10031, "Hall Gateway", null);
		register("S-1", 10033, "Den Temp", "GW-1");
		register("S-2", 10017, "Basement Leak", "GW-1");
		app.cloud.setConnected("S-1", false);
		app.cloud.setConnected("S-2", false);
		devicesPage("Hall Gateway", "Den Temp", "Basement Leak");
		// Edit and Done are in the action bar's custom view, not in the list, and only Edit shows
		// until editing starts.
		View edit = main.getActionBar().getCustomView().findViewById(R.id.btnedit);
		View done = main.getActionBar().getCustomView().findViewById(R.id.btndone);
		assertTrue(edit.isShown());
		assertFalse(done.isShown() || row("Den Temp").findViewById(R.id.btn_delete).isShown());

		edit.performClick();
		app.waitFor(() -> row("Basement Leak").findViewById(R.id.btn_delete).isShown());
		assertTrue(row("Den Temp").findViewById(R.id.btn_delete).isShown());
		row("Basement Leak").findViewById(R.id.btn_delete).performClick();
		// Confirming the dialog deletes the tapped device on the cloud.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the queued main-thread work lets the list take in the deletion; its count must
		// then agree with its adapter's.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ListView list = main.findViewById(R.id.lv_device);
		assertEquals(list.getAdapter().getCount(), list.getCount());
		app.waitFor(() -> !app.text().contains("Basement Leak") && !LoadingIndicator.isShowing());
		assertEquals(null, cloudDevice("S-2"));
		assertTrue(cloudDevice("S-1") != null && app.text().contains("Den Temp"));

		// Done ends editing: Edit comes back and the delete buttons hide.
		done.performClick();
		app.waitFor(() -> edit.isShown() && !row("Den Temp").findViewById(R.id.btn_delete).isShown());
		assertFalse(done.isShown());
	}

	@Test
	public void aDevicePageSignsInByKeyAndLoadsFromTheServer() throws Exception {
		register("S-2", 10017, "Basement Leak", null);
		devicesPage("Basement Leak");
		Activity page = devicePage("Basement Leak");
		// The page loads the server's product page for the device's type, with a temporary key as
		// the first query value.
		String url = shadowOf((WebView) page.findViewById(R.id.device_webView)).getLastLoadedUrl();
		String prefix = app.cloud.url() + "/products/10017/?tempKey=";
		assertTrue(url, url.startsWith(prefix) && url.contains("&id=S-2&"));
		// For a URL of the form prefix + K + "&id=S-2&…", the text from the end of the prefix to
		// the first '&' is K.
		String tempKey = url.substring(prefix.length(), url.indexOf('&'));
		// The temporary key works as a user key: /user answers with the signed-in account.
		assertEquals("dan@example.com", app.call("GET", "/user", tempKey).getJSONObject("user").getString("userName"));
		assertTrue(app.text().contains("Basement Leak"));
		// Element 1 of browse's answer is the page body, which names the device and its connection
		// state.
		assertTrue(AppRun.browse(url, null)[1].contains("<h1>Basement Leak</h1><p>Connected</p>"));
	}

	@Test
	public void theGatewayPageShowsItsDetailsRenamesAddsDevicesAndDeletesWithItsSensors() throws Exception {
		register("GW-1", 10031, "Presence Hall Gateway", null);
		register("S-1", 10033, "Den Temp", "GW-1");
		register("S-2", 10017, "Basement Leak", null);
		report("GW-1", "firmware", "2.0.1");
		devicesPage("Hall Gateway", "Den Temp", "Basement Leak");
		// row matches a label exactly, so the gateway registered as "Presence Hall Gateway" is
		// expected to head its group as "Hall Gateway".
		row("Hall Gateway").findViewById(R.id.ll_gateway_list).performClick();
		Activity info = app.follow(PPPresenceGatewayInformationActivity.class);
		app.waitFor(() -> app.text().contains("2.0.1"));
		// The details page shows the connection state, the name, the id and the reported firmware,
		// in that order.
		assertInOrder(app.text(), "Connected", "Hall Gateway", "GW-1", "2.0.1");

		EditText name = info.findViewById(R.id.et_device_name);
		name.setText("Front Gateway");
		// The keyboard's Done action saves the new name to the cloud.
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		app.waitFor(() -> "Front Gateway".equals(cloudDevice("GW-1").getString("desc")));

		info.findViewById(R.id.btn_add_devices).performClick();
		// Adding devices from a gateway starts the add screen with the gateway's id and
		// deviceTypeDependency set.
		Intent add = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PPAddDeviceActivity.class.getName(), add.getComponent().getClassName());
		assertEquals("GW-1", add.getStringExtra("deviceId"));
		assertTrue(add.getBooleanExtra("deviceTypeDependency", false));

		info.findViewById(R.id.btn_delete_device).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deleting the gateway removes it and S-1, which pairs through it, but leaves the unpaired
		// S-2.
		app.waitFor(info::isFinishing);
		assertEquals(null, cloudDevice("GW-1"));
		assertEquals(null, cloudDevice("S-1"));
		assertTrue(cloudDevice("S-2") != null);
	}

	@Test
	public void aGatewayWithNoDevicesYetEndsTheListAndStillOpensItsPage() throws Exception {
		register("S-2", 10017, "Basement Leak", null);
		register("GW-2", 10031, "Garage Gateway", null);
		devicesPage("Basement Leak", "Garage Gateway");
		// A gateway with no paired devices comes after the other rows, and its header still opens
		// the gateway page for its own id.
		assertInOrder(app.text(), "Basement Leak", "Garage Gateway");
		row("Garage Gateway").findViewById(R.id.ll_gateway_list).performClick();
		Activity info = app.follow(PPPresenceGatewayInformationActivity.class);
		assertEquals("GW-2", ((TextView) info.findViewById(R.id.tv_deviceid_value)).getText().toString());
	}
}
