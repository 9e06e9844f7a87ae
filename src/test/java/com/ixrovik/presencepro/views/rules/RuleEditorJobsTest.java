/*
 * Drives the rule editor as a user does: a rule is built by tapping the "this" and "that" slots,
 * picking a device and a phrase, and entering values on the schedule, value and time-zone screens,
 * whose results are handed back to the editor with returnResult. Each save is then checked in the
 * rule the cloud holds (name, cron or calendar, states, actions and email text) and in the rule
 * lists. Rules for the edit and delete tests are put in the cloud with saveRule and opened through
 * openSaved, which keeps the device's rule list so results can be returned to it. The tall window
 * keeps every list row laid out for tap().
 */
package com.ixrovik.presencepro.views.rules;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.AppRun;
import com.ixrovik.protectedpro.R;
import com.wheel.widget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Making a rule in the editor with its value screens, and editing or deleting a saved one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h3000dp")
public class RuleEditorJobsTest extends RulesScreens {

	/** Opens the editor from the rules page's add button. */
	private Activity newRule(String... pageTexts) throws Exception {
		rulesPage(pageTexts);
		// The dashboard's pause can hide the page's loading early; the editor takes the page's device list.
		app.waitForAnswers();
		// The add button is on the rules page held by main, which the editor then covers.
		main.findViewById(R.id.btn_add_rule).performClick();
		app.leave(main);
		Activity editor = app.follow(PPRuleCreateActivity.class);
		// The editor is ready once both empty slots are shown.
		app.waitFor(() -> shows("this", "that"));
		return editor;
	}

	/** Turns the schedule screen's wheels to the hour (1-12), minute and am (0) or pm (1). */
	private static void turn(Activity schedule, int hour, int minute, int amPm) {
		((WheelView) schedule.findViewById(R.id.hour)).setCurrentItem(hour - 1);
		((WheelView) schedule.findViewById(R.id.mins)).setCurrentItem(minute);
		((WheelView) schedule.findViewById(R.id.ampm)).setCurrentItem(amPm);
	}

	/** The item that the wheel shows in its middle. */
	private static String shown(Activity schedule, int wheel) {
		// Child 1 of the wheel is read as its middle item; turn(…, 7, …) sets index 6, which shows
		// "07" there.
		return ((TextView) ((ViewGroup) schedule.findViewById(wheel)).getChildAt(1)).getText().toString();
	}

	@Test
	public void aTimeRuleIsSavedWithTheHourOnTheWheelAndTheTappedTimeZone() throws Exception {
		Activity editor = newRule();
		// Before any tap the editor shows only its header and the two empty slots.
		assertTrue(app.text(), app.text().startsWith("Back | Rule | Add condition | Add action | If | this | Then | that"));
		// The device and phrase lists stay hidden until a slot is tapped.
		assertFalse(AppRun.visible(editor.findViewById(R.id.lv_rule_devices)) || AppRun.visible(editor.findViewById(R.id.lv_phrase_list)));
		tap(editor, R.id.lv_condition_list, "this");
		// Actions cannot be added while the condition is still being chosen.
		assertFalse(AppRun.visible(editor.findViewById(R.id.btn_add_action)) || AppRun.visible(editor.findViewById(R.id.lv_action_list)));
		tap(editor, R.id.lv_rule_devices, "The time is");
		app.leave(editor);
		Activity schedule = app.follow(PPRuleScheduleInputActivity.class);
		// Hour 7, minute 30 and am, with Monday and Wednesday ticked.
		turn(schedule, 7, 30, 0);
		schedule.findViewById(R.id.mon).performClick();
		schedule.findViewById(R.id.wed).performClick();
		assertEquals("07:30 am", shown(schedule, R.id.hour) + ":" + shown(schedule, R.id.mins) + " " + shown(schedule, R.id.ampm));
		// The right button ends the schedule screen; returnResult hands its result to the editor
		// before the editor is brought back.
		schedule.findViewById(R.id.btn_rule_right).performClick();
		app.returnResult(editor, schedule);
		app.back(editor);
		tap(editor, R.id.lv_action_list, "that");
		tap(editor, R.id.lv_rule_devices, "Set my mode");
		tap(editor, R.id.lv_phrase_list, "Away");
		// Both slots now show their sentences, with the time in capitals and the days joined by a
		// comma.
		app.waitFor(() -> shows("the time is 07:30 AM Mon, Wed", "set my mode to Away"));

		editor.findViewById(R.id.btnsave).performClick();
		app.leave(editor);
		Activity zones = app.follow(PPRuleTimeZoneActivity.class);
		((EditText) zones.findViewById(R.id.TextView1)).setText("GMT");
		tap(zones, R.id.lv_timezones, "Etc/GMT-5 - UTC +05:00");
		zones.findViewById(R.id.btn_rule_right).performClick();
		app.returnResult(editor, zones);
		app.back(editor);
		app.waitFor(editor::isFinishing);
		JSONObject rule = cloudRules().getJSONObject(0);
		assertEquals("If the time is 07:30 AM Mon, Wed then set my mode to Away", rule.getString("name"));
		assertEquals("Etc/GMT-5", rule.getString("timeZone"));
		// A Quartz cron: second 0, minute 30, hour 7, any day of month, every month, days 2 and 4
		// (Monday and Wednesday in Quartz numbering), any year.
		assertEquals("0 30 7 ? * 2,4 *", rule.getJSONObject("trigger").getJSONArray("parameter").getJSONObject(0).getString("value"));
		assertEquals("AWAY", rule.getJSONObject("actions").getJSONArray("action").getJSONObject(0).getJSONArray("parameter")
				.getJSONObject(0).getString("value"));

		app.back(main);
		// The rules page then lists the new rule by its kind of trigger and action.
		app.waitFor(() -> shows("When the time is", "Set my mode"));
	}

