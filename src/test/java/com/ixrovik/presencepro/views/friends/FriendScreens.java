package com.ixrovik.presencepro.views.friends;

import android.app.Activity;

import android.content.DialogInterface;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.AppJobs;
import com.ixrovik.presencepro.AppRun;
import com.ixrovik.presencepro.devices.FriendsFragment;
import com.ixrovik.protectedpro.R;

import org.junit.After;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;

/**
 * Friends are other accounts in the stand-in cloud, registered and befriended by the test's own
 * calls as their own apps would; the user works the friends screens as a user does. A tall screen
 * shows every row of a list.
 */
@Config(qualifiers = "h2000dp")
public abstract class FriendScreens extends AppJobs {

	protected static final String PASSWORD = "pw-friends-1";


	@After
	public void tearDown() throws Exception {
		FriendsFragment.pendingScan = null;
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
		app.page(main, 3, FriendsFragment.class);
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
}
