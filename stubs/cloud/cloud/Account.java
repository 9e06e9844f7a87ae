// Stand-in cloud: accounts, sign-in, user info, locations and modes, terms, properties.
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import cloud.StandInCloud.Call;
import cloud.StandInCloud.Fail;
import static cloud.StandInCloud.ok;

final class Account {

	static void addTo(StandInCloud cloud) {
		cloud.onOpen("GET", "/settings", call -> settings(cloud));
		cloud.onOpen("GET", "/operationToken", call -> {
			String token = UUID.randomUUID().toString();
			cloud.tokens.put(token, call.param("tokenType"));
			JSONObject reply = ok();
			reply.put("token", token);
			return reply;
		});
		cloud.onOpen("POST", "/user", call -> register(cloud, call));
		cloud.onOpen("GET", "/login", call -> {
			JSONObject user = cloud.userByName(call.need("username"));
			if (user == null || !user.getString("password").equals(call.param("password"))) {
				throw new Fail(StandInCloud.WRONG_PASSWORD, "Wrong username or password");
			}
			return signedIn(cloud, user);
		});
		cloud.onOpen("GET", "/passwordReset", call -> {
			JSONObject user = cloud.userByName(call.need("username"));
			if (user == null) {
				throw new Fail(StandInCloud.NOT_FOUND, "No account for " + call.param("username"));
			}
			user.put("passwordResetRequested", true);
			return ok();
		});
		cloud.on("GET", "/loginByKey", call -> {
			String key = UUID.randomUUID().toString().replace("-", "");
			cloud.keys.put(key, call.user.getString("id"));
			JSONObject reply = ok();
			reply.put("key", key);
			reply.put("keyType", call.param("keyType"));
			reply.put("userId", call.user.getString("id"));
			return reply;
		});
		// Signs the user out everywhere: every key of the user ends (the app's "all devices").
		cloud.on("GET", "/logout", call -> {
			cloud.keys.values().removeIf(call.user.getString("id")::equals);
			return ok();
		});
		cloud.on("GET", "/user", call -> userInfo(call.user));
		cloud.on("GET", "/userInformation", call -> {
			JSONObject reply = userInfo(call.user);
			reply.put("badges", new JSONArray());
			reply.put("organizations", new JSONArray());
			return reply;
		});
		cloud.on("PUT", "/user", call -> updateUser(cloud, call));
		cloud.on("PUT", "/location", call -> {
			JSONObject changes = new JSONObject(call.params);
			changes.putAll(call.bodyObject());
			JSONObject location = StandInCloud.location(call);
			for (String field : new String[] {"name", "latitude", "longitude", "addrStreet1", "addrStreet2", "addrCity",
					"state", "zip", "country", "timezone", "initialSetupDone"}) {
				if (changes.containsKey(field)) {
					location.put(field, changes.get(field));
				}
			}
			// The state that the id sent names, with its name and time zone.
			if (changes.get("state") instanceof JSONObject) {
				JSONObject state = Countries.state(((JSONObject) changes.get("state")).getIntValue("id"));
				if (state != null) {
					location.put("state", state);
				}
			}
			return ok();
		});
		cloud.on("POST", "/location/event", call -> {
			JSONObject location = StandInCloud.location(call);
			String event = call.need("eventName").toUpperCase();
			String before = location.getString("event");
			location.put("event", event);
			JSONObject reply = ok();
			reply.put("locationId", location.getString("id"));
			reply.put("event", event);
			// The user's devices that friends now see ("events" of a shared device name the modes
			// it is shared in), and those they no longer see.
			reply.put("sharedDevices", sharing(call.user, event, before));
			reply.put("stopSharingDevices", sharing(call.user, before, event));
			return reply;
		});
		cloud.on("GET", "/tos", call -> {
			JSONArray signed = new JSONArray();
			for (Object id : call.user.getJSONArray("signatures")) {
				JSONObject term = new JSONObject();
				term.put("tos", id);
				signed.add(term);
			}
			JSONObject reply = ok();
			reply.put("tos", signed);
			return reply;
		});
		cloud.on("PUT", "/tosSignature", call -> {
			call.user.getJSONArray("signatures").add(call.need("signatureId"));
			return ok();
		});
		cloud.on("GET", "/countries", call -> {
			JSONObject reply = ok();
			reply.put("countries", Countries.all());
			return reply;
		});
		cloud.on("GET", "/userTotals", call -> {
			JSONObject reply = ok();
			// Each total that was asked for ("devices=true"...), as devicesTotal, filesTotal...
			for (String kind : new String[] {"devices", "files", "rules", "friends"}) {
				if ("true".equals(call.param(kind))) {
					JSONArray list = call.user.getJSONArray(kind);
					reply.put(kind + "Total", list == null ? 0 : list.size());
				}
			}
			return reply;
		});
		cloud.on("GET", "/property", call -> {
			String name = call.need("name");
			Object value = "true".equals(call.param("user")) ? call.user.getJSONObject("properties").get(name)
					: cloud.systemProperties.get(name);
			JSONObject reply = ok();
			reply.put("name", name);
			reply.put("value", value);
			return reply;
		});
		cloud.on("GET", "/userProperties", call -> {
			JSONArray properties = new JSONArray();
			for (String name : call.user.getJSONObject("properties").keySet()) {
				JSONObject property = new JSONObject();
				property.put("name", name);
				property.put("value", call.user.getJSONObject("properties").get(name));
				properties.add(property);
			}
			JSONObject reply = ok();
			reply.put("properties", properties);
			return reply;
		});
		cloud.on("PUT", "/userProperty", call -> {
			call.user.getJSONObject("properties").put(call.need("name"), call.param("value"));
			return ok();
		});
	}

