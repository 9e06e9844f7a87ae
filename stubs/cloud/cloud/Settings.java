// Stand-in cloud: the push registrations of the user's app installs.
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
