package com.ixrovik.presencepro.views.friends;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.AppRun;
import com.ixrovik.presencepro.devices.FriendsFragment;
import com.ixrovik.protectedpro.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Friends are other accounts in the stand-in cloud, registered and befriended by the test's own
 * calls as their own apps would; the user works the friends screens as a user does. A tall screen
 * shows every row of a list.
 */
@Config(qualifiers = "h2000dp")
public abstract class FriendScreens {

	protected static final String PASSWORD = "pw-friends-1";

	protected AppRun app;

	@Before
	public void setUp() throws Exception {
		app = new AppRun();
	}

	@After
	public void tearDown() throws Exception {
		FriendsFragment.pendingScan = null;
		app.close();
	}

	/** Registers an account that signed the terms and set its name; returns its key. */
	protected String account(String email, String first, String last) throws Exception {
		String key = app.registerSigned(email, PASSWORD);
		String data = "{\"firstName\":\"" + first + "\",\"lastName\":\"" + last + "\"}";
		app.call("PUT", "/user?data=" + URLEncoder.encode(data, "UTF-8"), key);
		return key;
	}

	/** The account with that key adds the address as a friend; returns the friendship's id. */
	protected String befriend(String key, String email) throws Exception {
		app.call("POST", "/friends?emails=" + URLEncoder.encode("[\"" + email + "\"]", "UTF-8"), key);
		for (Object friend : app.call("GET", "/friends", key).getJSONArray("friends")) {
			if (email.equals(((JSONObject) friend).getString("email"))) {
				return ((JSONObject) friend).getString("friendshipId");
			}
		}
		throw new AssertionError("no friend " + email);
	}

	/** The account with that key shares its device with the friend in those modes ("HOME,AWAY"). */
	protected void share(String key, String friendshipId, String deviceId, String modes) throws Exception {
		String friend = "{\"ownDevices\":[{\"id\":\"" + deviceId + "\",\"events\":\"" + modes + "\"}]}";
		app.call("PUT", "/friends?friendshipId=" + friendshipId + "&friend=" + URLEncoder.encode(friend, "UTF-8"), key);
	}

	/** The friend as the cloud lists it to the account with that key, or null. */
	protected JSONObject friendOf(String key, String email) throws Exception {
		for (Object friend : app.call("GET", "/friends", key).getJSONArray("friends")) {
			if (email.equals(((JSONObject) friend).getString("email"))) {
				return (JSONObject) friend;
			}
		}
		return null;
	}

	/** Opens the friends page from the drawer, once the dashboard shows the user's mode. */
	protected void friendsPage(Activity main) throws Exception {
		app.waitFor(() -> app.text().contains("Home Mode"));
		ListView drawer = main.findViewById(R.id.list_slidermenu);
		drawer.performItemClick(null, 3, 3);
		app.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.frame_container) instanceof FriendsFragment);
	}

	/** The shown row of the list that has a text exactly as given. */
	protected View row(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			for (int j = 0; row instanceof ViewGroup && j < ((ViewGroup) row).getChildCount(); j++) {
				View child = ((ViewGroup) row).getChildAt(j);
				if (child instanceof TextView && child.isShown() && text.equals(((TextView) child).getText().toString())) {
					return row;
				}
			}
		}
		throw new AssertionError("no row " + text + " in " + app.text());
	}

	/** What the screen shows (AppRun.text), icon-font glyphs left out. */
	protected String text() {
		return app.text().replaceAll("[\\uE000-\\uF8FF]", "");
	}

	/** Answers yes to the question that the screen asks. */
	protected void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The phone's address book: contacts, each with an email address or a mobile number. */
	static class PhoneContacts extends ContentProvider {
		private final List<String[]> contacts = new ArrayList<String[]>();

		static PhoneContacts install() {
			PhoneContacts book = new PhoneContacts();
			ShadowContentResolver.registerProviderInternal("com.android.contacts", book);
			return book;
		}

		void add(String name, String email, String mobile) {
			contacts.add(new String[] {String.valueOf(contacts.size() + 1), name, email, mobile});
		}

		/** The contacts, or one contact's emails or phones ("contact_id = N"). */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			String id = selection == null ? null : selection.replaceAll("\\D", "");
			boolean emails = uri.getPath().startsWith("/data/emails"), phones = uri.getPath().startsWith("/data/phones");
			MatrixCursor cursor = new MatrixCursor(emails ? new String[] {"data1"} : phones ? new String[] {"data1", "data2"}
					: new String[] {"_id", "display_name", "has_phone_number"});
			for (String[] contact : contacts) {
				if (emails && contact[0].equals(id) && contact[2] != null) {
					cursor.addRow(new Object[] {contact[2]});
				} else if (phones && contact[0].equals(id) && contact[3] != null) {
					cursor.addRow(new Object[] {contact[3], 2});
				} else if (!emails && !phones) {
					cursor.addRow(new Object[] {contact[0], contact[1], contact[3] != null ? "1" : "0"});
				}
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