	/** The cloud's servers: this one, as the app server and the device server, by its host name under https. */
	private static JSONObject settings(StandInCloud cloud) {
		JSONArray servers = new JSONArray();
		for (String type : new String[] {"appserver", "deviceio"}) {
			JSONObject server = new JSONObject();
			server.put("type", type);
			server.put("host", StandInCloud.HOST);
			server.put("port", "443");
			server.put("ssl", "true");
			servers.add(server);
		}
		JSONObject setting = new JSONObject();
		setting.put("name", "Stand-in cloud");
		setting.put("url", cloud.url());
		setting.put("servers", servers);
		JSONArray list = new JSONArray();
		list.add(setting);
		JSONObject reply = ok();
		reply.put("settings", list);
		return reply;
	}

	private static JSONObject register(StandInCloud cloud, Call call) {
		JSONObject data = new JSONObject(call.params);
		data.putAll(call.bodyObject());
		if (data.get("user") instanceof JSONObject) {
			data.putAll(data.getJSONObject("user"));
		}
		String userName = data.getString("username") != null ? data.getString("username") : data.getString("email");
		String password = data.getString("password");
		if (userName == null || userName.isEmpty() || password == null || password.isEmpty()) {
			throw new Fail(StandInCloud.BAD_PARAM, "Email and password are needed");
		}
		if (!userName.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			throw new Fail(StandInCloud.BAD_PARAM, "Not a valid email address: " + userName);
		}
		if (cloud.tokens.remove(data.getString("operationToken")) == null) {
			throw new Fail(StandInCloud.BAD_PARAM, "The operation token is not valid");
		}
		if (cloud.userByName(userName) != null) {
			throw new Fail(StandInCloud.EXISTS, "An account already exists for " + userName);
		}
		JSONObject user = new JSONObject();
		user.put("id", cloud.newId());
		user.put("userName", userName);
		user.put("password", password);
		JSONObject email = new JSONObject();
		email.put("email", data.getString("email") != null ? data.getString("email") : userName);
		email.put("verified", "false");
		email.put("status", "0");
		user.put("email", email);
		user.put("firstName", data.getString("firstName"));
		user.put("lastName", data.getString("lastName"));
		user.put("phone", data.getString("phone"));
		user.put("language", "en");
		user.put("anonymous", false);
		JSONObject location = new JSONObject();
		location.put("id", cloud.newId());
		location.put("name", "Home");
		location.put("event", "HOME");
		location.put("startDate", String.valueOf(System.currentTimeMillis()));
		JSONObject timezone = new JSONObject();
		timezone.put("id", "US/Pacific");
		timezone.put("name", "Pacific Time");
		location.put("timezone", timezone);
		JSONArray locations = new JSONArray();
		locations.add(location);
		user.put("locations", locations);
		for (String list : new String[] {"signatures", "services", "devices", "files", "rules", "friends"}) {
			user.put(list, new JSONArray());
		}
		user.put("properties", new JSONObject());
		cloud.users.put(user.getString("id"), user);
		return signedIn(cloud, user);
	}

