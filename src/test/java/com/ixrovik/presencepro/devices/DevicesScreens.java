package com.ixrovik.presencepro.devices;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.AppJobs;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.views.devices.PPDeviceWebViewActivity;
import com.ixrovik.protectedpro.R;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts signed in with a stand-in cloud and works the devices page as a user does. */
public abstract class DevicesScreens extends AppJobs {

	protected Activity main;
	protected String key;

	@Before
	public void setUp() throws Exception {
		main = app.startSignedIn("dan@example.com", "pw-dan-1");
		app.waitForAnswers();
		key = PPApp.session.getUserKey();
	}

	/** Registers a device as its setup does (type, name, the gateway it pairs through), already named. */
	protected void register(String id, int type, String name, String gateway) throws Exception {
		app.call("POST", "/devices?deviceId=" + id + "&deviceType=" + type + "&desc=" + URLEncoder.encode(name, "UTF-8")
				+ (gateway != null ? "&proxyId=" + gateway : ""), key);
		app.call("PUT", "/device?deviceId=" + id + "&newDevice=false", key);
	}

	/** Sets device parameters through the cloud's parameters endpoint, as the device's own reports would. */
	protected void report(String id, String name, String value) throws Exception {
		String params = "{\"parameters\":{\"param\":[{\"name\":\"" + name + "\",\"content\":\"" + value + "\"}]}}";
		app.call("PUT", "/deviceParameters?deviceId=" + id + "&paramsObj=" + URLEncoder.encode(params, "UTF-8"), key);
	}

	/** The cloud's copy of the device, or null. */
	protected JSONObject cloudDevice(String id) {
		try {
			for (Object device : app.call("GET", "/devices", key).getJSONArray("devices")) {
				if (id.equals(((JSONObject) device).getString("id"))) {
					return (JSONObject) device;
				}
			}
			return null;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The value the cloud's copy of the device holds for the parameter, or null. */
	protected String parameter(String id, String name) {
		for (Object each : cloudDevice(id).getJSONArray("parameters")) {
			if (name.equals(((JSONObject) each).getString("name"))) {
				return ((JSONObject) each).getString("value");
			}
		}
		return null;
	}

	/** Opens the devices page from the drawer and waits for its list to show the names. */
	protected void devicesPage(String... names) throws Exception {
		ListView drawer = main.findViewById(R.id.list_slidermenu);
		drawer.performItemClick(drawer.getChildAt(1), 1, 1);
		app.waitFor(() -> {
			for (String name : names) {
				if (!app.text().contains(name)) {
					return false;
				}
			}
			return main.findViewById(R.id.lv_device) != null;
		});
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_okay).performClick();
		}
	}

	/** What a pull on the list calls once its spinner has run (Robolectric runs no view animation). */
	protected void pull() throws Exception {
		java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.sr_device_layout))).onRefresh();
	}

	/** The row of the devices list that shows the name, as a device or as a gateway header. */
	protected View row(String name) {
		ListView list = main.findViewById(R.id.lv_device);
		for (int i = 0; i < list.getChildCount(); i++) {
			for (int id : new int[] {R.id.tv_location, R.id.tv_gateway_desc}) {
				View label = list.getChildAt(i).findViewById(id);
				if (label != null && label.isShown() && ((TextView) label).getText().toString().equals(name)) {
					return list.getChildAt(i);
				}
			}
		}
		throw new AssertionError("no row " + name + " in " + app.text());
	}

	/** The on/off switch of the device's row. */
	protected ToggleButton toggle(String name) {
		return row(name).findViewById(R.id.tb_on_off);
	}

	/** Drags the slider to the value and lets go, as a finger does. */
	protected static void drag(SeekBar slider, int progress) {
		SeekBar.OnSeekBarChangeListener listener = shadowOf(slider).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(slider);
		slider.setProgress(progress);
		listener.onStopTrackingTouch(slider);
	}

	/** Opens the device's page from its row. */
	protected Activity devicePage(String name) throws Exception {
		row(name).performClick();
		Activity page = app.follow(PPDeviceWebViewActivity.class);
		app.loadedUrl((WebView) page.findViewById(R.id.device_webView));
		return page;
	}

	protected static void assertInOrder(String text, String... parts) {
		int at = 0;
		for (String part : parts) {
			int found = text.indexOf(part, at);
			assertTrue("\"" + part + "\" in order in: " + text, found >= 0);
			at = found + part.length();
		}
	}
}
