/*
 * Tests push messaging end to end: the push token is registered with the cloud after sign-in and
 * registered again after a refresh, and it is deleted at sign-out. Incoming messages open an alert
 * screen, show as a toast while that screen is up, and appear in the notifications list. Other
 * tests cover signing out of one device or all devices, and replaying a stored message after boot.
 * Robolectric only records the services the app starts, so runRegistration and the listener calls
 * drive the registration and message services by hand. Cloud state is read back through
 * Settings.pushTokens and app.call.
 */
package com.ixrovik.presencepro.views.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.ixrovik.presencepro.AppJobs;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.devices.SettingsFragment;
import com.ixrovik.presencepro.gcm.PPGcmListenerService;
import com.ixrovik.presencepro.gcm.PPInstanceIDListenerService;
import com.ixrovik.presencepro.gcm.PPRegistrationIntentService;
import com.ixrovik.presencepro.views.PPRegisterOrSigninActivity;
import com.ixrovik.presencepro.views.notifications.PPGCMAlertActivity;
import com.ixrovik.presencepro.views.notifications.PPNotificationConfirmListActivity;
import com.ixrovik.protectedpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import cloud.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest extends AppJobs {

	/** Runs the registration service that the app started, as the system would. */
	private void runRegistration() {
		// Robolectric queues every startService intent; each call pops the next one, so the loop
		// discards the other services started before the registration one.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (intent != null && !PPRegistrationIntentService.class.getName().equals(intent.getComponent().getClassName())) {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		}
		// Fails with a message if the queue ran out before a registration intent was found.
		assertNotNull("no registration started", intent);
		// Runs the service with the app's own intent on the test thread, through handleIntent
		// rather than a background worker.
		Robolectric.buildIntentService(PPRegistrationIntentService.class, intent).create().handleIntent();
	}

	/** Signs out in settings, on this device (0) or on all devices (1), back to the sign-in choice. */
	private void signOut(Activity main, int choice) throws Exception {
		app.page(main, 4, SettingsFragment.class).getView().findViewById(R.id.layout_setting_signout).performClick();
		// In the sign-out dialog's list, item 0 picks this device and item 1 picks all devices;
		// the positive button then confirms.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, choice, choice);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.follow(PPRegisterOrSigninActivity.class);
		org.junit.Assert.assertFalse(PPApp.session.isLoggedIn());
	}

	@Test
	public void theTokenIsRegisteredAtTheStartAndDeletedAtSignOut() throws Exception {
		Activity main = app.startSignedIn("eve@example.com", "pw-eve-1");
		runRegistration();
		String token = PPApp.session.getPushToken();
		// The upload happens off the test thread, hence waitFor; the cloud must hold exactly the
		// session's token and no other.
		app.waitFor(() -> Settings.pushTokens(app.cloud, "eve@example.com").equals(Collections.singletonList(token)));

		signOut(main, 0);
		// This check runs without waiting, so the token must already be deleted by the time
		// signOut has reached the sign-in screen.
		assertTrue(Settings.pushTokens(app.cloud, "eve@example.com").isEmpty());
	}

	@Test
	public void aRefreshedTokenIsRegisteredAgain() throws Exception {
		app.startSignedIn("max@example.com", "pw-max-1");
		runRegistration();
		String first = PPApp.session.getPushToken();
		app.waitFor(() -> Settings.pushTokens(app.cloud, "max@example.com").contains(first));

		// Play services gives this install a new token
		RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gms.iid", 0).edit().clear().commit();
		// The refresh callback is expected to start the registration service again, which
		// runRegistration then finds and runs.
		Robolectric.buildService(PPInstanceIDListenerService.class).create().get().onTokenRefresh();
		runRegistration();
		// Uses contains rather than equality, so the old token may still be listed; the session
		// token must differ from the first one.
		app.waitFor(() -> !PPApp.session.getPushToken().equals(first)
				&& Settings.pushTokens(app.cloud, "max@example.com").contains(PPApp.session.getPushToken()));
	}

	@Test
	public void aMessageOpensTheAlertOrShowsWhileOneIsOpen() throws Exception {
		app.startSignedIn("liz@example.com", "pw-liz-1");
		// The listener is created as a service but called directly with a bundle whose displayText
		// is the message shown.
		PPGcmListenerService listener = Robolectric.buildService(PPGcmListenerService.class).create().get();
		Bundle message = new Bundle();
		message.putString("displayText", "Front door opened");
		listener.onMessageReceived("sender", message);
		// With no alert open, the first message starts the alert screen.
		app.follow(PPGCMAlertActivity.class);
		assertTrue(app.text(), app.text().contains("Front door opened"));

		message.putString("displayText", "Back door opened");
		listener.onMessageReceived("sender", message);
		// A second message while the alert screen is up shows as a toast instead of a new screen.
		assertEquals("Back door opened", ShadowToast.getTextOfLatestToast());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dismissal runs as posted main-looper work, so the looper is idled before checking
		// that the alert screen is finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.screen.isFinishing());
	}

	@Test
	public void aReceivedMessageIsListedInTheNotifications() throws Exception {
		Activity main = app.startSignedIn("ted@example.com", "pw-ted-1");
		Bundle message = new Bundle();
		message.putString("displayText", "Garage opened");
		Robolectric.buildService(PPGcmListenerService.class).create().get().onMessageReceived("sender", message);
		app.page(main, 4, SettingsFragment.class).getView().findViewById(R.id.layout_settings_notifications).performClick();
		app.follow(PPNotificationConfirmListActivity.class);
		// The list reads Clear, Back, the message, then a yyyy-MM-dd date with a 12-hour time, for
		// example "2024-05-01 1:05:09 PM".
		assertTrue(app.text(), app.text().matches("Clear \\| Back \\| Garage opened \\| \\d{4}-\\d\\d-\\d\\d \\d+:\\d\\d:\\d\\d [AP]M"));
	}

	@Test
	public void signingOutOfAllDevicesEndsEveryKeyOfTheAccount() throws Exception {
		Activity main = app.startSignedIn("roy@example.com", "pw-roy-1");
		// A second sign-in by the test gets its own key, which stands for the account on another
		// phone.
		String otherPhone = app.call("GET", "/login?username=roy@example.com&password=pw-roy-1", null).getString("key");
		runRegistration();
		app.waitFor(() -> !Settings.pushTokens(app.cloud, "roy@example.com").isEmpty());

		signOut(main, 1);
		// After the all-devices sign-out, that other key is refused with resultCode 2, unlike the
		// 0 seen for a key still in use.
		assertEquals(2, app.call("GET", "/user", otherPhone).getIntValue("resultCode"));
	}

	@Test
	public void anAllDevicesChoiceThatWasCancelledDoesNotCarryIntoTheNextSignOut() throws Exception {
		Activity main = app.startSignedIn("kim@example.com", "pw-kim-1");
		String otherPhone = app.call("GET", "/login?username=kim@example.com&password=pw-kim-1", null).getString("key");
		runRegistration();
		app.waitFor(() -> !Settings.pushTokens(app.cloud, "kim@example.com").isEmpty());
		View signOutRow = app.page(main, 4, SettingsFragment.class).getView().findViewById(R.id.layout_setting_signout);
		signOutRow.performClick();
		// Picks all devices and then cancels, so nothing is signed out.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// The dialog opens again with "this device" checked, and the user agrees to it.
		signOutRow.performClick();
		// Confirms the reopened dialog without picking anything, so the cancelled all-devices
		// choice must have been reset to this device.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.follow(PPRegisterOrSigninActivity.class);
		// The other phone's key still answers with resultCode 0, showing that only this device was
		// signed out.
		assertEquals(0, app.call("GET", "/user", otherPhone).getIntValue("resultCode"));
	}

	@Test
	public void afterBootTheStoredMessagesShowAgain() throws Exception {
		// The message is saved in the session under NotificationMsg1 before the boot broadcast is
		// sent.
		PPApp.session.saveString("NotificationMsg1", "Window opened");
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The receiver runs only when the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		// Two toasts are shown, and the last one is the stored text.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("Window opened", ShadowToast.getTextOfLatestToast());
	}
}