	private static JSONObject signedIn(StandInCloud cloud, JSONObject user) {
		JSONObject reply = ok();
		reply.put("id", user.getString("id"));
		reply.put("userId", user.getString("id"));
		reply.put("userName", user.getString("userName"));
		reply.put("key", cloud.newKey(user));
		reply.put("keyExpire", "-1");
		return reply;
	}

	/** The reply to a user-info request: the user, the locations and the services. */
	static JSONObject userInfo(JSONObject user) {
		JSONObject view = new JSONObject();
		for (String field : new String[] {"id", "userName", "firstName", "lastName", "phone", "language", "anonymous", "email"}) {
			view.put(field, user.get(field));
		}
		JSONObject reply = ok();
		reply.put("user", view);
		reply.put("locations", user.getJSONArray("locations"));
		reply.put("services", user.getJSONArray("services"));
		return reply;
	}

	/**
	 * The devices shared with friends in mode "in" but not in mode "out", each with those friends:
	 * [{"id","desc","friends":[{"friendshipId","userId","firstName","lastName","email"}]}].
	 */
	private static JSONArray sharing(JSONObject user, String in, String out) {
		Map<String, JSONObject> byDevice = new LinkedHashMap<String, JSONObject>();
		for (Object entry : user.getJSONArray("friends")) {
			JSONObject friendship = (JSONObject) entry;
			JSONArray own = friendship.getJSONArray("ownDevices");
			for (int i = 0; own != null && i < own.size(); i++) {
				JSONObject device = own.getJSONObject(i);
				List<String> events = Arrays.asList(String.valueOf(device.getString("events")).split(","));
				if (events.contains(in) && !events.contains(out)) {
					JSONObject shared = byDevice.get(device.getString("id"));
					if (shared == null) {
						shared = new JSONObject();
						shared.put("id", device.getString("id"));
						shared.put("desc", device.getString("desc"));
						shared.put("friends", new JSONArray());
						byDevice.put(device.getString("id"), shared);
					}
					JSONObject friend = new JSONObject();
					for (String field : new String[] {"friendshipId", "userId", "firstName", "lastName", "email"}) {
						friend.put(field, friendship.get(field));
					}
					shared.getJSONArray("friends").add(friend);
				}
			}
		}
		return new JSONArray(new ArrayList<Object>(byDevice.values()));
	}

	private static JSONObject updateUser(StandInCloud cloud, Call call) {
		JSONObject user = call.user;
		JSONObject data = call.params.getJSONObject("data");
		if (data == null) {
			data = call.bodyObject();
		}
		if (data.get("user") instanceof JSONObject) {
			data = data.getJSONObject("user");
		}
		// The account screen checks the current password on the phone and sends only the new one,
		// as the "password" param (and in data); an empty one leaves the password as it is.
		String newPassword = call.param("password");
		if (newPassword != null && !newPassword.isEmpty()) {
			user.put("password", newPassword);
		}
		for (String field : new String[] {"firstName", "lastName", "phone", "language", "anonymous"}) {
			if (data.containsKey(field)) {
				user.put(field, data.get(field));
			}
		}
		if (data.containsKey("email")) {
			user.getJSONObject("email").put("email", data.getString("email"));
			user.put("userName", data.getString("email"));
		}
		return ok();
	}

	private Account() {
	}
}