	@Test
	public void anEmailOfARuleWithACameraNotDetectingMotionSaysSoInThePast() throws Exception {
		register("C-1", 24, "Porch Cam");
		Activity editor = newRule();
		tap(editor, R.id.lv_condition_list, "this");
		tap(editor, R.id.lv_rule_devices, "I change modes");
		tap(editor, R.id.lv_phrase_list, "Away");
		editor.findViewById(R.id.btn_add_condition).performClick();
		tap(editor, R.id.lv_rule_devices, "my Porch Cam");
		tap(editor, R.id.lv_phrase_list, "is not detecting motion");
		tap(editor, R.id.lv_action_list, "that");
		tap(editor, R.id.lv_rule_devices, "send me an email");

		editor.findViewById(R.id.btnsave).performClick();
		app.waitFor(editor::isFinishing);
		JSONObject email = cloudRules().getJSONObject(0).getJSONObject("actions").getJSONArray("action").getJSONObject(0);
		String text = email.getJSONArray("parameter").getJSONObject(1).getString("value");
		// Parameter 1 of the email action is its text, which must put the camera's state in the
		// past tense.
		assertTrue(text, text.endsWith(".description' was not detecting motion"));
	}

	@Test
	public void aRuleWithADeviceStateATimeWindowAndTwoActionsShowsInTheListWithItsSentence() throws Exception {
		register("TEMP-01", 10033, "Den Temp");
		register("LEAK-02", 10017, "Basement Leak");
		Activity editor = newRule();
		tap(editor, R.id.lv_condition_list, "this");
		tap(editor, R.id.lv_rule_devices, "I change modes");
		tap(editor, R.id.lv_phrase_list, "Away");
		editor.findViewById(R.id.btn_add_condition).performClick();
		tap(editor, R.id.lv_rule_devices, "my Basement Leak");
		tap(editor, R.id.lv_phrase_list, "is detecting a leak");
		editor.findViewById(R.id.btn_add_condition).performClick();
		tap(editor, R.id.lv_rule_devices, "The time is between");
		app.leave(editor);
		Activity start = app.follow(PPRuleScheduleInputActivity.class);
		// 10:00 pm, Saturday only, is the start of the window.
		turn(start, 10, 0, 1);
		start.findViewById(R.id.sat).performClick();
		start.findViewById(R.id.btn_rule_right).performClick();
		app.returnResult(editor, start);
		// A second schedule screen opens for the end time once the start is handed back.
		Activity end = app.follow(PPRuleScheduleInputActivity.class);
		turn(end, 11, 30, 1);
		end.findViewById(R.id.btn_rule_right).performClick();
		app.returnResult(editor, end);
		app.back(editor);
		tap(editor, R.id.lv_action_list, "that");
		tap(editor, R.id.lv_rule_devices, "my Den Temp");
		tap(editor, R.id.lv_phrase_list, "alert the call center");
		editor.findViewById(R.id.btn_add_action).performClick();
		tap(editor, R.id.lv_rule_devices, "send me an email");

		editor.findViewById(R.id.btnsave).performClick();
		app.leave(editor);
		Activity zones = app.follow(PPRuleTimeZoneActivity.class);
		zones.findViewById(R.id.btn_rule_right).performClick();
		app.returnResult(editor, zones);
		app.back(editor);
		app.waitFor(editor::isFinishing);
		JSONObject rule = cloudRules().getJSONObject(0);
		assertEquals("LEAK-02", rule.getJSONObject("states").getJSONArray("and").getJSONObject(0).getJSONArray("state")
				.getJSONObject(0).getJSONArray("parameter").getJSONObject(0).getString("value"));
		JSONObject window = rule.getJSONArray("calendar").getJSONObject(0);
		// Saturday alone is stored as 64.
		assertEquals(64, window.getIntValue("daysOfWeek"));
		// Times are seconds from midnight: 10 pm is 22 × 3600 = 79200 s, which over 60 gives 1320
		// minutes.
		assertEquals(22 * 60, window.getIntValue("startTime") / 60);
		// 11:30 pm is 84600 s, or 1410 minutes.
		assertEquals(23 * 60 + 30, window.getIntValue("endTime") / 60);
		JSONObject email = rule.getJSONObject("actions").getJSONArray("action").getJSONObject(1);
		// The email text branches on the owner and names the device by its description, and spells
		// out the mode, state and window in the past tense.
		assertEquals("#if(!$owner)You#{else}I#{end} went into Away mode while #if(!$owner)Your #{else}My #{end}'$device.description'"
				+ " was detecting a leak and the time was between 10:00 PM Sat and 11:30 PM",
				email.getJSONArray("parameter").getJSONObject(1).getString("value"));

		app.back(main);
		// The rules page groups the rule under its trigger kind, action and both devices.
		app.waitFor(() -> shows("When I change modes", "Send me an email", "Basement Leak", "Den Temp"));
		tap(main, R.id.lv_rules_list, "When I change modes");
		app.leave(main);
		app.follow(PPRuleListActivity.class);
		// The device's rule list shows the full sentence, split where the test looks for it.
		app.waitFor(() -> shows("If I go into Away mode and my Basement Leak is detecting a leak and the time is between 10:00 PM Sat and 11:30 PM",
				" then alert the call center and send me an email"));
	}

