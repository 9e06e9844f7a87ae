/*
 * Robolectric tests that sign in through the shared AppJobs harness, open the help screens reached
 * from settings (about, FAQ, feedback, rate and social), and check the address each screen's
 * WebView last loaded. Pages served by the cloud carry a temporary key, and the tests ask the
 * cloud whose key it is. They also fetch each page through AppRun.browse to check its markup. The
 * feedback test posts the form and reads the stored entry back from the cloud, then removes the
 * network so the feature form falls back to a bundled asset page.
 */
package com.ixrovik.presencepro.views.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.ixrovik.presencepro.AppJobs;
import com.ixrovik.presencepro.AppRun;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.devices.SettingsFragment;
import com.ixrovik.protectedpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpPagesJobsTest extends AppJobs {

	/**
	 * Reads, through Robolectric's WebView shadow, the URL that the screen's webview was last told
	 * to load; this stays null until a load happens, which is why the tests poll it with waitFor.
	 */
	private static String page(Activity screen) {
		return shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	/** The temporary key in the page address, and who the cloud says it signs in. */
	private String keyUser(String url) throws Exception {
		// Keeps only the value after tempKey= up to the next & or the end, so
		// "…/faq.html?tempKey=ab12&x=1" gives "ab12".
		String key = url.replaceAll(".*tempKey=([^&]*).*", "$1");
		// Uses the extracted key as the credential for GET /user, so the test passes only if the
		// key is live and belongs to the signed-in account.
		return app.call("GET", "/user", key).getJSONObject("user").getString("userName");
	}

	@Test
	public void aboutShowsItsAssetPage() throws Exception {
		Activity main = app.startSignedIn("al@example.com", "pw-al-1");
		// Clicks the About row on the settings page (slot 4 of the main screen) so the activity
		// starts the way the app starts it; follow then picks up the started screen.
		app.page(main, 4, SettingsFragment.class).getView().findViewById(R.id.layout_setting_about).performClick();
		Activity about = app.follow(PPSettingAboutActivity.class);
		// The about page is the bundled asset with its header and footer turned off, so it needs
		// no network.
		assertEquals("file:///android_asset/html/settings/about.html?header=false&footer=false", page(about));
		// Opening the asset fails the test with an IOException if the file is not packaged under
		// that path.
		RuntimeEnvironment.getApplication().getAssets().open("html/settings/about.html").close();
	}

	@Test
	public void faqSignsInByKeyAndLoadsTheServersPage() throws Exception {
		Activity main = app.startSignedIn("flo@example.com", "pw-flo-1");
		Activity faq = app.open(new Intent(main, PPSettingFaqActivity.class));
		// The FAQ address exists only after the app has fetched a temporary key, so the test waits
		// for the first load.
		app.waitFor(() -> page(faq) != null);
		assertTrue(page(faq), page(faq).startsWith(app.cloud.url() + "/settings/faq.html?tempKey="));
		assertEquals("flo@example.com", keyUser(page(faq)));
		// Fetches the served page and checks that the second element of the browse result holds
		// the FAQ's sensor link.
		assertTrue(AppRun.browse(page(faq), null)[1].contains("faq.html\">Temperature Sensor</a>"));

		// With DEVICEID and PRODUCT_FAQ set, the same activity loads the device page instead, with
		// the session's location id, the device id and content=faq.
		Activity product = app.open(new Intent(main, PPSettingFaqActivity.class).putExtra("DEVICEID", "plug-7").putExtra("PRODUCT_FAQ", true));
		app.waitFor(() -> page(product) != null);
		assertTrue(page(product), page(product).startsWith(app.cloud.url() + "/devices/device.html?tempKey="));
		assertTrue(page(product), page(product).contains("&locationId=" + PPApp.session.getLocationId() + "&deviceId=plug-7&content=faq"));
	}

	@Test
	public void feedbackLoadsTheProblemOrFeatureFormAndTheAssetPageOffline() throws Exception {
		Activity main = app.startSignedIn("gus@example.com", "pw-gus-1");
		Activity problem = app.open(new Intent(main, PPSettingFeedbackActivity.class).putExtra("action", "problem"));
		app.waitFor(() -> page(problem) != null);
		assertTrue(page(problem), page(problem).startsWith(app.cloud.url() + "/settings/problem.html?tempKey="));
		assertEquals("gus@example.com", keyUser(page(problem)));
		assertTrue(AppRun.browse(page(problem), null)[1].contains("<h1>Report a Problem</h1><p>From gus@example.com</p><form"));
		// The second argument is a form body; "+" stands for a space, so the stored text reads
		// "The door sensor is silent".
		AppRun.browse(page(problem), "text=The+door+sensor+is+silent");
		assertEquals("[{\"kind\":\"problem\",\"appName\":\"Presence-Android\",\"text\":\"The door sensor is silent\"}]",
				app.cloud.account("gus@example.com").getJSONArray("feedback").toJSONString());

		Activity feature = app.open(new Intent(main, PPSettingFeedbackActivity.class).putExtra("action", "feature"));
		// Sets the active network to null after the screen opens but before the wait, so the load
		// that waitFor lets run sees no connection. The screen then loads the bundled feedback
		// page with a userKey parameter.
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(network).setActiveNetworkInfo(null);
		app.waitFor(() -> page(feature) != null);
		assertTrue(page(feature), page(feature).startsWith("file:///android_asset/html/feedback/index.html?userKey="));
	}

	@Test
	public void theRateAndSocialPagesLoadTheirAddresses() throws Exception {
		Activity main = app.startSignedIn("hal@example.com", "pw-hal-1");
		Activity rate = app.open(new Intent(main, PPSettingRateThisAppActivity.class));
		// The rate screen sets its Play Store address as it opens, so no wait is needed.
		assertEquals("https://play.google.com/store/apps/details?id=com.ixrovik.presencepro", page(rate));
		Activity social = app.open(new Intent(main, PPSettingSnsWebviewActivity.class).putExtra("URL", "http://fb.com/ExampleVendor"));
		assertEquals("http://fb.com/ExampleVendor", page(social));
	}
}
