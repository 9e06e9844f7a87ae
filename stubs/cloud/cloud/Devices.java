// Stand-in cloud: devices registered to a user's location.
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

import cloud.StandInCloud.Call;
import cloud.StandInCloud.Fail;

import static cloud.StandInCloud.ok;

final class Devices {

	static void addTo(StandInCloud cloud) {
		// Registers a device (a sensor, a gateway, or this phone as a camera); authToken "true"
		// asks for the token that the device then signs in with.
		cloud.on("POST", "/devices", call -> register(cloud, call));
		cloud.on("POST", "/deviceAdd", call -> register(cloud, call));
		// The devices at the user's location, as registered.
		cloud.on("GET", "/devices", call -> {
			String locationId = StandInCloud.location(call).getString("id");
			JSONArray list = new JSONArray();
			for (Object device : call.user.getJSONArray("devices")) {
				if (locationId.equals(((JSONObject) device).getString("locationId"))) {
					JSONObject view = new JSONObject((JSONObject) device);
					view.remove("authToken");
					list.add(view);
				}
			}
			JSONObject reply = ok();
			reply.put("devices", list);
			return reply;
		});
	}

	static JSONObject device(StandInCloud cloud, String id) {
		for (JSONObject user : cloud.users.values()) {
			for (Object device : user.getJSONArray("devices")) {
				if (((JSONObject) device).getString("id").equals(id)) {
					return (JSONObject) device;
				}
			}
		}
		return null;
	}

	private static JSONObject register(StandInCloud cloud, Call call) {
		String id = call.need("deviceId").replace(" ", "");
		JSONObject device = device(cloud, id);
		if (device != null && !call.user.getJSONArray("devices").contains(device)) {
			throw new Fail(StandInCloud.EXISTS, "The device " + id + " belongs to another account");
		}
		if (device == null) {
			device = new JSONObject();
			device.put("id", id);
			device.put("locationId", StandInCloud.location(call).getString("id"));
			device.put("connected", true);
			device.put("newDevice", true);
			device.put("parameters", new JSONArray());
			call.user.getJSONArray("devices").add(device);
		}
		if (call.param("deviceType") != null) {
			device.put("type", Integer.parseInt(call.param("deviceType")));
		}
		if (call.param("desc") != null) {
			device.put("desc", call.param("desc"));
		}
		JSONObject reply = ok();
		reply.put("deviceId", id);
		if ("true".equals(call.param("authToken"))) {
			device.put("authToken", UUID.randomUUID().toString());
			reply.put("authToken", device.getString("authToken"));
		}
		return reply;
	}

	private Devices() {
	}
}