	/** Opens the saved rule from the device's rule list. */
	private Activity[] openSaved(String device, String rule) throws Exception {
		// Returns both screens so the test can hand the editor's result back to the list it came
		// from.
		rulesPage(device);
		tap(main, R.id.lv_rules_list, device);
		app.leave(main);
		Activity list = app.follow(PPRuleListActivity.class);
		tap(list, R.id.lv_rules_list, rule);
		app.leave(list);
		Activity editor = app.follow(PPRuleCreateActivity.class);
		// The editor loads the saved rule from the cloud; waiting lets its values arrive.
		app.waitForAnswers();
		return new Activity[] {list, editor};
	}

	@Test
	public void theEditorOpensASavedRuleWithItsValuesAndSavesAChangedValue() throws Exception {
		register("TEMP-01", 10033, "Den Temp");
		// The rule is stored straight in the cloud with its name and a trigger, a mode state and
		// an action phrase.
		saveRule("If my Den Temp goes above 25 °C and I am in Away mode then send me an email",
				phrase(112, "deviceId", "TEMP-01", "value", "25"), phrase(200, "event", "AWAY"), phrase(301));
		Activity[] screens = openSaved("Den Temp", "If my Den Temp goes above 25 °C and I am in Away mode");
		Activity editor = screens[1];
		app.waitFor(() -> shows("my 'Den Temp' goes above 25 °C", " and I am in Away mode", "send me an email"));

		tap(editor, R.id.lv_condition_list, "my 'Den Temp' goes above 25 °C");
		tap(editor, R.id.lv_rule_devices, "my Den Temp");
		tap(editor, R.id.lv_phrase_list, "goes above ____ °C");
		app.leave(editor);
		Activity value = app.follow(PPRuleValueInputActivity.class);
		// The value screen opens on the saved 25.
		assertTrue(app.text(), shows("What temperature, in degrees Celsius?", "25"));
		((SeekBar) value.findViewById(R.id.seekBar)).setProgress(6250);
		assertEquals("30", ((TextView) value.findViewById(R.id.minutes_text)).getText().toString());
		value.findViewById(R.id.btn_rule_right).performClick();
		app.returnResult(editor, value);
		app.back(editor);
		app.waitFor(() -> shows("my Den Temp goes above 30 °C"));
		editor.findViewById(R.id.btnsave).performClick();
		app.waitFor(editor::isFinishing);
		// Saving an opened rule replaces it, so the cloud still holds one rule.
		assertEquals(1, cloudRules().size());
		JSONObject rule = cloudRules().getJSONObject(0);
		assertEquals("If my Den Temp goes above 30 °C and I am in Away mode then send me an email", rule.getString("name"));
		assertEquals("30", rule.getJSONObject("trigger").getJSONArray("parameter").getJSONObject(1).getString("value"));

		// The list is given the editor's result before it comes back, so it shows the new name.
		app.returnResult(screens[0], editor);
		app.back(screens[0]);
		app.waitFor(() -> shows("If my Den Temp goes above 30 °C and I am in Away mode"));
	}

	@Test
	public void deletingASavedRuleRemovesItFromTheCloudAndTheList() throws Exception {
		register("LEAK-02", 10017, "Basement Leak");
		// Null takes the place where the rule above had its mode phrase.
		saveRule("If my Basement Leak detects a leak then send me an email", phrase(110, "deviceId", "LEAK-02"), null, phrase(301));
		saveRule("If my Basement Leak becomes dry then send a notification to my phone", phrase(111, "deviceId", "LEAK-02"), null, phrase(300));
		Activity[] screens = openSaved("Basement Leak", "If my Basement Leak detects a leak");
		screens[1].findViewById(R.id.btndelete).performClick();
		app.waitFor(screens[1]::isFinishing);
		// Only the deleted rule goes; the dry rule stays in the cloud.
		assertEquals(1, cloudRules().size());

		app.returnResult(screens[0], screens[1]);
		app.back(screens[0]);
		// The list must drop the deleted rule and still show the other.
		app.waitFor(() -> !app.text().contains("If my Basement Leak detects a leak") && shows("If my Basement Leak becomes dry"));
	}
}
