// Stand-in cloud: friendships between accounts, the devices each side shares in them, blocking, and
// the files that the user's own and shared devices hold.
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import cloud.StandInCloud.Call;
import cloud.StandInCloud.Fail;

import static cloud.StandInCloud.ok;

/**
 * A friendship joins two accounts under one friendshipId; each side keeps its own entry in its
 * "friends": {"friendshipId","userId","firstName","lastName","email","blocked","ownDevices":[{"id",
 * "desc","type","events"}],"muted":[device id]}, where ownDevices are the devices this side shares
 * and the modes it shares them in. A friend's devices reach the user while neither side blocks the
 * other. An address with no account yet is kept in the inviter's "invites" and becomes a
 * friendship once an account has that address and either side lists its friends.
 */
public final class Friends {

	static void addTo(StandInCloud cloud) {
		// body {"emails":[...]}: an account becomes a friend at once; an address without one is
		// invited. An address that already is a friend, or the user's own, refuses the request.
		cloud.on("POST", "/friends", call -> {
			JSONObject sent = new JSONObject(call.params);
			sent.putAll(call.bodyObject());
			JSONArray emails = sent.getJSONArray("emails");
			if (emails == null || emails.isEmpty()) {
				throw new Fail(StandInCloud.BAD_PARAM, "Missing emails");
			}
			for (Object email : emails) {
				JSONObject other = cloud.userByName(String.valueOf(email));
				if (other == call.user) {
					throw new Fail(StandInCloud.BAD_PARAM, "You cannot add yourself as a friend");
				}
				if (other != null && entry(call.user, other.getString("id")) != null) {
					throw new Fail(StandInCloud.EXISTS, email + " already is a friend");
				}
			}
			for (Object email : emails) {
				JSONObject other = cloud.userByName(String.valueOf(email));
				if (other != null && entry(call.user, other.getString("id")) == null) {
					befriend(cloud, call.user, other);
				} else if (other == null && !invites(call.user).contains(String.valueOf(email).toLowerCase())) {
					invites(call.user).add(String.valueOf(email).toLowerCase());
				}
			}
			return ok();
		});
		cloud.on("GET", "/friends", call -> {
			acceptInvites(cloud, call.user);
			JSONArray friends = new JSONArray();
			for (Object each : call.user.getJSONArray("friends")) {
				friends.add(view(cloud, call.user, (JSONObject) each));
			}
			JSONObject reply = ok();
			reply.put("friends", friends);
			return reply;
		});
		// params friendshipId; body {"friend":{"blocked","ownDevices":[{"id","events"}],
		// "friendDevices":[{"id","mute"}]}}: a shared device takes the modes given (none: no longer
		// shared), a friend's device its mute; devices not named stay as they were.
		cloud.on("PUT", "/friends", call -> {
			JSONObject entry = named(call);
			JSONObject sent = new JSONObject(call.params);
			sent.putAll(call.bodyObject());
			JSONObject friend = sent.getJSONObject("friend");
			if (friend == null) {
				throw new Fail(StandInCloud.BAD_PARAM, "Missing friend");
			}
			if (friend.containsKey("blocked")) {
				entry.put("blocked", friend.getBooleanValue("blocked"));
			}
			JSONArray own = friend.getJSONArray("ownDevices");
			for (int i = 0; own != null && i < own.size(); i++) {
				share(call.user, entry, own.getJSONObject(i).getString("id"), own.getJSONObject(i).getString("events"));
			}
			JSONArray theirs = friend.getJSONArray("friendDevices");
			for (int i = 0; theirs != null && i < theirs.size(); i++) {
				String id = theirs.getJSONObject(i).getString("id");
				entry.getJSONArray("muted").remove(id);
				if (theirs.getJSONObject(i).getBooleanValue("mute")) {
					entry.getJSONArray("muted").add(id);
				}
			}
			return ok();
		});
		// Ends the friendship on both sides.
		cloud.on("DELETE", "/friends", call -> {
			JSONObject entry = named(call);
			call.user.getJSONArray("friends").remove(entry);
			JSONObject other = cloud.users.get(entry.getString("userId"));
			if (other != null) {
				other.getJSONArray("friends").remove(entry(other, call.user.getString("id")));
			}
			return ok();
		});
		cloud.on("DELETE", "/friends/devices", call -> {
			JSONObject entry = named(call);
			share(call.user, entry, call.need("deviceId"), "");
			return ok();
		});
		cloud.on("PUT", "/friends/block", call -> {
			named(call).put("blocked", Boolean.parseBoolean(call.need("blocked")));
			return ok();
		});
		cloud.on("GET", "/userByEmail", call -> {
			JSONObject other = cloud.userByName(call.need("email"));
			if (other == null) {
				throw new Fail(StandInCloud.NOT_FOUND, "No account for " + call.param("email"));
			}
			JSONObject user = new JSONObject();
			user.put("userId", Integer.parseInt(other.getString("id")));
			user.put("firstName", other.getString("firstName"));
			user.put("lastName", other.getString("lastName"));
			user.put("email", other.getJSONObject("email").getString("email"));
			user.put("emailVerified", Boolean.parseBoolean(other.getJSONObject("email").getString("verified")));
			JSONObject reply = ok();
			reply.put("user", user);
			return reply;
		});
		// params sortBy (a file field, e.g. creationTime), sortOrder, firstRow, rowCount; reply
		// {"collectionTotalSize","fileList":[{"id","name","type","creationDate","shared",
		// "deviceInfoList":[{"deviceId","deviceType","description"}]}]}: the files of the user's
		// own devices and of those that friends share with the user.
		cloud.on("GET", "/files", call -> files(cloud, call));
	}

