/*
 * Drives the call-center settings screens and checks both what they show and what the cloud
 * account holds. Each test signs in, may subscribe the account and set call-center contacts
 * through the app's HTTP calls, then opens the settings screen directly by intent. From there it
 * works the add-contact, set-location and state-select screens. A PhoneContacts installed before
 * each test and shut down after it supplies the phone contacts that the add screen offers. Child
 * screens hand back through app.returnResult and app.back, and dialogs are answered with
 * AppRun.answer.
 */
package com.ixrovik.presencepro.views.security;

import android.app.Activity;

import android.content.DialogInterface;
import android.content.Intent;

import android.os.Looper;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.AppJobs;
import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PhoneContacts;
import com.ixrovik.protectedpro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;
import java.time.Duration;

import cloud.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.ixrovik.presencepro.AppRun.answer;
import static com.ixrovik.presencepro.AppRun.visible;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProSecurityJobsTest extends AppJobs {

	private PhoneContacts phone;

	@Before
	public void setUp() throws Exception {
		phone = PhoneContacts.install();
	}

	@After
	public void tearDown() throws Exception {
		phone.shutdown();
	}

	/** A Pro Security user (the test's own subscription) with the given call-center contacts, set by the test's own call. */
	private void proSecurityUser(String email, String... contacts) throws Exception {
		// The password is built from the first three characters of the email, so an address
		// starting "sam" signs in with "pw-sam-1".
		app.startSignedIn(email, "pw-" + email.substring(0, 3) + "-1");
		Services.subscribe(app.cloud, email, "Pro Security");
		JSONArray list = new JSONArray();
		for (String contact : contacts) {
			// Each contact string is split on spaces into first name, last name and phone, so the
			// phone must contain no spaces. A string with fewer than three parts throws
			// ArrayIndexOutOfBoundsException.
			String[] parts = contact.split(" ");
			JSONObject entry = new JSONObject();
			entry.put("firstName", parts[0]);
			entry.put("lastName", parts[1]);
			entry.put("phone", parts[2]);
			list.add(entry);
		}
		// With no contacts, no PUT is sent and the cloud keeps whatever it started with.
		if (contacts.length > 0) {
			// The contact list travels as URL-encoded JSON in a query parameter.
			app.call("PUT", "/callCenter?contacts=" + URLEncoder.encode(list.toJSONString(), "UTF-8"), PPApp.session.getUserKey());
		}
	}

	/** Opens the Pro Security settings (nothing starts them: README) and waits for the call center's status. */
	private Activity securitySettings() throws Exception {
		Activity settings = app.open(new Intent(RuntimeEnvironment.getApplication(), PPProSecuritySettingsActivity.class));
		// Waits for a non-empty status and no loading indicator, so callers can read the status at
		// once.
		app.waitFor(() -> status(settings).length() > 0 && !LoadingIndicator.isShowing());
		return settings;
	}

	private static String status(Activity settings) {
		return ((TextView) settings.findViewById(R.id.tv_call_center_status)).getText().toString();
	}

	/** What the contact row shows (name and phone), or null while it is hidden. */
	private static String row(Activity settings, int row) {
		// The row's first child holds its texts, with name and phone at children 1 and 2.
		ViewGroup texts = (ViewGroup) ((ViewGroup) settings.findViewById(row)).getChildAt(0);
		return !visible(texts) ? null : ((TextView) texts.getChildAt(1)).getText() + " " + ((TextView) texts.getChildAt(2)).getText();
	}

	/** The contacts the cloud holds for the user's location. */
	private String heldContacts(String email) {
		// String.valueOf turns a null array into the text "null", which the tests compare against.
		return String.valueOf(location(email).getJSONArray("callCenterContacts"));
	}

	private JSONObject location(String email) {
		return app.cloud.account(email).getJSONArray("locations").getJSONObject(0);
	}

	/** Taps "add another contact", and picks the phone's contact of that name. */
	private Activity pickContact(Activity settings, String name) throws Exception {
		// Must run before the click so that follow can catch the screen the click starts.
		app.leave(settings);
		settings.findViewById(R.id.layout_add_another_contact).performClick();
		// The screen opens half a second after the tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Activity add = app.follow(PPProSecurityAddContactsActivity.class);
		// The user picks once the screen has the contacts that the cloud holds.
		app.waitForAnswers();
		ListView list = add.findViewById(R.id.lv_contacts_list);
		// Starts after the header rows and builds each row with getView, so rows off screen are
		// reachable too. It checks every row whose name matches.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (name.equals(((TextView) row.findViewById(R.id.tv_contact_name)).getText().toString())) {
				row.findViewById(R.id.cb_add_contact).performClick();
			}
		}
		return add;
	}

	@Test
	public void aContactPickedFromThePhoneReachesTheCloud() throws Exception {
		proSecurityUser("sam@example.com");
		phone.add("Bo Lee", null, "5550100123");
		phone.add("Al Day", null, "(555) 010-0200");
		Activity settings = securitySettings();
		assertEquals("Available", status(settings));
		// No contacts were set, so the first contact row is hidden.
		assertEquals(null, row(settings, R.id.layout_contact_first));

		Activity add = pickContact(settings, "Bo Lee");
		// The picked contact's number gains a country prefix: "5550100123" becomes "+1
		// 5550100123".
		assertEquals("Bo Lee +1 5550100123", ((EditText) add.findViewById(R.id.et_first_name)).getText() + " "
				+ ((EditText) add.findViewById(R.id.et_last_name)).getText() + " " + ((EditText) add.findViewById(R.id.et_phone_number)).getText());
		add.findViewById(R.id.btn_save).performClick();
		assertTrue(app.text(), app.text().contains(add.getString(R.string.add_emergency_contact)));
		// The positive answer to the add-another dialog keeps this screen open for a second
		// contact.
		answer(DialogInterface.BUTTON_POSITIVE);
		// Another contact, typed: the field formats the number as each digit comes.
		((EditText) add.findViewById(R.id.et_first_name)).setText("Cy");
		((EditText) add.findViewById(R.id.et_last_name)).setText("Ray");
		// Appending digit by digit lets the field format as it goes, turning "7205550143" into "+1
		// (720) 555-0143".
		for (char digit : "7205550143".toCharArray()) {
			((EditText) add.findViewById(R.id.et_phone_number)).append(String.valueOf(digit));
		}
		add.findViewById(R.id.btn_save).performClick();
		// The negative answer ends adding, and the screen finishes.
		answer(DialogInterface.BUTTON_NEGATIVE);
		app.waitFor(add::isFinishing);
		// Both contacts reach the cloud in the order they were saved, each phone as its field
		// showed it.
		assertEquals("[{\"firstName\":\"Bo\",\"lastName\":\"Lee\",\"phone\":\"+1 5550100123\"},"
				+ "{\"firstName\":\"Cy\",\"lastName\":\"Ray\",\"phone\":\"+1 (720) 555-0143\"}]", heldContacts("sam@example.com"));

		app.returnResult(settings, add);
		app.back(settings);
		// Once back, the settings screen reloads and shows the first contact, and its loading text
		// is hidden.
		app.waitFor(() -> "Bo Lee +1 5550100123".equals(row(settings, R.id.layout_contact_first)));
		assertFalse(visible(settings.findViewById(R.id.tv_loading_contacts)));
	}

	@Test
	public void theLocationsNameAddressAndPhoneReachTheCloudAndShowAgain() throws Exception {
		proSecurityUser("ann@example.com", "Bo Lee +15550100123");
		// Sets the user's name in the cloud so that the location form opens prefilled.
		app.call("PUT", "/user?data=" + URLEncoder.encode("{\"firstName\":\"Ann\",\"lastName\":\"Hill\"}", "UTF-8"), PPApp.session.getUserKey());
		Activity settings = securitySettings();
		// No address is held yet, so the row shows its prompt.
		assertEquals("Set your location", ((TextView) settings.findViewById(R.id.tv_set_location)).getText().toString());
		assertEquals("Available", status(settings));

		app.leave(settings);
		settings.findViewById(R.id.layout_set_your_location).performClick();
		Activity location = app.follow(PPProSecuritySetLocationActivity.class);
		EditText first = location.findViewById(R.id.et_first_name);
		// Waits for the user's name to load into the form before typing into it.
		app.waitFor(() -> "Ann".equals(first.getText().toString()));
		((EditText) location.findViewById(R.id.et_last_name)).setText("Hale");
		((EditText) location.findViewById(R.id.et_phone_number)).setText("555-0199");
		((EditText) location.findViewById(R.id.et_street_address)).setText("1 Main St");
		((EditText) location.findViewById(R.id.et_unit)).setText("Apt 2");
		((EditText) location.findViewById(R.id.et_city)).setText("Austin");
		((EditText) location.findViewById(R.id.et_zip)).setText("78701");
		location.findViewById(R.id.layout_input_state).performClick();
		Activity state = app.follow(PPStateSelectActivity.class);
		Spinner states = state.findViewById(R.id.sp_select_state);
		app.waitFor(() -> states.getAdapter() != null && states.getAdapter().getCount() > 0);
		for (int i = 0; i < states.getAdapter().getCount(); i++) {
			// Selects the item whose text matches; the following wait confirms that the selection
			// took.
			if ("Texas".equals(states.getAdapter().getItem(i))) {
				states.setSelection(i);
			}
		}
		app.waitFor(() -> "Texas".equals(states.getSelectedItem()));
		state.findViewById(R.id.btn_save).performClick();
		app.returnResult(location, state);
		location.findViewById(R.id.btn_save).performClick();
		// Waits on the zip because it is the last field the test checks reaching the location.
		app.waitFor(() -> "78701".equals(location("ann@example.com").getString("zip")));
		JSONObject user = app.cloud.account("ann@example.com");
		// The changed last name and the phone are saved on the user, not on the location.
		assertEquals("Ann Hale 555-0199", user.getString("firstName") + " " + user.getString("lastName") + " " + user.getString("phone"));
		JSONObject held = location("ann@example.com");
		// Street, unit, city and state are held on the location, which also gains a timezone id.
		assertEquals("1 Main St|Apt 2|Austin|Texas|US/Central", held.getString("addrStreet1") + "|" + held.getString("addrStreet2") + "|"
				+ held.getString("addrCity") + "|" + held.getJSONObject("state").getString("name") + "|" + held.getJSONObject("timezone").getString("id"));

		location.findViewById(R.id.btn_back).performClick();
		app.back(settings);
		// With the address now set, the call-center status becomes Ready.
		app.waitFor(() -> "Ready".equals(status(settings)));
		// The address row shows the street and unit joined with a comma.
		assertEquals("1 Main St, Apt 2", ((TextView) settings.findViewById(R.id.tv_set_location)).getText().toString());

		app.leave(settings);
		settings.findViewById(R.id.layout_set_your_location).performClick();
		Activity again = app.follow(PPProSecuritySetLocationActivity.class);
		app.waitFor(() -> "Austin".equals(((EditText) again.findViewById(R.id.et_city)).getText().toString()));
		// Reopening the form loads the saved values, including the chosen state.
		assertEquals("Texas", ((TextView) again.findViewById(R.id.tv_state)).getText().toString());
	}

	@Test
	public void deletingAContactReachesTheCloud() throws Exception {
		proSecurityUser("kim@example.com", "Bo Lee +15550100123", "Al Day +15550100200");
		Activity settings = securitySettings();
		assertEquals("Bo Lee +15550100123", row(settings, R.id.layout_contact_first));
		assertEquals("Al Day +15550100200", row(settings, R.id.layout_contact_second));

		// Edit mode shows the delete buttons.
		settings.findViewById(R.id.btn_edit).performClick();
		settings.findViewById(R.id.btn_first_delete).performClick();
		// After the first contact is deleted, the second moves up into the first row and the
		// second row hides.
		app.waitFor(() -> row(settings, R.id.layout_contact_second) == null);
		assertEquals("[{\"firstName\":\"Al\",\"lastName\":\"Day\",\"phone\":\"+15550100200\"}]", heldContacts("kim@example.com"));
		assertEquals("Al Day +15550100200", row(settings, R.id.layout_contact_first));

		settings.findViewById(R.id.btn_first_delete).performClick();
		app.waitFor(() -> row(settings, R.id.layout_contact_first) == null);
		// Deleting the last contact may leave either an empty list or none at all, and the replace
		// makes both read "null".
		assertEquals("null", heldContacts("kim@example.com").replace("[]", "null"));
	}

	@Test
	public void leavingTellsWhatTheCallCenterStillNeeds() throws Exception {
		proSecurityUser("lee@example.com", "Bo Lee +15550100123");
		Activity settings = securitySettings();
		// With no address set, leaving shows the missing-items dialog, and the positive answer
		// keeps the screen open.
		settings.findViewById(R.id.btn_back).performClick();
		app.waitFor(() -> app.text().contains(settings.getString(R.string.missing_items_call_center)));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(settings.isFinishing());

		// The address set elsewhere; the screen shows it when it comes back.
		app.call("PUT", "/location?addrStreet1=2+Elm+St&zip=10001", PPApp.session.getUserKey());
		app.leave(settings);
		app.back(settings);
		// Coming back makes the screen reload and pick up the address set through the cloud.
		app.waitFor(() -> "Ready".equals(status(settings)));
		settings.findViewById(R.id.btn_back).performClick();
		// With the address set, a second dialog about the device alert appears, and the negative
		// answer lets the screen finish.
		app.waitFor(() -> app.text().contains(settings.getString(R.string.no_device_alert_call_center)));
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(settings.isFinishing());
	}

	@Test
	public void withoutProSecurityTheCallCenterIsUnavailableAndTakesNoContact() throws Exception {
		// Signs in without subscribing, so the call center stays unavailable.
		app.startSignedIn("pat@example.com", "pw-pat-1");
		phone.add("Bo Lee", null, "5550100123");
		Activity settings = securitySettings();
		assertEquals("Unavailable", status(settings));

		Activity add = pickContact(settings, "Bo Lee");
		add.findViewById(R.id.btn_save).performClick();
		answer(DialogInterface.BUTTON_NEGATIVE);
		app.waitFor(add::isFinishing);
		// The add screen finishes with result code 3205, and no contact is held.
		assertEquals(3205, shadowOf(add).getResultCode());
		assertEquals("null", heldContacts("pat@example.com"));
		app.back(settings);
		app.waitForAnswers();
		assertEquals("Unavailable", status(settings));
		// The account still has no services, so saving a contact did not subscribe it.
		assertEquals("[]", app.cloud.account("pat@example.com").getJSONArray("services").toJSONString());
	}
}
