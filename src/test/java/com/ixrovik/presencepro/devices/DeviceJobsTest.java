package com.ixrovik.presencepro.devices;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrovik.presencepro.LoadingIndicator;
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

/** The devices page: the list, edit and delete, a device's page, naming a new device, a gateway's page. */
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
		assertFalse(row("Basement Leak").findViewById(R.id.tb_on_off).isShown());

		report("S-2", "waterLeak", "true");
		pull();
		app.waitFor(() -> app.text().contains("Wet") && !LoadingIndicator.isShowing());
		assertInOrder(app.text(), "Basement Leak", "Wet", "Hall Gateway", "Den Temp");
	}

	@Test
	public void aNewDeviceLeadsToSharingThenNamingItAndABlankNameIsRefused() throws Exception {
		register("GW-1", 10031, "Hall Gateway", null);
		app.call("POST", "/devices?deviceId=S-3&deviceType=10034&desc=Climate&proxyId=GW-1", key);
		ListView drawer = main.findViewById(R.id.list_slidermenu);
		drawer.performItemClick(drawer.getChildAt(1), 1, 1);
		app.follow(PPOOBEDeviceSharingActivity.class).findViewById(R.id.btn_next).performClick();
		Activity naming = app.follow(PPDeviceNameEditActivity.class);
		EditText name = naming.findViewById(R.id.et_device_name);
		assertEquals("Climate", name.getText().toString());

		name.setText(" ");
		naming.findViewById(R.id.btn_done_adding).performClick();
		assertTrue(app.text(), app.text().contains("Please enter a device name."));
		name.setText("Bedroom Climate");
		naming.findViewById(R.id.btn_done_adding).performClick();
		app.waitFor(naming::isFinishing);
		assertEquals("Bedroom Climate", cloudDevice("S-3").getString("desc"));
		assertFalse(cloudDevice("S-3").getBooleanValue("newDevice"));
	}

	@Test
	public void editShowsDeleteButtonsAndDeletesTheTappedDevice() throws Exception {
		register("GW-1", 10031, "Hall Gateway", null);
		register("S-1", 10033, "Den Temp", "GW-1");
		register("S-2", 10017, "Basement Leak", "GW-1");
		app.cloud.setConnected("S-1", false);
		app.cloud.setConnected("S-2", false);
		devicesPage("Hall Gateway", "Den Temp", "Basement Leak");
		View edit = main.getActionBar().getCustomView().findViewById(R.id.btnedit);
		View done = main.getActionBar().getCustomView().findViewById(R.id.btndone);
		assertTrue(edit.isShown());
		assertFalse(done.isShown() || row("Den Temp").findViewById(R.id.btn_delete).isShown());

		edit.performClick();
		app.waitFor(() -> row("Basement Leak").findViewById(R.id.btn_delete).isShown());
		assertTrue(row("Den Temp").findViewById(R.id.btn_delete).isShown());
		row("Basement Leak").findViewById(R.id.btn_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.waitFor(() -> !app.text().contains("Basement Leak") && !LoadingIndicator.isShowing());
		assertEquals(null, cloudDevice("S-2"));
		assertTrue(cloudDevice("S-1") != null && app.text().contains("Den Temp"));

		done.performClick();
		app.waitFor(() -> edit.isShown() && !row("Den Temp").findViewById(R.id.btn_delete).isShown());
		assertFalse(done.isShown());
	}

	@Test
	public void aDevicePageSignsInByKeyAndLoadsFromTheServer() throws Exception {
		register("S-2", 10017, "Basement Leak", null);
		devicesPage("Basement Leak");
		Activity page = devicePage("Basement Leak");
		String url = shadowOf((WebView) page.findViewById(R.id.device_webView)).getLastLoadedUrl();
		String prefix = app.cloud.url() + "/products/10017/?tempKey=";
		assertTrue(url, url.startsWith(prefix) && url.contains("&id=S-2&"));
		String tempKey = url.substring(prefix.length(), url.indexOf('&'));
		assertEquals("dan@example.com", app.call("GET", "/user", tempKey).getJSONObject("user").getString("userName"));
		assertTrue(app.text().contains("Basement Leak"));
	}

	@Test
	public void theGatewayPageShowsItsDetailsRenamesAddsDevicesAndDeletesWithItsSensors() throws Exception {
		register("GW-1", 10031, "Presence Hall Gateway", null);
		register("S-1", 10033, "Den Temp", "GW-1");
		register("S-2", 10017, "Basement Leak", null);
		report("GW-1", "firmware", "2.0.1");
		devicesPage("Hall Gateway", "Den Temp", "Basement Leak");
		row("Hall Gateway").findViewById(R.id.ll_gateway_list).performClick();
		Activity info = app.follow(PPPresenceGatewayInformationActivity.class);
		app.waitFor(() -> app.text().contains("2.0.1"));
		assertInOrder(app.text(), "Connected", "Hall Gateway", "GW-1", "2.0.1");

		EditText name = info.findViewById(R.id.et_device_name);
		name.setText("Front Gateway");
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		app.waitFor(() -> "Front Gateway".equals(cloudDevice("GW-1").getString("desc")));

		info.findViewById(R.id.btn_add_devices).performClick();
		Intent add = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PPAddDeviceActivity.class.getName(), add.getComponent().getClassName());
		assertEquals("GW-1", add.getStringExtra("deviceId"));
		assertTrue(add.getBooleanExtra("deviceTypeDependency", false));

		info.findViewById(R.id.btn_delete_device).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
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
		assertInOrder(app.text(), "Basement Leak", "Garage Gateway");
		row("Garage Gateway").findViewById(R.id.ll_gateway_list).performClick();
		Activity info = app.follow(PPPresenceGatewayInformationActivity.class);
		assertEquals("GW-2", ((TextView) info.findViewById(R.id.tv_deviceid_value)).getText().toString());
	}
}
