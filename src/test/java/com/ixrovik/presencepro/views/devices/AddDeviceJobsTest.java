/*
 * Robolectric tests walk the add-device catalogue from the devices page, using the catalogue(),
 * tap() and started() helpers. A tapped product is routed by the user's gateways. With none it
 * goes to the store, with one connected gateway to a setup screen carrying its id, with one
 * offline gateway to gateway setup, and with two to a picker. Other tests scan QR codes into a
 * registered device and share a new device with a friend, and confirm the results through app.call
 * or cloudDevice. The tall screen in @Config lets the ListView lay out every catalogue row as a
 * child, which tap() needs because it only searches the laid-out children.
 */
package com.ixrovik.presencepro.views.devices;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.AppRun;
import com.ixrovik.presencepro.views.lintalert.PPAddLintAlertStep1Activity;
import com.ixrovik.presencepro.views.store.PPMarketWebViewActivity;
import com.ixrovik.presencepro.views.store.PPPurchaseActivity;
import com.ixrovik.presencepro.views.thermostat.PPAddThermostatActivity;
import com.ixrovik.protectedpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding a device: the catalogue and where a tap leads, and scanning a device's QR code. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h3000dp")
public class AddDeviceJobsTest extends AddDeviceScreens {

	@Test
	public void theCatalogueIsSearchableAndASensorWithoutAGatewayLeadsToTheStore() throws Exception {
		// Opened with no device name, the devices page is reached before any gateway is
		// registered, which the store route below relies on.
		devicesPage();
		Activity add = catalogue();
		// Checks that section headers and rows appear in this order, not only that they are
		// present.
		assertInOrder(app.text(), "Gateways", "Add a Gateway", "Sensors", "Add a Temperature Sensor", "Add a Humidity Sensor",
				"Add a Water Leak Sensor", "Energy", "Add a Thermostat", "Apps", "Add a Green Button Utility");
		// Before any search, neither the empty-result text nor the search's cancel control is
		// shown.
		assertFalse(app.text().contains("Cannot find devices") || add.findViewById(R.id.layout_cancel).isShown());

		((EditText) add.findViewById(R.id.et_search)).setText("leak");
		// Waiting until a non-matching row disappears shows that the filter has been applied
		// before the remaining rows are checked.
		app.waitFor(() -> !app.text().contains("Humidity"));
		assertTrue(app.text().contains("Add a Water Leak Sensor") && add.findViewById(R.id.layout_cancel).isShown());
		tap(add, "Add a Water Leak Sensor");
		// With no gateway, a sensor tap opens the purchase screen, which explains that a gateway
		// is needed.
		Activity purchase = app.follow(PPPurchaseActivity.class);
		assertTrue(app.text(), app.text().contains("To add your Water Leak Sensor to your account, you need a gateway."));

		purchase.findViewById(R.id.layout_purchase_gateway).performClick();
		Activity store = app.follow(PPMarketWebViewActivity.class);
		// The store page path uses 10031, the same type number the other tests register gateways
		// with.
		assertEquals(app.cloud.url() + "/store/10031.html", shadowOf((WebView) store.findViewById(R.id.webview)).getLastLoadedUrl());
		// The page at that URL is fetched from the test cloud to confirm it describes the gateway
		// product.
		assertTrue(AppRun.browse(app.cloud.url() + "/store/10031.html", null)[1].contains("<h1>Presence Gateway</h1>"));
	}

