// Stand-in cloud: the push registrations of the user's app installs, and the settings' pages (terms,
// privacy, FAQ, and the feedback forms, whose posts it keeps for the user).
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static cloud.StandInCloud.ok;

public final class Settings {

	static void addTo(StandInCloud cloud) {
		// Registers the push token of one app install for the user (again: nothing changes).
		cloud.on("PUT", "/appNotifications", call -> {
			String id = call.need("registrationId");
			JSONArray registrations = registrations(call.user);
			if (find(registrations, id) == null) {
				JSONObject registration = new JSONObject();
				registration.put("registrationId", id);
				registration.put("appName", call.param("appName"));
				registrations.add(registration);
			}
			return ok();
		});
		// Forgets the push token of one app install; the cloud sends it no more messages.
		cloud.on("DELETE", "/appNotifications", call -> {
			JSONArray registrations = registrations(call.user);
			registrations.remove(find(registrations, call.need("registrationId")));
			return ok();
		});
		cloud.onPage("/settings/terms.html", call -> StandInCloud.page("Terms of Use", "<p>Version "
				+ cloud.systemProperties.getString("presence-tos") + " of the terms of the stand-in cloud.</p>"));
		cloud.onPage("/settings/privacy.html", call -> StandInCloud.page("Privacy Policy",
				"<p>The stand-in cloud keeps what it is sent in memory, until it stops.</p>"));
		cloud.onPage("/settings/faq.html", call -> StandInCloud.page("Frequently Asked Questions", Products.faqLinks()));
		// The feedback forms, for the user whose temporary key opened them: a post keeps its text
		// in the user's "feedback", with the kind of form and the app that sent it.
		for (String kind : new String[] {"problem", "feature"}) {
			String title = "problem".equals(kind) ? "Report a Problem" : "Request a Feature";
			cloud.onPage("/settings/" + kind + ".html", call -> {
				JSONObject user = cloud.keyUser(call, "tempKey");
				if (!"POST".equals(call.method)) {
					return StandInCloud.page(title, "<p>From " + user.getString("userName")
							+ "</p><form method=\"post\"><textarea name=\"text\"></textarea><button>Send</button></form>");
				}
				JSONObject feedback = new JSONObject();
				feedback.put("kind", kind);
				feedback.put("text", call.need("text"));
				feedback.put("appName", call.param("appName"));
				((JSONArray) user.computeIfAbsent("feedback", name -> new JSONArray())).add(feedback);
				return StandInCloud.page(title, "<p>Thank you: it was sent.</p>");
			});
		}
	}

	/** The push tokens that the cloud holds for the user: what a test reads back. */
	public static List<String> pushTokens(StandInCloud cloud, String userName) {
		synchronized (cloud) {
			List<String> tokens = new ArrayList<String>();
			for (Object registration : registrations(cloud.userByName(userName))) {
				tokens.add(((JSONObject) registration).getString("registrationId"));
			}
			return tokens;
		}
	}

	/** The user's push registrations, each {"registrationId","appName"}. */
	static JSONArray registrations(JSONObject user) {
		if (user.getJSONArray("appNotifications") == null) {
			user.put("appNotifications", new JSONArray());
		}
		return user.getJSONArray("appNotifications");
	}

	private static JSONObject find(JSONArray registrations, String id) {
		for (Object registration : registrations) {
			if (id.equals(((JSONObject) registration).getString("registrationId"))) {
				return (JSONObject) registration;
			}
		}
		return null;
	}

	private Settings() {
	}
}
