package com.ixrovik.presencepro.views.rules;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.AppJobs;
import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.protectedpro.R;

import org.junit.Before;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertTrue;

/** Starts signed in with a stand-in cloud and works the rule screens as a user does. */
public abstract class RulesScreens extends AppJobs {

	protected Activity main;
	protected String key;

	@Before
	public void setUp() throws Exception {
		main = app.startSignedIn("eve@example.com", "pw-eve-1");
		key = PPApp.session.getUserKey();
	}

	/** Registers a device as its setup does, already named. */
	protected void register(String id, int type, String name) throws Exception {
		app.call("POST", "/devices?deviceId=" + id + "&deviceType=" + type + "&desc=" + URLEncoder.encode(name, "UTF-8"), key);
		app.call("PUT", "/device?deviceId=" + id + "&newDevice=false", key);
	}

	/** A trigger, state or action as the app sends it: the phrase id and its parameters (name, value, ...). */
	protected static JSONObject phrase(int id, String... nameValues) {
		JSONArray parameters = new JSONArray();
		for (int i = 0; i < nameValues.length; i += 2) {
			JSONObject parameter = new JSONObject();
			parameter.put("name", nameValues[i]);
			parameter.put("value", nameValues[i + 1]);
			parameters.add(parameter);
		}
		JSONObject phrase = new JSONObject();
		phrase.put("id", id);
		phrase.put("parameter", parameters);
		return phrase;
	}

	/** Saves a rule in the cloud as another phone of the user's would (POST /rules with its body). */
	protected void saveRule(String name, JSONObject trigger, JSONObject state, JSONObject... actions) throws Exception {
		JSONObject rule = new JSONObject();
		rule.put("name", name);
		rule.put("status", 1);
		rule.put("trigger", trigger);
		if (state != null) {
			JSONObject group = new JSONObject();
			group.put("state", new JSONArray(java.util.Collections.singletonList(state)));
			JSONObject states = new JSONObject();
			states.put("and", new JSONArray(java.util.Collections.singletonList(group)));
			rule.put("states", states);
		}
		JSONObject action = new JSONObject();
		action.put("action", new JSONArray(java.util.Arrays.asList((Object[]) actions)));
		rule.put("actions", action);
		JSONObject body = new JSONObject();
		body.put("rule", rule);
		HttpURLConnection http = (HttpURLConnection) new URL(PPApp.session.getSavedServerUrl() + "/cloud/json/rules").openConnection();
		http.setRequestMethod("POST");
		http.setRequestProperty("API_KEY", key);
		http.setDoOutput(true);
		try (OutputStream out = http.getOutputStream()) {
			out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = http.getInputStream()) {
			assertTrue(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getIntValue("resultCode") == 0);
		}
	}

	/** The user's rules as the cloud holds them. */
	protected JSONArray cloudRules() {
		return app.cloud.account("eve@example.com").getJSONArray("rules");
	}

	/** Opens the rules page from the drawer and waits for its list to show the texts. */
	protected void rulesPage(String... texts) throws Exception {
		ListView drawer = main.findViewById(R.id.list_slidermenu);
		drawer.performItemClick(drawer.getChildAt(2), 2, 2);
		app.waitFor(() -> main.findViewById(R.id.lv_rules_list) != null && shows(texts));
	}

	/** Whether the screen shows every text and has its loading done. */
	protected boolean shows(String... texts) {
		for (String text : texts) {
			if (!app.text().contains(text)) {
				return false;
			}
		}
		return !LoadingIndicator.isShowing();
	}

	/** What a pull on the list calls once its spinner has run (Robolectric runs no view animation). */
	protected void pull(Activity screen) throws Exception {
		java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(screen.findViewById(R.id.sr_rulelist_layout))).onRefresh();
	}

	/** The row of the list that shows the text. */
	protected View row(Activity screen, int listId, String text) {
		ListView list = screen.findViewById(listId);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (has(list.getChildAt(i), text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static boolean has(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (has(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Taps the row of the list that shows the text, once it shows. */
	protected void tap(Activity screen, int listId, String text) throws Exception {
		ListView list = screen.findViewById(listId);
		app.waitFor(() -> row(screen, listId, text) != null);
		View row = row(screen, listId, text);
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	protected static void assertInOrder(String text, String... parts) {
		int at = 0;
		for (String part : parts) {
			int found = text.indexOf(part, at);
			assertTrue("\"" + part + "\" in order in: " + text, found >= 0);
			at = found + part.length();
		}
	}
}