	@Test
	public void aTapRoutesByTheDeviceTypeToItsSetup() throws Exception {
		register("GW-1", 10031, "Hall Gateway", null);
		devicesPage("Hall Gateway");
		Activity add = catalogue();
		tap(add, "Add a Temperature Sensor");
		// With one connected gateway, a sensor starts the pairing video. It uses the new-sensor
		// clip, the gateway as DeviceID and the sensor's own type, 10033, as DeviceType.
		Intent video = started();
		assertEquals(PPGateWayVideoActivity.class.getName(), video.getComponent().getClassName());
		assertEquals(R.raw.new_sensor, video.getIntExtra("VideoResourceID", 0));
		assertEquals("GW-1", video.getStringExtra("DeviceID"));
		assertEquals(10033, video.getIntExtra("DeviceType", 0));

		tap(add, "Add a Thermostat");
		Intent thermostat = started();
		assertEquals(PPAddThermostatActivity.class.getName(), thermostat.getComponent().getClassName());
		assertEquals("GW-1", thermostat.getStringExtra("GatewayId"));
		tap(add, "Add a TED Energy Gateway");
		assertEquals(PPTedDeviceSetupActivity.class.getName(), started().getComponent().getClassName());
		tap(add, "Add a Lint Alert");
		assertEquals(PPAddLintAlertStep1Activity.class.getName(), started().getComponent().getClassName());
		// The smart plug goes to the installation guide. Its DeviceID extra carries the product
		// number "10035" as a string, and the gateway goes in a separate GatewayId extra.
		tap(add, "Add a Smart Plug");
		Intent guide = started();
		assertEquals(PPDeviceInstallationGuideActivity.class.getName(), guide.getComponent().getClassName());
		assertEquals("10035", guide.getStringExtra("DeviceID"));
		assertEquals("GW-1", guide.getStringExtra("GatewayId"));
	}

	@Test
	public void anOfflineGatewayIsSetUpFirstAndTwoGatewaysArePickedFrom() throws Exception {
		register("GW-1", 10031, "Hall Gateway", null);
		// Marking the only gateway as disconnected makes sensor taps set up the gateway first.
		app.cloud.setConnected("GW-1", false);
		devicesPage("Hall Gateway");
		Activity add = catalogue();
		tap(add, "Add a Humidity Sensor");
		Intent video = started();
		// The clip switches to new-gateway, while DeviceID still names GW-1.
		assertEquals(R.raw.new_gateway, video.getIntExtra("VideoResourceID", 0));
		assertEquals("GW-1", video.getStringExtra("DeviceID"));

		tap(add, "Add a Light Bulb");
		Activity guide = app.follow(PPDeviceInstallationGuideActivity.class);
		// The guide loads the install page for product 10036 from the cloud's products path.
		assertEquals(app.cloud.url() + "/products/10036/install/index.html",
				shadowOf((WebView) guide.findViewById(R.id.webview)).getLastLoadedUrl());
		assertTrue(AppRun.browse(app.cloud.url() + "/products/10036/install/index.html", null)[1].contains("<h1>Install your Light Bulb</h1>"));
		// Next on the guide starts the pairing video with the new-gateway clip and the bulb's
		// type, 10036, because GW-1 is still offline.
		guide.findViewById(R.id.btn_next).performClick();
		Intent pairing = started();
		assertEquals(PPGateWayVideoActivity.class.getName(), pairing.getComponent().getClassName());
		assertEquals(R.raw.new_gateway, pairing.getIntExtra("VideoResourceID", 0));
		assertEquals(10036, pairing.getIntExtra("DeviceType", 0));
		// The old catalogue is closed so that a fresh one loads the gateway list after the changes
		// below.
		add.finish();

		app.cloud.setConnected("GW-1", true);
		register("GW-2", 10031, "Garage Gateway", null);
		app.back(main);
		add = catalogue();
		// With two connected gateways, a tap opens a picker dialog instead of starting a screen.
		tap(add, "Add a Humidity Sensor");
		android.app.AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(app.text().contains("Select a Gateway"));
		// The loop clicks every item whose label matches, rather than a fixed index, because the
		// order of the two gateways is not asserted.
		for (int i = 0; i < picker.getListView().getCount(); i++) {
			if ("Garage Gateway".equals(picker.getListView().getItemAtPosition(i))) {
				shadowOf(picker).clickOnItem(i);
			}
		}
		// The picked gateway's id becomes the DeviceID extra of the next screen.
		assertEquals("GW-2", started().getStringExtra("DeviceID"));
	}

