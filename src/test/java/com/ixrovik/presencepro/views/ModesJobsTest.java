/*
 * Robolectric tests that drive the mode screen as a signed-in user would. Each goes from the
 * dashboard's remote-mode row to the modes screen and taps a mode row. It then checks the mode the
 * cloud holds for the user's first location and the title the dashboard shows after returning. The
 * modes() helper must start from a dashboard whose mode title has finished loading, and it returns
 * the modes screen for later steps to drive. One test stops the cloud before the tap, to check the
 * error dialog and that the session's current mode stays HOME.
 */
package com.ixrovik.presencepro.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.AppJobs;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.manager.UserSessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import cloud.Services;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ModesJobsTest extends AppJobs {

	/**
	 * Reads the mode title view by id, so it works on both the dashboard and the modes screen,
	 * which each have a view with that id.
	 */
	private String modeTitle(Activity screen) {
		return ((TextView) screen.findViewById(R.id.tv_mode_title)).getText().toString();
	}

	/** The mode that the cloud holds for the location of the user with that key. */
	private String cloudMode(String key) throws Exception {
		// Only the location at index 0 is read, and its event field is taken as the user's mode.
		JSONObject user = app.call("GET", "/user", key);
		return user.getJSONArray("locations").getJSONObject(0).getString("event");
	}

	private Activity modes(Activity main) throws Exception {
		// The tap below waits until the title ends with the mode label and no longer starts with
		// the loading text, so it lands only once the dashboard shows a loaded mode.
		app.waitFor(() -> modeTitle(main).endsWith(main.getString(R.string.label_model)) && !modeTitle(main).startsWith(main.getString(R.string.loading)));
		main.findViewById(R.id.rl_remote_mode).performClick();
		// The dashboard is left before following, and the screen the tap started is returned for
		// the caller to drive.
		app.leave(main);
		return app.follow(PPModesActivity.class);
	}

	@Test
	public void awaySentFromTheModesScreenReachesTheCloudAndTheDashboard() throws Exception {
		String key = app.registerSigned("hal@example.com", "pw-hal-1");
		Activity main = app.startStored("hal@example.com", "pw-hal-1");
		Activity modes = modes(main);
		// A new account shows the home-mode title on the modes screen before any tap, so this wait
		// confirms the starting mode.
		app.waitFor(() -> modes.getString(R.string.home_mode_title).equals(modeTitle(modes)));
		modes.findViewById(R.id.rl_away).performClick();
		// The modes screen finishes once the chosen mode is sent, so the cloud is read only after
		// that.
		app.waitFor(modes::isFinishing);
		assertEquals("AWAY", cloudMode(key));

		app.back(main);
		// Back on the dashboard, the title changes to the name of the mode sent from the modes
		// screen.
		app.waitFor(() -> "Away Mode".equals(modeTitle(main)));
	}

	@Test
	public void sleepVacationAndHomeAreSentFromTheMorePanel() throws Exception {
		String key = app.registerSigned("ida@example.com", "pw-ida-1");
		Activity main = app.startStored("ida@example.com", "pw-ida-1");
		int[] rows = {R.id.rl_sleep, R.id.rl_vacation, R.id.rl_home};
		String[] sent = {"SLEEP", "VACATION", "HOME"};
		// Each pass reopens the modes screen from the dashboard, but only the first taps More. On
		// pass 0 the other-modes panel starts GONE and is opened. On passes 1 and 2 it must
		// already be VISIBLE, so the panel stays open across visits.
		for (int i = 0; i < rows.length; i++) {
			Activity modes = modes(main);
			if (i == 0) {
				assertEquals(View.GONE, modes.findViewById(R.id.rl_other_modes).getVisibility());
				modes.findViewById(R.id.rl_more).performClick();
			}
			assertEquals(View.VISIBLE, modes.findViewById(R.id.rl_other_modes).getVisibility());
			modes.findViewById(rows[i]).performClick();
			app.waitFor(modes::isFinishing);
			assertEquals(sent[i], cloudMode(key));
			app.back(main);
		}
	}

	@Test
	public void aModeTheCloudNeverGetsShowsTheErrorAndLeavesTheMode() throws Exception {
		Activity main = app.startSignedIn("jon@example.com", "pw-jon-1");
		Activity modes = modes(main);
		// The cloud is stopped after the modes screen has loaded, so only the mode change fails.
		app.cloud.stop();
		modes.findViewById(R.id.rl_away).performClick();
		app.waitFor(() -> app.text().contains(modes.getString(R.string.modes_unable_to_update_try_again)));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming the error closes the modes screen, and the session keeps HOME rather than the
		// AWAY that was tapped.
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.waitFor(modes::isFinishing);
		assertEquals("HOME", UserSessionManager.getInstance().getCurrentMode());
	}

	@Test
	public void aProSecuritySubscriberSeesTheArmedTitles() throws Exception {
		app.registerSigned("kim@example.com", "pw-kim-1");
		// The subscription is added before the app starts, so the first load already sees it.
		Services.subscribe(app.cloud, "kim@example.com", "Pro Security");
		Activity modes = modes(app.startStored("kim@example.com", "pw-kim-1"));
		// With this service the title reads the disarmed title, and the away row shows its
		// subtitle.
		app.waitFor(() -> modes.getString(R.string.modes_disarmed_title).equals(modeTitle(modes)));
		assertEquals(View.VISIBLE, modes.findViewById(R.id.tv_away_sub).getVisibility());
	}
}
