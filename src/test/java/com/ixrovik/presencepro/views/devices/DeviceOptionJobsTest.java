/*
 * Robolectric tests open a registered device's options screen from its page and check that each
 * setting reaches the cloud or opens the right screen. options() keeps the device page in a field,
 * because later steps reopen the options from it, finish it, or give it the options' result. Saved
 * values are read back from the cloud: the billing record for the electric rate, and the user
 * properties for currency, degrees and time format, through property(). Values reported before the
 * screen opens let it show details and temperatures.
 */
package com.ixrovik.presencepro.views.devices;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.AppRun;
import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.devices.DevicesScreens;
import com.ixrovik.presencepro.views.rules.PPRuleListActivity;
import com.ixrovik.presencepro.views.settings.PPSettingFaqActivity;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.manager.CountryManager;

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

/** A device's options, opened from its page: rate and currency, units, details, FAQ, rules, cache, delete. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h3000dp")
public class DeviceOptionJobsTest extends DevicesScreens {

	/**
	 * Set by options(), and reused to reopen options, to finish the page, or to receive the result
	 * of the delete.
	 */
	private Activity page;

	/** Opens the devices page, the device's page from its row, and the options from the page. */
	private Activity options(String name) throws Exception {
		devicesPage(name);
		page = devicePage(name);
		page.findViewById(R.id.btnoption).performClick();
		Activity options = app.follow(PPDeviceOptionActivity.class);
		// Waiting for pending answers lets the screen fill in its loaded values before tests read
		// or change them.
		app.waitForAnswers();
		return options;
	}

	/** What the view of the screen shows. */
	private String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The user's property as the cloud holds it. */
	private String property(String name) throws Exception {
		// Searches the properties in order and returns the value of the first with that name, or
		// null if none has it.
		for (Object each : app.call("GET", "/userProperties", key).getJSONArray("properties")) {
			if (name.equals(((JSONObject) each).getString("name"))) {
				return ((JSONObject) each).getString("value");
			}
		}
		return null;
	}

	@Test
	public void theRateAndTheCurrencyAreSavedToTheCloud() throws Exception {
		register("S-1", 10033, "Den Temp", null);
		Activity options = options("Den Temp");
		EditText rate = options.findViewById(R.id.et_electric_rate);
		rate.setText("0.15");
		// The Done action commits the rate. The field is then reformatted, so "0.15" shows as
		// "$0.15 per kWh" while the cloud keeps "0.15".
		rate.onEditorAction(EditorInfo.IME_ACTION_DONE);
		app.waitFor(() -> rate.getText().toString().equals("$0.15 per kWh"));
		assertEquals("0.15", app.call("GET", "/billing", key).getString("billingRateValue"));

		// The currency list needs the countries loaded. Item 1 is the one saved here as CAD and
		// Canada.
		app.waitFor(() -> CountryManager.getInstance().getCountries().size() > 0);
		options.findViewById(R.id.layout_currency_unit).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Also waiting for the loading indicator to close ensures the properties were saved before
		// they are read.
		app.waitFor(() -> text(options, R.id.tv_unit).equals("Canada - $ (CAD)") && !LoadingIndicator.isShowing());
		assertEquals("CAD", property("ppc.api.user-currencyCode"));
		assertEquals("Canada", property("ppc.api.user-currencyCountry"));
	}

	@Test
	public void doneOnAnEmptyRateSendsTheRateTheCloudHolds() throws Exception {
		register("S-1", 10033, "Den Temp", null);
		Activity options = options("Den Temp");
		EditText rate = options.findViewById(R.id.et_electric_rate);
		rate.setText("0.2");
		rate.onEditorAction(EditorInfo.IME_ACTION_DONE);
		app.waitFor(() -> rate.getText().toString().equals("$0.20 per kWh"));
		options.finish();

		// A second options screen opened from the same page loads the rate the cloud holds.
		page.findViewById(R.id.btnoption).performClick();
		Activity second = app.follow(PPDeviceOptionActivity.class);
		app.waitForAnswers();
		EditText secondRate = second.findViewById(R.id.et_electric_rate);
		secondRate.setText("");
		secondRate.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// An empty rate does not clear it. After "0.2" was saved, Done on "" still shows "$0.20
		// per kWh" and the cloud keeps "0.2".
		app.waitFor(() -> secondRate.getText().toString().equals("$0.20 per kWh"));
		assertEquals("0.2", app.call("GET", "/billing", key).getString("billingRateValue"));
	}

	@Test
	public void degreesAndTimeFormatAreSavedAsTheUsersChoice() throws Exception {
		register("S-1", 10033, "Den Temp", null);
		register("S-2", 10017, "Basement Leak", null);
		report("S-1", "degC", "21");
		Activity options = options("Den Temp");
		// Each device type shows only one of the two unit rows: the temperature sensor hides time
		// format, and the leak sensor hides degrees.
		assertFalse(options.findViewById(R.id.layout_time_format).isShown());
		options.findViewById(R.id.layout_temp_degree).performClick();
		AlertDialog degrees = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 is Fahrenheit, which the cloud stores as "F".
		shadowOf(degrees).clickOnItem(0);
		degrees.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.waitFor(() -> text(options, R.id.tv_degree_value).equals("Fahrenheit"));
		assertEquals("F", property("ppc.api.user-temperature"));
		options.finish();
		page.finish();

		app.screen = main;
		pull();
		// Pulling the dashboard shows the reported 21 degC in the new unit: 21 × 9/5 + 32 =
		// 69.8°F.
		app.waitFor(() -> app.text().contains("69.8°F"));
		page = devicePage("Basement Leak");
		page.findViewById(R.id.btnoption).performClick();
		Activity leak = app.follow(PPDeviceOptionActivity.class);
		app.waitForAnswers();
		assertFalse(leak.findViewById(R.id.layout_temp_degree).isShown());
		leak.findViewById(R.id.layout_time_format).performClick();
		AlertDialog format = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 is 24-hour, which the cloud stores as "24".
		shadowOf(format).clickOnItem(1);
		format.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.waitFor(() -> text(leak, R.id.tv_format_value).equals("24-hour"));
		assertEquals("24", property("ppc.api.user-time"));
	}

	@Test
	public void theDetailsFaqAndRulesOfTheDevice() throws Exception {
		register("S-1", 10033, "Den Temp", null);
		report("S-1", "model", "TS-200");
		report("S-1", "firmware", "1.4.2");
		Activity options = options("Den Temp");
		assertEquals("S-1", text(options, R.id.tv_deviceid_value));
		assertEquals("TS-200", text(options, R.id.tv_model_value));
		assertEquals("1.4.2", text(options, R.id.tv_firmware_value));

		app.waitFor(() -> options.findViewById(R.id.layout_product_faq).isShown());
		options.findViewById(R.id.layout_product_faq).performClick();
		Activity faq = app.follow(PPSettingFaqActivity.class);
		String url = app.loadedUrl((WebView) faq.findViewById(R.id.webview));
		// The FAQ URL carries the device id and content=faq, and the page it serves names the
		// device and its product.
		assertTrue(url, url.contains("&deviceId=S-1&content=faq"));
		assertTrue(AppRun.browse(url, null)[1].contains("<h1>Den Temp</h1><h2>Where does my Temperature Sensor go?</h2>"));

		// The current screen is pointed back at the options so the next follow starts from there
		// and not from the FAQ.
		app.screen = options;
		options.findViewById(R.id.layout_rules_option).performClick();
		Intent rules = app.follow(PPRuleListActivity.class).getIntent();
		// The rules list receives the device id inside the RULE_BUNDLE extra.
		assertEquals("S-1", rules.getBundleExtra("RULE_BUNDLE").getString("RULE_SELECTED_ITEM_ID"));
	}

	@Test
	public void clearingTheCacheAndDeletingTheDeviceCloseItsPage() throws Exception {
		register("S-1", 10033, "Den Temp", null);
		Activity options = options("Den Temp");
		app.waitFor(() -> options.findViewById(R.id.layout_product_faq).isShown());
		options.findViewById(R.id.layout_clear_cache).performClick();
		// Tapping clear cache hides its own row.
		assertFalse(options.findViewById(R.id.layout_clear_cache).isShown());

		options.findViewById(R.id.btn_delete_device).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.waitFor(options::isFinishing);
		assertEquals(null, cloudDevice("S-1"));
		// The page opened the options for a result. Passing back the options' result code after
		// the delete makes the page finish too.
		Intent started = shadowOf(page).getNextStartedActivityForResult().intent;
		shadowOf(page).receiveResult(started, shadowOf(options).getResultCode(), null);
		assertTrue(page.isFinishing());
	}
}
