/*
 * Exercises the rule screens from the user's side: each test registers devices and saves rules
 * straight to the cloud through the RulesScreens helpers, then opens the screens and waits for the
 * expected texts before checking their order. The shows check also waits for the loading indicator
 * to clear, so each assertion reads a settled screen. Before a click that starts another activity,
 * a test calls app.leave, and afterwards it calls app.follow to get that activity. The tall screen
 * qualifier matters because row only searches the list's child views, and a ListView creates
 * children only for rows that fit on screen.
 */
package com.ixrovik.presencepro.views.rules;

import android.app.Activity;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.views.PPModesActivity;
import com.ixrovik.protectedpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rule groups (rules page, modes screen) and a group's rule list with its on/off toggles. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h3000dp")
public class RuleJobsTest extends RulesScreens {

	@Test
	public void theRulesPageGroupsRulesByGroupAndDeviceAndAPullShowsANewRule() throws Exception {
		// Devices are registered before any rule names them, so the rules page can group those
		// rules under the device names.
		register("TEMP-01", 10033, "Den Temp");
		register("LEAK-02", 10017, "Basement Leak");
		saveRule("If my Basement Leak detects a leak then send me an email", phrase(110, "deviceId", "LEAK-02"), null, phrase(301));
		saveRule("If I go into Away mode and my Den Temp is above 25 °C then send me an email", phrase(101, "event", "AWAY"),
				phrase(212, "deviceId", "TEMP-01", "value", "25"), phrase(301));
		rulesPage("Den Temp");
		// Action groups come first, then trigger groups, then devices. The email group counts 2
		// because both rules share that action, and the leak rule appears under its device rather
		// than under a trigger group.
		assertInOrder(app.text(), "Send me an email", "2 rules", "When I change modes", "1 rule", "Basement Leak", "1 rule",
				"Den Temp", "1 rule");

		// This rule is saved after the page has loaded, so it only shows once the list is
		// refreshed.
		saveRule("If the time is 7:30 AM every day then set my mode to Home", phrase(100, "schedule", "0 30 7 ? * * *"), null,
				phrase(302, "event", "HOME"));
		// Calls the refresh listener directly, as a pull would once its spinner had run.
		pull(main);
		app.waitFor(() -> shows("When the time is", "Set my mode"));
		// The schedule trigger and set-mode action add two new groups, and the earlier groups keep
		// their counts and relative order.
		assertInOrder(app.text(), "When the time is", "1 rule", "Send me an email", "2 rules", "When I change modes", "1 rule",
				"Set my mode", "1 rule", "Basement Leak", "1 rule", "Den Temp", "1 rule");

		tap(main, R.id.lv_rules_list, "Basement Leak");
		app.leave(main);
		app.follow(PPRuleListActivity.class);
		// The rule list shows each rule's text in two parts, so the action part is matched with
		// its leading space.
		app.waitFor(() -> shows("Rules for Basement Leak", "If my Basement Leak detects a leak", " then send me an email"));
	}

	@Test
	public void theModesScreenListsOnlyTheModeGroupsAndOpensOne() throws Exception {
		saveRule("If I go into Away mode then set my mode to Sleep", phrase(101, "event", "AWAY"), null, phrase(302, "event", "SLEEP"));
		saveRule("If the time is 10:00 PM every day and I am in Home mode then send me an email",
				phrase(100, "schedule", "0 0 22 ? * * *"), phrase(200, "event", "HOME"), phrase(301));
		TextView title = main.findViewById(R.id.tv_mode_title);
		// Waits until the main screen has replaced its loading text with the current mode before
		// opening the modes screen.
		app.waitFor(() -> title.getText().toString().endsWith(main.getString(R.string.label_model))
				&& !title.getText().toString().startsWith(main.getString(R.string.loading)));
		main.findViewById(R.id.rl_remote_mode).performClick();
		app.leave(main);
		Activity modes = app.follow(PPModesActivity.class);
		modes.findViewById(R.id.btn_edit_rules).performClick();
		app.leave(modes);
		Activity groups = app.follow(PPEditRulesInModeActivity.class);
		app.waitFor(() -> shows("Mode Rules", "Set my mode"));
		// Only mode-related groups are listed: the Home state of the second rule, the mode-change
		// trigger and the set-mode action.
		assertInOrder(app.text(), "While I am in a mode", "1 rule", "When I change modes", "1 rule", "Set my mode", "1 rule");
		// The second rule's schedule trigger and email action are left out even though that rule
		// has a mode state.
		assertFalse(app.text().contains("When the time is") || app.text().contains("Send me an email"));

		tap(groups, R.id.lv_rules_list, "When I change modes");
		app.leave(groups);
		app.follow(PPRuleListActivity.class);
		app.waitFor(() -> shows("Mode Change Rules", "If I go into Away mode", " then set my mode to Sleep"));
	}