	/**
	 * A test's own call: the device (of whichever account owns it) records a file, as its own
	 * upload to the cloud would. Returns the file's id.
	 */
	public static String putFile(StandInCloud cloud, String deviceId, String name, String type) {
		synchronized (cloud) {
			for (JSONObject user : cloud.users.values()) {
				for (Object each : user.getJSONArray("devices")) {
					if (deviceId.equals(((JSONObject) each).getString("id"))) {
						JSONObject file = new JSONObject();
						file.put("id", cloud.newId());
						file.put("deviceId", deviceId);
						file.put("name", name);
						file.put("type", type);
						file.put("creationTime", System.currentTimeMillis());
						user.getJSONArray("files").add(file);
						return file.getString("id");
					}
				}
			}
			throw new IllegalArgumentException("No device " + deviceId);
		}
	}

	private static JSONArray invites(JSONObject user) {
		if (user.getJSONArray("invites") == null) {
			user.put("invites", new JSONArray());
		}
		return user.getJSONArray("invites");
	}

	/** The user's own invites whose address now has an account, and those of others to the user. */
	private static void acceptInvites(StandInCloud cloud, JSONObject user) {
		for (Object email : new ArrayList<Object>(invites(user))) {
			JSONObject other = cloud.userByName(String.valueOf(email));
			if (other != null) {
				invites(user).remove(email);
				if (other != user && entry(user, other.getString("id")) == null) {
					befriend(cloud, user, other);
				}
			}
		}
		String own = user.getString("userName").toLowerCase();
		for (JSONObject other : cloud.users.values()) {
			if (other != user && invites(other).remove(own) && entry(user, other.getString("id")) == null) {
				befriend(cloud, other, user);
			}
		}
	}

	private static void befriend(StandInCloud cloud, JSONObject one, JSONObject two) {
		int friendshipId = Integer.parseInt(cloud.newId());
		one.getJSONArray("friends").add(newEntry(friendshipId, two));
		two.getJSONArray("friends").add(newEntry(friendshipId, one));
	}

	private static JSONObject newEntry(int friendshipId, JSONObject friend) {
		JSONObject entry = new JSONObject();
		entry.put("friendshipId", friendshipId);
		entry.put("userId", friend.getString("id"));
		entry.put("blocked", false);
		entry.put("ownDevices", new JSONArray());
		entry.put("muted", new JSONArray());
		names(entry, friend);
		return entry;
	}

	/** The friend's names and address as the friend's account now holds them. */
	private static void names(JSONObject entry, JSONObject friend) {
		entry.put("firstName", friend.getString("firstName"));
		entry.put("lastName", friend.getString("lastName"));
		entry.put("email", friend.getJSONObject("email").getString("email"));
	}

	/** The user's entry for the friendship with that account, or null. */
	private static JSONObject entry(JSONObject user, String friendUserId) {
		for (Object each : user.getJSONArray("friends")) {
			if (friendUserId.equals(((JSONObject) each).getString("userId"))) {
				return (JSONObject) each;
			}
		}
		return null;
	}

	/** The signed-in user's entry for the friendship that the call names. */
	private static JSONObject named(Call call) {
		String id = call.need("friendshipId");
		for (Object each : call.user.getJSONArray("friends")) {
			if (id.equals(((JSONObject) each).getString("friendshipId"))) {
				return (JSONObject) each;
			}
		}
		throw new Fail(StandInCloud.NOT_FOUND, "Unknown friendship " + id);
	}

	/** Shares the user's device in the modes given ("HOME,AWAY"), or stops sharing it when none. */
	private static void share(JSONObject user, JSONObject entry, String deviceId, String events) {
		JSONObject device = null;
		for (Object each : user.getJSONArray("devices")) {
			if (((JSONObject) each).getString("id").equals(deviceId)) {
				device = (JSONObject) each;
			}
		}
		if (device == null) {
			throw new Fail(StandInCloud.NOT_FOUND, "Unknown device " + deviceId);
		}
		JSONArray own = entry.getJSONArray("ownDevices");
		own.removeIf(shared -> deviceId.equals(((JSONObject) shared).getString("id")));
		if (events != null && !events.isEmpty()) {
			JSONObject shared = new JSONObject();
			shared.put("id", deviceId);
			shared.put("desc", device.getString("desc"));
			shared.put("type", device.getIntValue("type"));
			shared.put("events", events);
			own.add(shared);
		}
	}

