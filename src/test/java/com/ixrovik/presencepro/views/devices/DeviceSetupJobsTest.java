/*
 * Robolectric tests that drive the add-device catalogue through the screens each entry opens,
 * checking both the text the user sees and the records the cloud keeps afterwards. Each test seeds
 * the cloud, opens the devices page, taps a catalogue row, then follows the screens in the order
 * the app starts them. The helper play does for the example video what the shadowed platform never
 * does, and later and laterUntil advance the main looper so that posted, timed work runs.
 */
package com.ixrovik.presencepro.views.devices;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.AppRun;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.views.store.PPMarketWebViewActivity;
import com.ixrovik.protectedpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Setting up a device from the catalogue: the pairing video, goals, sharing and name; utility apps; the guide page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h3000dp")
public class DeviceSetupJobsTest extends AddDeviceScreens {

	/** Acts as the platform's video view: prepares the 6 s video it was given and starts playing it. */
	private MediaPlayer play(Activity video) throws Exception {
		VideoView view = video.findViewById(R.id.vv_example_video);
		Uri uri = Uri.parse(shadowOf(view).getVideoURIString());
		// ShadowMediaPlayer only prepares data sources it has media info for; MediaInfo(6000, 0)
		// gives this URI a 6000 ms length and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video, uri), new ShadowMediaPlayer.MediaInfo(6000, 0));
		MediaPlayer player = new MediaPlayer();
		player.setDataSource(video, uri);
		player.prepare();
		// The shadowed VideoView never prepares itself, so the activity's own prepared listener is
		// called by hand with this player; the later isLooping check reads whatever that listener
		// set on it.
		shadowOf(view).getOnPreparedListener().onPrepared(player);
		player.start();
		return player;
	}

	/** Lets the time pass on the phone. */
	private static void later(long millis) {
		// idleFor runs every main-looper task due within the window, including delayed posts such
		// as subtitle changes and polls.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lets the time pass on the phone, a second at a time, until the condition holds. */
	private void laterUntil(java.util.function.BooleanSupplier condition) throws Exception {
		// Each retry first moves the clock on 1000 ms, so the condition is sampled at one-second
		// steps of phone time.
		app.waitFor(() -> {
			later(1000);
			return condition.getAsBoolean();
		});
	}

	private String subtitle(Activity video) {
		return ((TextView) video.findViewById(R.id.tv_subtitles)).getText().toString();
	}

	@Test
	public void aSensorPairsThroughTheGatewayThenGetsItsGoalSharingAndName() throws Exception {
		register("GW-1", 10031, "Hall Gateway", null);
		devicesPage("Hall Gateway");
		tap(catalogue(), "Add a Water Leak Sensor");
		Activity video = app.follow(PPGateWayVideoActivity.class);
		assertTrue(app.text(), app.text().contains("Get your Water Leak Sensor ready to connect."));
		MediaPlayer player = play(video);
		app.waitFor(() -> subtitle(video).equals("Remove the battery tab from the sensor."));
		// Worked timing: 2500 ms after the first subtitle appears, the second one is showing.
		later(2500);
		assertEquals("Hold the sensor near the gateway.", subtitle(video));
		// A further 4000 ms brings the total to 6500 ms, past the 6000 ms video, so playback has
		// wrapped and the first subtitle is back.
		later(4000);
		assertTrue(player.isLooping());
		assertEquals("Remove the battery tab from the sensor.", subtitle(video));
		// While the video waits for a sensor, the gateway's permitJoining parameter is set to
		// "true".
		app.waitFor(() -> "true".equals(parameter("GW-1", "permitJoining")));

		// The sensor joins: the gateway registers it in the cloud.
		app.call("POST", "/devices?deviceId=S-9&deviceType=10017&desc=Water%20Leak%20Sensor&proxyId=GW-1", key);
		// The video screen notices the new device only through its timed checks, so the clock is
		// advanced until it closes itself.
		laterUntil(video::isFinishing);
		Activity goals = app.follow(PPScenariosActivity.class);
		app.leave(video);
		app.waitFor(() -> app.text().contains("Under the sink"));
		assertInOrder(app.text(), "Water Leak Sensor", "Basement", "Water heater", "Under the sink");
		ListView list = goals.findViewById(R.id.lv_scenario);
		// Rows without a tv_scenario view are skipped by the null check; only the row named "Water
		// heater" is clicked.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = list.getChildAt(i).findViewById(R.id.tv_scenario);
			if (name != null && name.getText().toString().equals("Water heater")) {
				list.getChildAt(i).performClick();
			}
		}
		goals.findViewById(R.id.btnnext).performClick();
		Activity installation = app.follow(PPInstallationActivity.class);
		WebView detail = installation.findViewById(R.id.wv_installation_detail);
		app.waitFor(() -> shadowOf(detail).getLastLoadData() != null);
		assertTrue(shadowOf(detail).getLastLoadData().data.contains("next to the water heater"));
		// The goal choice is stored on the sensor's cloud record, joining is switched off on the
		// gateway, and the sensor itself never gets a permitJoining parameter.
		assertEquals(2, cloudDevice("S-9").getIntValue("goalId"));
		assertEquals("false", parameter("GW-1", "permitJoining"));
		assertNull(parameter("S-9", "permitJoining"));

		installation.findViewById(R.id.btnnext).performClick();
		app.follow(PPOOBEDeviceSharingActivity.class).findViewById(R.id.btn_next).performClick();
		Activity naming = app.follow(PPDeviceNameEditActivity.class);
		((EditText) naming.findViewById(R.id.et_device_name)).setText("Water Heater Leak");
		naming.findViewById(R.id.btn_done_adding).performClick();
		app.waitFor(naming::isFinishing);
		// Finishing the naming screen saves the new description and clears the record's newDevice
		// flag.
		assertEquals("Water Heater Leak", cloudDevice("S-9").getString("desc"));
		assertFalse(cloudDevice("S-9").getBooleanValue("newDevice"));
	}