	@Test
	public void aScannedDeviceCodeRegistersTheDeviceAndABadCodeIsRefused() throws Exception {
		devicesPage();
		Activity add = catalogue();
		tap(add, "Add a Gateway");
		Activity scan = app.follow(PPCameraScanActivity.class);
		scan.findViewById(R.id.btn_help).performClick();
		WebView help = app.follow(PPQrScanHelpActivity.class).findViewById(R.id.webview);
		// The help screen loads a page bundled in the app's assets, not one from the cloud.
		assertEquals("file:///android_asset/html/zbar_help/zbar-help.html", shadowOf(help).getLastLoadedUrl());
		// The scanned code's s parameter becomes the device id. The cloud then holds that device
		// with gateway type 10031 and the description Presence Gateway.
		app.scan(scan, "https://www.company.example/qr?s=LCGW01-10031-2dd");
		assertTrue(scan.isFinishing());
		add.findViewById(R.id.btn_back).performClick();
		app.back(main);
		app.waitFor(() -> app.text().contains("Gateway"));
		row("Gateway");
		assertEquals(10031, cloudDevice("LCGW01-10031-2dd").getIntValue("type"));
		assertEquals("Presence Gateway", cloudDevice("LCGW01-10031-2dd").getString("desc"));

		add = catalogue();
		tap(add, "Add a Gateway");
		app.scan(app.follow(PPCameraScanActivity.class), "https://www.company.example/qr?s=LCGW02-10031-2dd");
		add.findViewById(R.id.btn_back).performClick();
		app.back(main);
		// Pending answers are awaited before the check, so the missing device means the cloud
		// refused the second code rather than that the request was still running.
		app.waitForAnswers();
		assertNull(cloudDevice("LCGW02-10031-2dd"));
	}

	@Test
	public void theSharingStepListsTheFriendsAndSharesTheNewDeviceWithTheOneTicked() throws Exception {
		app.registerSigned("amy@example.com", "pw-amy-1");
		// Amy is added as a friend of the signed-in user, with her email sent as a URL-encoded
		// JSON array.
		app.call("POST", "/friends?emails=" + URLEncoder.encode("[\"amy@example.com\"]", "UTF-8"), key);
		register("GW-1", 10031, "Hall Gateway", null);
		// The sensor is created directly in the cloud with GW-1 as its proxy, so the app has a new
		// device to share.
		app.call("POST", "/devices?deviceId=S-3&deviceType=10034&desc=Climate&proxyId=GW-1", key);
		ListView drawer = main.findViewById(R.id.list_slidermenu);
		// The drawer entry at position 1 leads to the sharing step for the new device.
		drawer.performItemClick(drawer.getChildAt(1), 1, 1);
		Activity sharing = app.follow(PPOOBEDeviceSharingActivity.class);
		ListView friends = sharing.findViewById(R.id.lv_friends_email);
		app.waitFor(() -> friends.getAdapter() != null);
		// Header and footer views are subtracted, so only friend rows are counted: exactly one.
		assertEquals(1, friends.getCount() - friends.getHeaderViewsCount() - friends.getFooterViewsCount());
		sharing.findViewById(R.id.rl_home).performClick();
		// The first row after the headers is Amy's row, which ticks her after the home mode is
		// chosen.
		friends.getChildAt(friends.getHeaderViewsCount()).performClick();
		sharing.findViewById(R.id.btn_next).performClick();
		// Reaching the naming screen means the share was sent, so the cloud can be read next.
		app.follow(PPDeviceNameEditActivity.class);
		JSONObject amy = app.call("GET", "/friends", key).getJSONArray("friends").getJSONObject(0);
		assertEquals("amy@example.com", amy.getString("email"));
		assertEquals("S-3", amy.getJSONArray("ownDevices").getJSONObject(0).getString("id"));
		// The shared device's events field holds HOME, the mode ticked on the sharing step.
		assertEquals("HOME", amy.getJSONArray("ownDevices").getJSONObject(0).getString("events"));
	}
}