	/** One friend as the list answers it (see Routes, 291). */
	private static JSONObject view(StandInCloud cloud, JSONObject user, JSONObject entry) {
		JSONObject friend = cloud.users.get(entry.getString("userId"));
		names(entry, friend);
		// The user's devices as they are now: a device removed since is no longer shared.
		JSONArray own = entry.getJSONArray("ownDevices");
		own.removeIf(shared -> device(user, ((JSONObject) shared).getString("id")) == null);
		for (Object shared : own) {
			((JSONObject) shared).put("desc", device(user, ((JSONObject) shared).getString("id")).getString("desc"));
		}
		JSONObject view = new JSONObject();
		for (String field : new String[] {"friendshipId", "userId", "firstName", "lastName", "email", "blocked"}) {
			view.put(field, entry.get(field));
		}
		view.put("ownDevices", own);
		view.put("friendDevices", reaching(friend, user, entry));
		return view;
	}

	/** The friend's devices that reach the user, each with the user's mute. */
	private static JSONArray reaching(JSONObject friend, JSONObject user, JSONObject entry) {
		JSONArray devices = new JSONArray();
		JSONObject theirs = entry(friend, user.getString("id"));
		if (theirs == null || theirs.getBooleanValue("blocked") || entry.getBooleanValue("blocked")) {
			return devices;
		}
		for (Object each : theirs.getJSONArray("ownDevices")) {
			JSONObject shared = (JSONObject) each;
			JSONObject device = device(friend, shared.getString("id"));
			if (device != null) {
				JSONObject view = new JSONObject();
				view.put("id", shared.getString("id"));
				view.put("desc", device.getString("desc"));
				view.put("type", device.getIntValue("type"));
				view.put("events", shared.getString("events"));
				view.put("mute", entry.getJSONArray("muted").contains(shared.getString("id")));
				devices.add(view);
			}
		}
		return devices;
	}

	private static JSONObject device(JSONObject user, String id) {
		for (Object each : user.getJSONArray("devices")) {
			if (((JSONObject) each).getString("id").equals(id)) {
				return (JSONObject) each;
			}
		}
		return null;
	}

	private static JSONObject files(StandInCloud cloud, Call call) {
		List<JSONObject> files = new ArrayList<JSONObject>();
		List<JSONObject> owners = new ArrayList<JSONObject>();
		owners.add(call.user);
		for (Object each : call.user.getJSONArray("friends")) {
			JSONObject friend = cloud.users.get(((JSONObject) each).getString("userId"));
			if (friend != null) {
				owners.add(friend);
			}
		}
		for (JSONObject owner : owners) {
			JSONArray reaching = owner == call.user ? null
					: reaching(owner, call.user, entry(call.user, owner.getString("id")));
			for (Object each : owner.getJSONArray("files")) {
				JSONObject file = (JSONObject) each;
				JSONObject device = device(owner, file.getString("deviceId"));
				boolean shared = reaching != null && reaching.stream()
						.anyMatch(d -> ((JSONObject) d).getString("id").equals(file.getString("deviceId")));
				if (device != null && (owner == call.user || shared)) {
					JSONObject view = new JSONObject();
					view.put("id", file.getString("id"));
					view.put("name", file.getString("name"));
					view.put("type", file.getString("type"));
					view.put("creationTime", file.getLongValue("creationTime"));
					view.put("creationDate", String.valueOf(file.getLongValue("creationTime")));
					view.put("shared", owner == call.user ? 0 : 1);
					JSONObject deviceInfo = new JSONObject();
					deviceInfo.put("deviceId", device.getString("id"));
					deviceInfo.put("deviceType", device.getIntValue("type"));
					deviceInfo.put("description", device.getString("desc"));
					JSONArray deviceInfoList = new JSONArray();
					deviceInfoList.add(deviceInfo);
					view.put("deviceInfoList", deviceInfoList);
					files.add(view);
				}
			}
		}
		String sortBy = call.param("sortBy") != null ? call.param("sortBy") : "creationTime";
		Comparator<JSONObject> order = Comparator.comparing(file -> String.valueOf(file.get(sortBy)));
		if ("creationTime".equals(sortBy)) {
			order = Comparator.comparingLong(file -> file.getLongValue("creationTime"));
		}
		files.sort("desc".equalsIgnoreCase(call.param("sortOrder")) ? order.reversed() : order);
		int first = call.param("firstRow") != null ? Integer.parseInt(call.param("firstRow")) : 0;
		int count = call.param("rowCount") != null ? Integer.parseInt(call.param("rowCount")) : files.size();
		JSONArray page = new JSONArray();
		for (int i = first; i < files.size() && i < first + count; i++) {
			page.add(files.get(i));
		}
		JSONObject reply = ok();
		reply.put("collectionTotalSize", files.size());
		reply.put("fileList", page);
		return reply;
	}

	private Friends() {
	}
}
