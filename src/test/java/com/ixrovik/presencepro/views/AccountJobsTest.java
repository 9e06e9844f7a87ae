/*
 * Runs the account screens from a fresh launch: sign-in, registration, the terms and new-user
 * steps, password reset, server choice and the start-up notice. signInScreen walks from the
 * welcome screen to sign-in, type fills and submits it, and app.follow moves on to each screen the
 * app opens next. Accounts are put on app.cloud before launch: register leaves the terms unsigned,
 * and registerSigned skips them. System properties and any second StandInCloud are undone in
 * finally.
 */
package com.ixrovik.presencepro.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.ixrovik.presencepro.AppJobs;
import com.ixrovik.presencepro.AppRun;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.protectedpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.ixrovik.presencepro.views.settings.PPSettingTermsOfUseActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppJobs {

	/**
	 * Returns the sign-in activity itself, so a test can type into it more than once.
	 */
	private Activity signInScreen() throws Exception {
		app.launch();
		app.follow(PPRegisterOrSigninActivity.class).findViewById(R.id.rl_sign_in).performClick();
		return app.follow(PPSignInActivity.class);
	}

	private void type(Activity screen, String email, String password) {
		((EditText) screen.findViewById(R.id.et_sign_email)).setText(email);
		((EditText) screen.findViewById(R.id.et_sign_pw)).setText(password);
		// The click submits at once; callers that expect a server answer wait for its text, while
		// the empty-field checks read the text straight away.
		screen.findViewById(R.id.btnsignin).performClick();
	}

	@Test
	public void aStoredAccountSignsInAgainAtTheStart() throws Exception {
		// startSignedIn itself has to bring the stored account back to the main screen on start.
		app.startSignedIn("bea@example.com", "pw-bea-1");
	}

	@Test
	public void signInWithTheRightPasswordReachesTheMainScreen() throws Exception {
		// registerSigned leaves no terms to agree to, so sign-in goes straight to the main screen.
		app.registerSigned("ann@example.com", "pw-ann-1");
		type(signInScreen(), "ann@example.com", "pw-ann-1");
		app.follow(PresenceActivity.class);
	}

	@Test
	public void aSpecialAccountNameSendsItsSignInOverHttpsToItsOwnServer() throws Exception {
		// The code names that server by its address; the run points the address (over https only)
		// at the stand-in, which holds no such account and answers so.
		System.setProperty("host.203.0.113.10", app.cloud.url());
		try {
			type(signInScreen(), "chinademo", "pw-demo-1");
			app.waitFor(() -> app.text().contains("The email address or password is incorrect."));
			// After the attempt, the app's server URL is the https address of that account's own
			// server.
			assertEquals("https://203.0.113.10", com.ixrovik.presencepro.PPApp.getServerUrl());
		} finally {
			// Clearing the property keeps the mapping out of later tests.
			System.clearProperty("host.203.0.113.10");
		}
	}

	@Test
	public void aWrongPasswordShowsTheSignInErrorAndAnEmptyFieldIsRefused() throws Exception {
		app.registerSigned("cal@example.com", "pw-cal-1");
		Activity screen = signInScreen();
		type(screen, "cal@example.com", "wrong");
		// The wrong password gets the server's refusal; the empty fields that follow are refused
		// by the screen, which is why their messages are checked without a wait.
		app.waitFor(() -> app.text().contains(screen.getString(R.string.sign_in_fail)));

		type(screen, "", "pw-cal-1");
		assertTrue(app.text().contains(screen.getString(R.string.sign_in_empty_email)));
		type(screen, "cal@example.com", "");
		assertTrue(app.text().contains(screen.getString(R.string.sign_in_empty_pw)));
	}

	@Test
	public void anAccountThatHasNotSignedTheTermsAgreesToThemOnSignIn() throws Exception {
		// register creates the account with no signed terms, so sign-in stops at the terms page
		// first.
		app.register("dan@example.com", "pw-dan-1");
		type(signInScreen(), "dan@example.com", "pw-dan-1");
		Activity terms = app.follow(PPSettingTermsOfUseActivity.class);
		// The terms page's URL is fetched directly, and element 1 of browse's answer is the body.
		String url = org.robolectric.Shadows.shadowOf((android.webkit.WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl();
		assertTrue(AppRun.browse(url, null)[1].contains("<h1>Terms of Use</h1>"));
		terms.findViewById(R.id.btnagree).performClick();
		app.follow(PPNewUserContactInformationActivity.class);
		// Agreeing stores signature "1" on the account and moves on to the contact step.
		assertEquals("[\"1\"]", app.cloud.account("dan@example.com").getJSONArray("signatures").toJSONString());
	}

	@Test
	public void registrationRefusesATakenOrABadEmail() throws Exception {
		app.register("fay@example.com", "pw-fay-12");
		app.launch();
		app.follow(PPRegisterOrSigninActivity.class).findViewById(R.id.btn_new_user).performClick();
		Activity register = app.follow(PPRegisterActivity.class);
		assertFalse(AppRun.visible(register.findViewById(R.id.btndeveloper)));
		// Each pair is an email and the exact refusal expected: the first is taken by the account
		// made above, the second has no @.
		String[][] refusals = {{"fay@example.com", "An account already exists for fay@example.com"},
				{"fay.example.com", "Not a valid email address: fay.example.com"}};
		for (String[] refusal : refusals) {
			((EditText) register.findViewById(R.id.et_register_email)).setText(refusal[0]);
			((EditText) register.findViewById(R.id.et_register_pw)).setText("pw-fay-34");
			// The button is tapped only after the filled fields have enabled it.
			app.waitFor(() -> register.findViewById(R.id.btnregister).isEnabled());
			// The tap sends the operation token that the screen asked for (again after a refusal).
			app.waitForAnswers();
			register.findViewById(R.id.btnregister).performClick();
			app.waitFor(() -> app.text().contains(refusal[1]));
		}
		// The refused registration leaves the existing account's password unchanged.
		assertEquals("pw-fay-12", app.cloud.account("fay@example.com").getString("password"));
	}

	@Test
	public void forgotPasswordSendsTheResetForThatEmailAndRefusesAnEmptyOne() throws Exception {
		app.register("gus@example.com", "pw-gus-1");
		Activity signIn = signInScreen();
		// A normal user sees one Back button; the developer one is for developer mode only.
		assertFalse(AppRun.visible(signIn.findViewById(R.id.btndeveloper)));
		signIn.findViewById(R.id.btnforgotpw).performClick();
		Activity forgot = app.follow(PPForgotPWActivity.class);
		assertFalse(AppRun.visible(forgot.findViewById(R.id.btndeveloper)));
		// An empty email is refused with the same message the sign-in screen uses.
		forgot.findViewById(R.id.btnrequest).performClick();
		assertTrue(app.text().contains(forgot.getString(R.string.sign_in_empty_email)));
		((EditText) forgot.findViewById(R.id.et_email)).setText("gus@example.com");
		forgot.findViewById(R.id.btnrequest).performClick();
		app.waitFor(() -> app.text().contains(forgot.getString(R.string.email_message)));
		// The cloud records the reset request on that account.
		assertTrue(app.cloud.account("gus@example.com").getBooleanValue("passwordResetRequested"));
	}

	@Test
	public void aBadKeyAnswerSignsOutAndRestartsAtRegisterOrSignIn() throws Exception {
		Activity main = app.startSignedIn("hal@example.com", "pw-hal-1");
		// Logging the key out on the cloud makes the app's next request answer with a bad key.
		app.call("GET", "/logout", com.ixrovik.presencepro.PPApp.session.getUserKey());
		android.widget.ListView drawer = main.findViewById(R.id.list_slidermenu);
		// Opening the devices page sends that request; the app then signs out and restarts through
		// the intro to register-or-sign-in.
		drawer.performItemClick(drawer.getChildAt(1), 1, 1);
		app.follow(PPIntroActivity.class);
		app.follow(PPRegisterOrSigninActivity.class);
		org.junit.Assert.assertFalse(com.ixrovik.presencepro.PPApp.session.isLoggedIn());
	}

	@Test
	public void aNewUserRegistersAndGoesThroughTheNewUserSteps() throws Exception {
		app.launch();
		app.follow(PPRegisterOrSigninActivity.class).findViewById(R.id.btn_new_user).performClick();
		Activity register = app.follow(PPRegisterActivity.class);
		((EditText) register.findViewById(R.id.et_register_email)).setText("eve@example.com");
		((EditText) register.findViewById(R.id.et_register_pw)).setText("pw-eve-12");
		// The screen asks for its operation token as it opens; the user taps once it has come.
		app.waitFor(() -> app.cloud.served("GET /operationToken") > 0);
		app.waitForAnswers();
		register.findViewById(R.id.btnregister).performClick();
		app.follow(PresenceActivity.class);
		Activity contact = app.follow(PPNewUserContactInformationActivity.class);
		((EditText) contact.findViewById(R.id.et_first_name)).setText("Eve");
		((EditText) contact.findViewById(R.id.et_last_name)).setText("Stone");
		((EditText) contact.findViewById(R.id.et_phone_number)).setText("5551234567");
		// The count of profile reads is taken before Continue, so the later wait sees the location
		// screen's own read.
		int asked = app.cloud.served("GET /userInformation");
		contact.findViewById(R.id.btn_continue).performClick();

		Activity location = app.follow(PPNewUserLocationInformationActivity.class);
		// The screen fills its fields from the cloud's answer, as the user waits for it.
		app.waitFor(() -> app.cloud.served("GET /userInformation") > asked);
		app.waitForAnswers();
		((EditText) location.findViewById(R.id.et_street_address)).setText("1 Main St");
		((EditText) location.findViewById(R.id.et_city)).setText("Austin");
		((EditText) location.findViewById(R.id.et_zip)).setText("78701");
		// The state is picked on its own screen; the wait lets its adapter fill before the loop
		// searches it by name.
		location.findViewById(R.id.layout_input_state).performClick();
		Activity state = app.follow(com.ixrovik.presencepro.views.security.PPStateSelectActivity.class);
		android.widget.Spinner states = state.findViewById(R.id.sp_select_state);
		app.waitFor(() -> states.getAdapter() != null && states.getAdapter().getCount() > 0);
		for (int i = 0; i < states.getAdapter().getCount(); i++) {
			if ("Texas".equals(states.getAdapter().getItem(i))) {
				states.setSelection(i);
			}
		}
		// The pick reaches the screen's listener at the next frame, as on a phone.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		state.findViewById(R.id.btn_save).performClick();
		// returnResult hands the state screen's result back, so the location screen has the state
		// when Continue is tapped.
		app.returnResult(location, state);
		location.findViewById(R.id.btn_continue).performClick();

		// The organization exists on the cloud before the join screen scans its code.
		app.cloud.addOrganization("acme.example", "Acme");
		Activity join = app.follow(PPNewUserJoinOrganizationActivity.class);
		join.findViewById(R.id.rl_scan).performClick();
		Activity scan = app.follow(com.ixrovik.presencepro.views.devices.PPCameraScanActivity.class);
		// The scanned text names the organization's domain and the group to join.
		app.scan(scan, "orgDomainName=acme.example&groupDomainName=Team");
		app.returnResult(join, scan);
		// The join is confirmed by a message naming the organization, and its OK leads on to
		// adding devices.
		app.waitFor(() -> app.text().contains(join.getString(R.string.part_of_organization, "acme.example")));
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
				.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		app.follow(com.ixrovik.presencepro.views.devices.PPAddDeviceActivity.class);

		// A fresh API sign-in reads back what the steps saved: name, phone, zip, a US/Central
		// timezone for this address and the single group.
		com.alibaba.fastjson.JSONObject user = app.call("GET", "/user", app.call("GET",
				"/login?username=eve@example.com&password=pw-eve-12", null).getString("key"));
		assertEquals("Eve", user.getJSONObject("user").getString("firstName"));
		assertEquals("5551234567", user.getJSONObject("user").getString("phone"));
		com.alibaba.fastjson.JSONObject home = user.getJSONArray("locations").getJSONObject(0);
		assertEquals("78701", home.getString("zip"));
		assertEquals("US/Central", home.getJSONObject("timezone").getString("id"));
		assertEquals(java.util.Collections.singletonList("Team"), cloud.Organizations.groupsOf(app.cloud, "eve@example.com"));
	}

	@Test
	public void theHiddenGestureOpensTheServerScreenAndASavedServerGetsTheLaterRequests() throws Exception {
		// A second StandInCloud gives a server other than app.cloud; finally stops it.
		cloud.StandInCloud other = cloud.StandInCloud.start(0);
		try {
			// A new install: no server saved, so the app starts on the production server, whose
			// server icon stays hidden until the five taps (read by the screen's own touch handler).
			com.ixrovik.presencepro.PPApp.session.setSavedServerUrl(null);
			app.launch();
			Activity welcome = app.follow(PPRegisterOrSigninActivity.class);
			// The icon is invisible before each of the five taps and shows after the fifth; each
			// tap is a down and an up sent to the activity's own onTouchEvent.
			for (int tap = 0; tap < 5; tap++) {
				assertEquals(android.view.View.INVISIBLE, welcome.findViewById(R.id.rl_url_setting).getVisibility());
				welcome.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
				welcome.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
			}
			assertEquals(android.view.View.VISIBLE, welcome.findViewById(R.id.rl_url_setting).getVisibility());
			welcome.findViewById(R.id.rl_url_setting).performClick();
			Activity servers = app.follow(PPDynamicUrlSettingActivity.class);
			android.widget.ListView list = servers.findViewById(R.id.lv_servers);
			// The server list loads with one entry before any URL is typed.
			app.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

			((EditText) servers.findViewById(R.id.et_url)).setText(other.url());
			servers.findViewById(R.id.btn_save).performClick();
			app.waitFor(servers::isFinishing);
			// The saved server becomes the app's server URL once the result reaches the welcome
			// screen.
			app.returnResult(welcome, servers);
			assertEquals(other.url(), com.ixrovik.presencepro.PPApp.getServerUrl());

			app.registerSigned("ivy@example.com", "pw-ivy-1");
			welcome.findViewById(R.id.rl_sign_in).performClick();
			type(app.follow(PPSignInActivity.class), "ivy@example.com", "pw-ivy-1");
			app.follow(PresenceActivity.class);
			// The account is missing from app.cloud, so registration and sign-in went to the saved
			// server.
			org.junit.Assert.assertNull(app.cloud.account("ivy@example.com"));
		} finally {
			other.stop();
		}
	}

	@Test
	public void aServerChosenFromTheListIsReachedOnThisMachine() throws Exception {
		app.registerSigned("joy@example.com", "pw-joy-1");
		app.launch();
		Activity welcome = app.follow(PPRegisterOrSigninActivity.class);
		welcome.findViewById(R.id.rl_url_setting).performClick();
		Activity servers = app.follow(PPDynamicUrlSettingActivity.class);
		android.widget.ListView list = servers.findViewById(R.id.lv_servers);
		// The fetched list holds one server, shown by its host name; choosing it sets the app's
		// URL to https on that host, where sign-in then works.
		app.waitFor(() -> list.getChildCount() == 1);
		android.widget.TextView row = list.getChildAt(0).findViewById(R.id.tv_server);
		assertEquals(cloud.StandInCloud.HOST, row.getText().toString());
		((android.view.View) row.getParent()).performClick();
		app.waitFor(servers::isFinishing);
		app.returnResult(welcome, servers);
		assertEquals("https://" + cloud.StandInCloud.HOST, com.ixrovik.presencepro.PPApp.getServerUrl());
		welcome.findViewById(R.id.rl_sign_in).performClick();
		type(app.follow(PPSignInActivity.class), "joy@example.com", "pw-joy-1");
		app.follow(PresenceActivity.class);
	}

	@Test
	public void aServerIsSavedThoughTheListWasNotFetchedAndOneThatDoesNotAnswerShowsTheError() throws Exception {
		cloud.StandInCloud other = cloud.StandInCloud.start(0);
		try {
			// Without this host mapping the server list fetch gets no answer, so the screen opens
			// on the no-response error.
			System.clearProperty("host.config.vendor.example");
			app.launch();
			Activity welcome = app.follow(PPRegisterOrSigninActivity.class);
			welcome.findViewById(R.id.rl_url_setting).performClick();
			Activity servers = app.follow(PPDynamicUrlSettingActivity.class);
			app.waitFor(() -> app.text().contains("The server did not respond."));
			AlertDialog listError = ShadowAlertDialog.getLatestAlertDialog();
			listError.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

			// A server root without the API path answers 404.
			((EditText) servers.findViewById(R.id.et_url)).setText(other.url().replace("/espapi", ""));
			servers.findViewById(R.id.btn_save).performClick();
			// The wait needs a dialog other than the first error, so it ends only on the new
			// failure, with the screen still open.
			app.waitFor(() -> !com.ixrovik.presencepro.LoadingIndicator.isShowing()
					&& ShadowAlertDialog.getLatestAlertDialog() != listError && ShadowAlertDialog.getLatestAlertDialog().isShowing());
			assertTrue(app.text().contains("The server did not respond."));
			assertFalse(servers.isFinishing());
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

			((EditText) servers.findViewById(R.id.et_url)).setText(other.url());
			// With the API path included, the save succeeds even though the list was never
			// fetched.
			servers.findViewById(R.id.btn_save).performClick();
			app.waitFor(servers::isFinishing);
			assertEquals(other.url(), com.ixrovik.presencepro.PPApp.getServerUrl());
		} finally {
			other.stop();
		}
	}

	@Test
	public void anEmergencyNoticeStopsTheStartOnADialogUntilOk() throws Exception {
		// The notice is set before launch, so the intro screen shows it in a plain dialog with the
		// web view hidden.
		app.cloud.notice = "Service maintenance tonight";
		Activity intro = app.launch();
		app.waitFor(() -> app.text().contains("Service maintenance tonight"));
		assertFalse(AppRun.visible(intro.findViewById(R.id.wv_emergency)));
		// No next screen starts while the dialog is up; its OK lets the start go on.
		org.junit.Assert.assertNull(org.robolectric.Shadows.shadowOf(intro.getApplication()).getNextStartedActivity());
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
				.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		app.follow(PPRegisterOrSigninActivity.class);
	}

	@Test
	public void anHtmlEmergencyNoticeStopsTheStartOnThePage() throws Exception {
		// A line with markup is dropped; a notice that names text/html is shown as a page.
		app.cloud.notice = "text/html: Service maintenance tonight";
		Activity intro = app.launch();
		// The marked notice is shown in the web view instead, and once all answers are in, no next
		// screen has started.
		app.waitFor(() -> AppRun.visible(intro.findViewById(R.id.wv_emergency)));
		app.waitForAnswers();
		org.junit.Assert.assertNull(org.robolectric.Shadows.shadowOf(intro.getApplication()).getNextStartedActivity());
	}
}
