/*
 * Tests the settings page of the main screen. The cases cover the screen each row opens and the
 * free-user label, resetting the help overlays, a subscribed account's display, edits on the
 * account screen reaching the cloud, refusal of a wrong old password, and the stored notifications
 * list. The click helper empties Robolectric's queue of started activities before clicking, so the
 * next intent in the queue belongs to that click; open then starts it through the harness. Cloud
 * checks sign in afresh with the test's own key, and notifications are written straight into the
 * app's notification database.
 */
package com.ixrovik.presencepro.views.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.AppJobs;
import com.ixrovik.presencepro.AppRun;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.devices.SettingsFragment;
import com.ixrovik.presencepro.views.PPNewUserJoinOrganizationActivity;
import com.ixrovik.presencepro.views.geofencing.PPGeofencingActivity;
import com.ixrovik.presencepro.views.rules.PPRuleTimeZoneActivity;
import com.ixrovik.presencepro.views.notifications.PPNotificationConfirmListActivity;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.NetworkUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import cloud.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.ixrovik.presencepro.AppRun.answer;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends AppJobs {

	/** Opens settings through the drawer of the main screen. */
	private Fragment settings(Activity main) throws Exception {
		// The settings fragment is page 4 of the main screen's pager.
		return app.page(main, 4, SettingsFragment.class);
	}

	/** Clicks the settings row; returns the intent of the activity it starts, or null. */
	private Intent click(Fragment settings, int row) {
		// Each call pops one recorded intent, so the empty loop drains the queue and the intent
		// read after the click comes from this click alone.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			// the screens started before
		}
		settings.getView().findViewById(row).performClick();
		// Gives null when the row starts no activity directly, as the geofencing row does when it
		// first asks through a dialog.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Clicks the settings row and opens the screen it starts. */
	private Activity open(Fragment settings, int row) throws Exception {
		return app.open(click(settings, row));
	}

	/** Presses a button of the alert dialog on screen. */
	private Intent started() {
		// Pops the next recorded start without draining first; after a dialog answer, it yields
		// the activity that the answer launched.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void theRowsOpenTheirScreensAndTheFreeStateShows() throws Exception {
		Fragment settings = settings(app.startSignedIn("sam@example.com", "pw-sam-1"));
		// The account's paid state arrives asynchronously, so the label is waited for before any
		// row is opened.
		app.waitFor(() -> app.text().contains("Free user"));

		assertEquals(PPSettingAccountInfoActivity.class, open(settings, R.id.layout_setting_account).getClass());
		Activity terms = open(settings, R.id.layout_setting_termsuse);
		assertEquals(PPSettingTermsOfUseActivity.class, terms.getClass());
		// When the terms screen is opened from settings, its agree button is hidden.
		assertFalse(AppRun.visible(terms.findViewById(R.id.btnagree)));
		Activity privacy = open(settings, R.id.layout_setting_policy);
		assertEquals(PPSettingPrivacyPolicyActivity.class, privacy.getClass());
		String policy = shadowOf((android.webkit.WebView) privacy.findViewById(R.id.webview)).getLastLoadedUrl();
		assertTrue(AppRun.browse(policy, null)[1].contains("<h1>Privacy Policy</h1>"));
		assertEquals(PPSettingAboutActivity.class, open(settings, R.id.layout_setting_about).getClass());
		Activity notifications = open(settings, R.id.layout_settings_notifications);
		assertEquals(PPNotificationConfirmListActivity.class, notifications.getClass());
		// When the notification list is opened from settings, its finish button is gone.
		assertEquals(View.GONE, notifications.findViewById(R.id.btn_finish).getVisibility());
		Activity join = open(settings, R.id.layout_setting_join_organization);
		assertEquals(PPNewUserJoinOrganizationActivity.class, join.getClass());
		// The join screen is told by the Settings extra that it was opened from settings.
		assertTrue(join.getIntent().getBooleanExtra("Settings", false));

		LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// With GPS enabled, the geofencing row starts nothing directly; only the positive answer
		// to its dialog starts PPGeofencingActivity.
		assertEquals(null, click(settings, R.id.layout_setting_geofencing));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(PPGeofencingActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void resetHelpOverlaysShowsTheDashboardHelpAgain() throws Exception {
		Activity main = app.startSignedIn("kim@example.com", "pw-kim-1");
		Dialog help = ShadowDialog.getLatestDialog();
		// The dashboard help dialog shows right after sign-in and is dismissed here, so that its
		// return can be seen later.
		help.findViewById(R.id.btn_okay).performClick();
		Fragment settings = settings(main);
		settings.getView().findViewById(R.id.btn_reset).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		// The home is cleared with the help, so geofencing is not left on with nothing running.
		assertFalse(PPApp.preferences.isGeofencingOn(PPApp.preferences.getUserId())
				|| ((android.widget.ToggleButton) settings.getView().findViewById(R.id.tb_geofencing_toggle_on_off)).isChecked());
		((ListView) main.findViewById(R.id.list_slidermenu)).performItemClick(null, 0, 0);
		// Compares against the old instance, so only a newly shown help dialog counts after drawer
		// item 0 is picked.
		app.waitFor(() -> ShadowDialog.getLatestDialog() != help && ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btn_okay));
	}

	@Test
	public void aSubscribedUserIsNotShownAsFree() throws Exception {
		Activity main = app.startSignedIn("pat@example.com", "pw-pat-1");
		// The subscription is added in the cloud after sign-in but before settings opens, so the
		// settings load sees it.
		Services.subscribe(app.cloud, "pat@example.com", "Pro Video");
		Fragment settings = settings(main);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof ProgressDialog);
		app.waitFor(() -> !loading.isShowing());
		// The loading dialog can go before the paid services' answer (238) has come.
		app.waitForAnswers();
		assertFalse(app.text(), app.text().contains("Free user"));
		// A subscribed account shows the pro icon instead of the free label.
		assertEquals(View.VISIBLE, settings.getView().findViewById(R.id.iv_pro_user).getVisibility());
	}

	private Activity accountInfo(Activity main) throws Exception {
		Activity account = open(settings(main), R.id.layout_setting_account);
		// Waits until the time format is filled in, which shows that the account data has arrived.
		app.waitFor(() -> ((TextView) account.findViewById(R.id.tv_account_timeformat)).length() > 0);
		return account;
	}

	private static void type(Activity screen, int field, String text) {
		// Gives the field focus, as typing would, before setting its text.
		shadowOf(screen).setCurrentFocus(screen.findViewById(field));
		((EditText) screen.findViewById(field)).setText(text);
	}

	/** The cloud's record of the user, read with a sign-in of the test's own. */
	private JSONObject cloudUser(String email, String password) throws Exception {
		// Signs in with the email and password to get a fresh key, then reads /user with it. The
		// call therefore also proves that those credentials work.
		return app.call("GET", "/user", app.call("GET", "/login?username=" + email + "&password=" + password, null).getString("key"));
	}

	@Test
	public void accountChangesReachTheCloudAndShowAfterReopening() throws Exception {
		Activity main = app.startSignedIn("ann@example.com", "pw-ann-1");
		Activity account = accountInfo(main);
		// Keeps the current key so the test can check that the password change replaces it.
		String key = PPApp.session.getUserKey();
		type(account, R.id.et_account_email, "ann.lee@example.com");
		type(account, R.id.et_account_firstname, "Ann");
		type(account, R.id.et_account_lastname, "Lee");
		type(account, R.id.et_account_phonenumber, "555-0100");
		account.findViewById(R.id.btnsave).performClick();
		app.waitFor(() -> app.text().contains("Your account information has been updated."));
		answer(DialogInterface.BUTTON_POSITIVE);

		account.findViewById(R.id.layout_accountinfo_messaging).performClick();
		// The anonymous toggle lives inside the messaging dialog, and clicking it sets the row's
		// status to Anonymous.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tb_anonymous_setting).performClick();
		app.waitFor(() -> "Anonymous".equals(((TextView) account.findViewById(R.id.tv_messaging_status)).getText().toString()));

		account.findViewById(R.id.layout_accountinfo_timeformat).performClick();
		AlertDialog format = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the time format list is the 24-hour choice.
		format.getListView().performItemClick(null, 1, 1);
		answer(DialogInterface.BUTTON_POSITIVE);
		app.waitFor(() -> "24-hour".equals(((TextView) account.findViewById(R.id.tv_account_timeformat)).getText().toString()));

		account.findViewById(R.id.layout_accountinfo_timezone).performClick();
		Activity zones = app.follow(PPRuleTimeZoneActivity.class);
		((EditText) zones.findViewById(R.id.TextView1)).setText("Europe/Berlin");
		((ListView) zones.findViewById(R.id.lv_timezones)).performItemClick(null, 0, 0);
		zones.findViewById(R.id.btn_rule_right).performClick();
		// Robolectric does not return results between activities by itself, so the zone screen's
		// result code and intent are handed to the account screen.
		shadowOf(account).receiveResult(new Intent(account, PPRuleTimeZoneActivity.class), shadowOf(zones).getResultCode(), shadowOf(zones).getResultIntent());
		app.waitFor(() -> "Europe/Berlin".equals(((TextView) account.findViewById(R.id.tv_account_timezone)).getText().toString()));

		// The password fields open only from the Change password row, with the cursor in the first.
		assertFalse(AppRun.visible(account.findViewById(R.id.et_old_pw)));
		account.findViewById(R.id.layout_accountinfo_pw).performClick();
		// Opening the password fields also hides the Change password row, so it cannot be clicked
		// twice.
		assertTrue(AppRun.visible(account.findViewById(R.id.et_old_pw)) && account.findViewById(R.id.et_old_pw).hasFocus());
		assertFalse(AppRun.visible(account.findViewById(R.id.layout_accountinfo_pw)));
		type(account, R.id.et_old_pw, "pw-ann-1");
		type(account, R.id.et_new_pw, "pw-ann-22");
		type(account, R.id.et_again_pw, "pw-ann-22");
		account.findViewById(R.id.btnsave).performClick();
		// Waits until the session holds the new password and a key that differs from the one saved
		// before.
		app.waitFor(() -> "pw-ann-22".equals(PPApp.session.getPassword()) && !PPApp.session.getUserKey().equals(key));
		account.finish();

		// Signing in with the new email and password shows that both changes reached the cloud.
		JSONObject user = cloudUser("ann.lee@example.com", "pw-ann-22");
		// Joins first name, last name, phone and the anonymous flag, so the expected result is
		// "Ann Lee 555-0100 true".
		assertEquals("Ann Lee 555-0100 true", user.getJSONObject("user").getString("firstName") + " " + user.getJSONObject("user").getString("lastName")
				+ " " + user.getJSONObject("user").getString("phone") + " " + user.getJSONObject("user").getBoolean("anonymous"));
		assertEquals("Europe/Berlin", user.getJSONArray("locations").getJSONObject(0).getJSONObject("timezone").getString("id"));

		// The answers the first account screen asked for go to the next one under the same tag.
		app.waitForAnswers();
		accountInfo(main);
		// The reopened screen lists email, first name, last name and phone in that order, then
		// messaging, time format and zone.
		assertTrue(app.text(), app.text().startsWith("ann.lee@example.com | Ann | Lee | 555-0100 |"));
		assertTrue(app.text(), app.text().contains("Anonymous | 24-hour | Europe/Berlin"));
	}

	@Test
	public void aWrongOldPasswordIsRefused() throws Exception {
		Activity account = accountInfo(app.startSignedIn("bo@example.com", "pw-bo-111"));
		account.findViewById(R.id.layout_accountinfo_pw).performClick();
		type(account, R.id.et_old_pw, "not-my-password");
		type(account, R.id.et_new_pw, "pw-bo-222");
		type(account, R.id.et_again_pw, "pw-bo-222");
		account.findViewById(R.id.btnsave).performClick();
		app.waitFor(() -> app.text().contains("Your current password is incorrect."));
		// The old password must still sign in, which shows that the refused change never reached
		// the cloud.
		cloudUser("bo@example.com", "pw-bo-111");
	}

	private static void store(String message, String time) {
		ContentValues row = new ContentValues();
		row.put("message", message);
		// The date column takes the first 10 characters, so "2024-05-01 13:05:09" gives
		// "2024-05-01".
		row.put("date", time.substring(0, 10));
		row.put("time", time);
		// The rows go straight into the notification table, without passing through the message
		// service.
		NetworkUtils.getNotificationStore(RuntimeEnvironment.getApplication()).getDatabase().insert("notification", null, row);
	}

	private static int stored() {
		return (int) DatabaseUtils.queryNumEntries(NetworkUtils.getNotificationStore(RuntimeEnvironment.getApplication()).getDatabase(), "notification");
	}

	@Test
	public void theStoredNotificationsAreListedOpenedAndCleared() throws Exception {
		Activity main = app.startSignedIn("ida@example.com", "pw-ida-1");
		store("Door opened", "2024-05-01 13:05:09");
		store("Window opened", "2024-05-02 08:00:00");
		store("Water found", "2024-05-03 21:30:00");
		Activity list = open(settings(main), R.id.layout_settings_notifications);
		// The list is newest first, and the stored 24-hour times show as 12-hour: 21:30:00 becomes
		// 9:30:00 PM, 08:00:00 becomes 8:00:00 AM and 13:05:09 becomes 1:05:09 PM.
		assertEquals("Clear | Back | Water found | 2024-05-03 9:30:00 PM | Window opened | 2024-05-02 8:00:00 AM | Door opened | 2024-05-01 1:05:09 PM", app.text());
		((ListView) list.findViewById(R.id.list_notification)).performItemClick(null, 1, 1);
		assertTrue(app.text(), app.text().endsWith("Notification Alert | Window opened | OK"));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Clear | Back | Water found | 2024-05-03 9:30:00 PM | Door opened | 2024-05-01 1:05:09 PM", app.text());
		// Opening an entry and pressing OK removes it from the list and from the table, taking the
		// count from 3 to 2.
		assertEquals(2, stored());
		list.findViewById(R.id.btn_clear).performClick();
		// The clear takes effect only after the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Clear | Back", app.text());
		assertEquals(0, stored());
	}
}