	@Test
	public void anOfflineGatewayIsWaitedForThenASensorWithoutGoalsGoesToSharing() throws Exception {
		register("GW-1", 10031, "Hall Gateway", null);
		// With the gateway reported offline, the video first shows the gateway-connection
		// instructions instead of the sensor ones.
		app.cloud.setConnected("GW-1", false);
		devicesPage("Hall Gateway");
		tap(catalogue(), "Add a Humidity Sensor");
		Activity video = app.follow(PPGateWayVideoActivity.class);
		assertTrue(app.text().contains(video.getString(R.string.connect_gateway)));
		play(video);
		app.waitFor(() -> subtitle(video).equals("Plug the gateway into power."));

		// Going to the store and back re-shows the video, so play is needed again before subtitles
		// advance.
		video.findViewById(R.id.btn_buy).performClick();
		app.follow(PPMarketWebViewActivity.class);
		app.leave(video);
		app.back(video);
		play(video);
		laterUntil(() -> subtitle(video).equals("Connect the gateway to your router with the network cable."));

		// Once the gateway is online, the screen switches to the sensor instructions and loads a
		// different video.
		app.cloud.setConnected("GW-1", true);
		laterUntil(() -> app.text().contains(video.getString(R.string.connect_your_sensors)));
		// An android.resource URI ends with the raw resource id, so this checks that the
		// new_sensor clip was loaded.
		assertTrue(shadowOf((VideoView) video.findViewById(R.id.vv_example_video)).getVideoURIString().endsWith("/" + R.raw.new_sensor));
		play(video);
		app.waitFor(() -> subtitle(video).equals("Remove the battery tab from the sensor."));

		app.call("POST", "/devices?deviceId=S-7&deviceType=10034&desc=Humidity%20Sensor&proxyId=GW-1", key);
		laterUntil(video::isFinishing);
		// This sensor type offers no goals, so the video leads straight to sharing, passing the
		// posted id and description as extras.
		Intent sharing = app.follow(PPOOBEDeviceSharingActivity.class).getIntent();
		assertEquals("S-7", sharing.getStringExtra("deviceID"));
		assertEquals("Humidity Sensor", sharing.getStringExtra("deviceName"));
	}

	@Test
	public void aUtilityAppIsLinkedThroughItsAuthorizationPage() throws Exception {
		devicesPage();
		Activity add = catalogue();
		tap(add, "Add a Green Button Utility");
		Activity apps = app.follow(PPGreenButtonListActivity.class);
		app.waitFor(() -> app.text().contains("Valley Energy"));
		assertInOrder(app.text(), "City Power and Light", "Sign in", "Valley Energy", "Sign in");
		ListView list = apps.findViewById(R.id.lv_greenbutton_utility);
		// The second row's thumbnail is waited for before that row is clicked at position 1.
		app.waitFor(() -> ((ImageView) list.getChildAt(1).findViewById(R.id.iv_london_hydro_thumb)).getDrawable() != null);
		list.performItemClick(list.getChildAt(1), 1, 0);
		Activity page = app.follow(PPThirdpartyApplicationsWebViewActivity.class);
		WebView web = page.findViewById(R.id.webview);
		String url = shadowOf(web).getLastLoadedUrl();
		// The authorization address is the cloud URL, then /auth/authorize/ with the utility id,
		// then the user's key as a query parameter.
		assertEquals(app.cloud.url() + "/auth/authorize/102?PRESENCE_API_KEY=" + PPApp.session.getUserKey(), url);
		assertTrue(app.text().contains("Valley Energy"));
		// AppRun.browse returns the final address at index 0 and that page's text at index 1, as
		// used here and below.
		assertTrue(AppRun.browse(url, null)[1].contains("Sign in to Valley Energy as dan@example.com?"));

		// The utility's sign-in ends on the page that tells the app whether the user is signed in there.
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A refused sign-in leaves the page open and adds no utility to the account.
		client.onPageFinished(web, AppRun.browse(url, "answer=refuse")[0]);
		assertFalse(page.isFinishing());
		assertNull(app.cloud.account("dan@example.com").getJSONArray("utilities"));
		client.onPageFinished(web, AppRun.browse(url, "answer=accept")[0]);
		// An accepted sign-in closes the web page, the utility list and the add screen, and
		// records the utility id on the account.
		assertTrue(page.isFinishing() && apps.isFinishing() && add.isFinishing());
		assertEquals("[\"102\"]", app.cloud.account("dan@example.com").getJSONArray("utilities").toJSONString());
	}

	@Test
	public void theGuidePageOpensAnEmailToSupportFromItsLink() throws Exception {
		devicesPage();
		tap(catalogue(), "Add a Blue Line Power Monitor");
		Activity guide = app.follow(PPDevicesGuideWebViewActivity.class);
		WebView web = guide.findViewById(R.id.wb_webview);
		// The guide for this device is a fixed page loaded directly into the web view.
		assertEquals("http://www.devices.example/blue-line-computer", shadowOf(web).getLastLoadedUrl());
		assertTrue(app.text().contains("Blue Line Power Monitor"));

		// A mailto address reaching onPageStarted is turned into a chooser that wraps an
		// ACTION_SEND intent with that address as its recipient.
		shadowOf(web).getWebViewClient().onPageStarted(web, "mailto:support@company.example", null);
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}
}