	/** The toggle of the rule's row in the list. */
	private ToggleButton toggle(Activity list, String rule) {
		// If no row shows the rule, row returns null and this call throws a NullPointerException.
		return row(list, R.id.lv_rules_list, rule).findViewById(R.id.tb_rule_on_off);
	}

	@Test
	public void turningARuleOffReachesTheCloudAndAFailedChangePutsTheToggleBack() throws Exception {
		register("LEAK-02", 10017, "Basement Leak");
		saveRule("If my Basement Leak detects a leak then send me an email", phrase(110, "deviceId", "LEAK-02"), null, phrase(301));
		rulesPage("Basement Leak");
		tap(main, R.id.lv_rules_list, "Basement Leak");
		app.leave(main);
		Activity list = app.follow(PPRuleListActivity.class);
		String rule = "If my Basement Leak detects a leak";
		app.waitFor(() -> shows(rule));
		// saveRule writes status 1, which shows as a checked toggle.
		assertTrue(toggle(list, rule).isChecked());

		toggle(list, rule).performClick();
		// Waits until the cloud's status for the rule has changed from 1 to 2 and the loading
		// indicator is gone, before reading the toggle.
		app.waitFor(() -> cloudRules().getJSONObject(0).getIntValue("status") == 2 && !LoadingIndicator.isShowing());
		assertFalse(toggle(list, rule).isChecked());

		// With the cloud stopped, the next change cannot reach it.
		app.cloud.stop();
		toggle(list, rule).performClick();
		// The toggle flips as soon as it is clicked, before any answer arrives.
		assertTrue(toggle(list, rule).isChecked());
		app.waitFor(() -> !toggle(list, rule).isChecked() && !LoadingIndicator.isShowing());
		// The failed request leaves the cloud holding the earlier status 2.
		assertEquals(2, cloudRules().getJSONObject(0).getIntValue("status"));
	}

	@Test
	public void aDevicesRulesAreSplitIntoThoseItTriggersAndThoseThatActOnIt() throws Exception {
		register("TEMP-01", 10033, "Den Temp");
		// The action of this rule names the device, so the rule acts on the device without being
		// triggered by it.
		saveRule("If I go into Away mode then alert the call center", phrase(101, "event", "AWAY"), null, phrase(303, "deviceId", "TEMP-01"));
		saveRule("If my Den Temp goes above 30 °C then send a notification to my phone", phrase(112, "deviceId", "TEMP-01", "value", "30"),
				null, phrase(300));
		rulesPage("Den Temp");
		// Both rules count toward the device group: one through its trigger and one through its
		// action.
		assertInOrder(app.text(), "Den Temp", "2 rules");
		tap(main, R.id.lv_rules_list, "Den Temp");
		app.leave(main);
		app.follow(PPRuleListActivity.class);
		app.waitFor(() -> shows("Rules for Den Temp", "If I go into Away mode"));
		// Rules that the device triggers are listed before rules that act on it, each under its
		// own heading.
		assertInOrder(app.text(), "Rules triggered by this device", "If my Den Temp goes above 30 °C",
				" then send a notification to my phone", "Rules that control this device", "If I go into Away mode",
				" then alert the call center");
	}
}
