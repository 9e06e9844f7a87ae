package com.ixrovik.presencepro.views;

import android.app.Activity;
import android.widget.EditText;

import com.ixrovik.presencepro.AppRun;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.protectedpro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ixrovik.presencepro.views.settings.PPSettingTermsOfUseActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	private AppRun app;

	@Before
	public void setUp() throws Exception {
		app = new AppRun();
	}

	@After
	public void tearDown() throws Exception {
		app.close();
	}

	private Activity signInScreen() throws Exception {
		app.launch();
		app.follow(PPRegisterOrSigninActivity.class).findViewById(R.id.rl_sign_in).performClick();
		return app.follow(PPSignInActivity.class);
	}

	private void type(Activity screen, String email, String password) {
		((EditText) screen.findViewById(R.id.et_sign_email)).setText(email);
		((EditText) screen.findViewById(R.id.et_sign_pw)).setText(password);
		screen.findViewById(R.id.btnsignin).performClick();
	}

	@Test
	public void aStoredAccountSignsInAgainAtTheStart() throws Exception {
		app.startSignedIn("bea@example.com", "pw-bea-1");
	}

	@Test
	public void signInWithTheRightPasswordReachesTheMainScreen() throws Exception {
		app.registerSigned("ann@example.com", "pw-ann-1");
		type(signInScreen(), "ann@example.com", "pw-ann-1");
		app.follow(PresenceActivity.class);
	}

	@Test
	public void aWrongPasswordShowsTheSignInErrorAndAnEmptyFieldIsRefused() throws Exception {
		app.registerSigned("cal@example.com", "pw-cal-1");
		Activity screen = signInScreen();
		type(screen, "cal@example.com", "wrong");
		app.waitFor(() -> app.text().contains(screen.getString(R.string.sign_in_fail)));

		type(screen, "", "pw-cal-1");
		assertTrue(app.text().contains(screen.getString(R.string.sign_in_empty_email)));
		type(screen, "cal@example.com", "");
		assertTrue(app.text().contains(screen.getString(R.string.sign_in_empty_pw)));
	}

	@Test
	public void anAccountThatHasNotSignedTheTermsGetsTheTermsScreen() throws Exception {
		app.register("dan@example.com", "pw-dan-1");
		type(signInScreen(), "dan@example.com", "pw-dan-1");
		app.follow(PPSettingTermsOfUseActivity.class);
	}
}
