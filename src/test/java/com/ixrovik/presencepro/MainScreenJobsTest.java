/*
 * Drives the signed-in main screen end to end. Each test sets up the cloud first through app
 * (accounts, devices, published screens, a subscription), then starts the activity and checks the
 * drawer, the footer and the dashboard as the user sees them. page reads whichever fragment fills
 * the content frame, and pick clicks a drawer row, so a test can switch pages and assert in one
 * step. Devices posted before startStored are in the first dashboard load. The last test instead
 * posts after the start and advances the main looper's clock to reach a later refresh.
 */
package com.ixrovik.presencepro;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrovik.presencepro.devices.DevicesFragment;
import com.ixrovik.presencepro.devices.FriendsFragment;
import com.ixrovik.presencepro.devices.RemoteControlFragment;
import com.ixrovik.presencepro.devices.RuleGroupListFragment;
import com.ixrovik.presencepro.devices.SettingsFragment;
import com.ixrovik.presencepro.views.PPModesActivity;
import com.ixrovik.presencepro.views.devices.PPDeviceWebViewActivity;
import com.ixrovik.protectedpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cloud.Screens;
import cloud.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest extends AppJobs {

	/**
	 * Returns the fragment now in the content frame; callers compare its class to learn which page
	 * the drawer chose.
	 */
	private Object page(Activity main) {
		return main.getFragmentManager().findFragmentById(R.id.frame_container);
	}

	/**
	 * Callers read page(main) as soon as this returns, so the page switch must already have
	 * happened; the wait here has a condition that holds from the start.
	 */
	private void pick(Activity main, int position) throws InterruptedException {
		ListView drawer = (ListView) main.findViewById(R.id.list_slidermenu);
		drawer.performItemClick(null, position, position);
		app.waitFor(() -> true);
	}

	@Test
	public void theDrawerSwitchesPagesBackReturnsToTheDashboardAndTheFooterShowsTheUser() throws Exception {
		Activity main = app.startSignedIn("dan@example.com", "pw-dan-1");
		TextView email = (TextView) main.findViewById(R.id.tv_user_email);
		app.waitFor(() -> "dan@example.com".equals(email.getText().toString()));
		// A plain signed-in account has no subscription, so the pro mark is GONE rather than
		// merely invisible.
		assertEquals(View.GONE, main.findViewById(R.id.iv_pro_icon).getVisibility());
		// The dashboard sits at drawer position 0 and is the first page, which is why the loop
		// below starts at 1.
		assertTrue(page(main) instanceof RemoteControlFragment);

		Class<?>[] pages = {RemoteControlFragment.class, DevicesFragment.class, RuleGroupListFragment.class,
				FriendsFragment.class, SettingsFragment.class};
		// The titles come from the same array as the drawer rows, so titles[position] is the
		// action-bar title the page at that position must show; position 4, for example, expects
		// SettingsFragment and the fifth title.
		String[] titles = main.getResources().getStringArray(R.array.nav_drawer_items);
		for (int position = 1; position < pages.length; position++) {
			pick(main, position);
			assertEquals(pages[position], page(main).getClass());
			assertEquals(titles[position], ((TextView) main.findViewById(R.id.ab_title)).getText().toString());
		}

		// Back from the last page, Settings, goes straight to the dashboard, not to the page
		// opened before it.
		main.onBackPressed();
		app.waitFor(() -> page(main) instanceof RemoteControlFragment);
		// On the dashboard the first Back only shows the quit hint and leaves the activity
		// running; the next Back finishes it.
		main.onBackPressed();
		assertEquals(main.getString(R.string.backkey_to_quit), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void aProVideoSubscriberGetsTheProMarkInTheDrawerFooter() throws Exception {
		app.registerSigned("eve@example.com", "pw-eve-1");
		// The subscription is on the cloud before the start, so the first account load already
		// carries it; the wait ends once the footer mark turns visible.
		Services.subscribe(app.cloud, "eve@example.com", "Pro Video");
		Activity main = app.startStored("eve@example.com", "pw-eve-1");
		app.waitFor(() -> main.findViewById(R.id.iv_pro_icon).getVisibility() == View.VISIBLE);
	}

	@Test
	public void theDashboardShowsTheModeTheConnectedSensorsAndTheScreenItems() throws Exception {
		String key = app.registerSigned("fay@example.com", "pw-fay-1");
		// Both devices are posted before the start, yet the dashboard is expected to list only the
		// Basement sensor, with no Lamp and no Delete control.
		app.call("POST", "/devices?deviceId=leak-1&deviceType=10017&desc=Basement", key);
		app.call("POST", "/devices?deviceId=plug-1&deviceType=10035&desc=Lamp", key);
		Screens.publish(app.cloud, "presence-web", "77", "Home Care", "Help desk", "Call us any time", "help.png", "helpdesk");
		Activity main = app.startStored("fay@example.com", "pw-fay-1");
		app.waitFor(() -> app.text().contains("Basement") && app.text().contains("Help desk"));
		assertTrue(app.text().contains("Home Care"));
		assertTrue(app.text().contains("Call us any time"));
		assertFalse(app.text().contains("Delete"));
		assertFalse(app.text().contains("Lamp"));
		assertEquals("Home Mode", ((TextView) main.findViewById(R.id.tv_mode_title)).getText().toString());

		// A click on the first sensor tile opens the device web page for that device's id.
		View sensors = main.findViewById(R.id.ll_remote_cameras);
		((android.view.ViewGroup) sensors).getChildAt(0).performClick();
		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PPDeviceWebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("leak-1", page.getStringExtra("deviceId"));

		// The published screen is the second child (index 1) of the screens row; its intent
		// carries the product and organization id given to Screens.publish.
		View screens = main.findViewById(R.id.ll_remote_screens);
		((android.view.ViewGroup) screens).getChildAt(1).performClick();
		page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PPDeviceWebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("helpdesk", page.getStringExtra("product"));
		assertEquals("77", page.getStringExtra("orgId"));
		// The page loads its address once the temporary key (request 111) has come.
		String url = app.loadedUrl((WebView) app.open(page).findViewById(R.id.device_webView));
		// Element 1 of browse's answer is the page body, which must hold the published title and
		// text.
		assertTrue(url, AppRun.browse(url, null)[1].contains("<h1>Help desk</h1><p>Call us any time</p>"));

		// The mode row opens the modes screen.
		main.findViewById(R.id.rl_remote_mode).performClick();
		app.follow(PPModesActivity.class);
	}

	@Test
	public void theDashboardCountsTheDevicesTheCloudHolds() throws Exception {
		String key = app.registerSigned("hal@example.com", "pw-hal-1");
		app.call("POST", "/devices?deviceId=leak-1&deviceType=10017&desc=Basement", key);
		app.call("POST", "/devices?deviceId=plug-1&deviceType=10035&desc=Lamp", key);
		// The count is expected to be "2" for the two devices posted, so it includes the plug,
		// which the dashboard does not list among its sensors.
		TextView count = (TextView) app.startStored("hal@example.com", "pw-hal-1").findViewById(R.id.tv_cameras_count);
		app.waitFor(() -> count.isShown() && "2".equals(count.getText().toString()));
	}

	@Test
	public void theDashboardShowsANewSensorAtItsNextRefresh() throws Exception {
		String key = app.registerSigned("gus@example.com", "pw-gus-1");
		Activity main = app.startStored("gus@example.com", "pw-gus-1");
		// Waiting for the mode title makes sure the first load is done before the new device is
		// posted, so only a later refresh can show it.
		app.waitFor(() -> app.text().contains("Home Mode"));
		app.call("POST", "/devices?deviceId=temp-1&deviceType=10033&desc=Attic", key);
		// Moving the main looper's clock ten seconds ahead runs whatever the app scheduled in that
		// span; the test expects a dashboard refresh to be among it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		app.waitFor(() -> app.text().contains("Attic"));
	}
}
