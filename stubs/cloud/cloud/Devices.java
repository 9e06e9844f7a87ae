// Stand-in cloud: devices registered to a user's location, their parameters, the location's
// electricity rate, a device's FAQ page (the goals of each device type are in Products).
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.UUID;

import cloud.StandInCloud.Call;
import cloud.StandInCloud.Fail;

import static cloud.StandInCloud.ok;

final class Devices {

	/**
	 * The device types this cloud knows, with the category that the app's device list groups
	 * them by: gateways, sensors, switches, lighting, thermostats (4), cameras (6).
	 */
	private static final int[][] TYPES = {
		{10031, 18000}, {32, 18000},
		{10014, 20000}, {10017, 20000}, {10019, 20000}, {10033, 20000}, {10034, 20000}, {130, 20000},
		{10035, 23000}, {15, 23000}, {9001, 23000}, {10036, 11000}, {10037, 4}, {23, 6}, {24, 6},
	};

	static void addTo(StandInCloud cloud) {
		// Registers a device (a sensor, a gateway, or this phone as a camera); authToken "true"
		// asks for the token that the device then signs in with. proxyId names the gateway that
		// the device reaches the cloud through.
		cloud.on("POST", "/devices", call -> register(cloud, call));
		cloud.on("POST", "/deviceAdd", call -> register(cloud, call));
		// The location's devices, each with its parameters. The device list (151) and the
		// devices screen's own list (165) read the same reply.
		cloud.on("GET", "/devices", Devices::list);
		cloud.on("GET", "/pendingDevices", Devices::list);
		cloud.on("PUT", "/device", call -> {
			JSONObject device = own(call);
			JSONObject changes = new JSONObject(call.params);
			changes.putAll(call.bodyObject());
			for (String field : new String[] {"desc", "newDevice", "goalId"}) {
				if (changes.containsKey(field)) {
					device.put(field, changes.get(field));
				}
			}
			return ok();
		});
		// Removing a gateway removes the devices paired through it.
		cloud.on("DELETE", "/device", call -> {
			JSONObject device = own(call);
			for (Iterator<Object> it = call.user.getJSONArray("devices").iterator(); it.hasNext(); ) {
				JSONObject each = (JSONObject) it.next();
				if (each == device || device.getString("id").equals(each.getString("proxyId"))) {
					it.remove();
				}
			}
			return ok();
		});
		cloud.on("GET", "/deviceParameters", call -> {
			JSONArray list = new JSONArray();
			for (Object each : call.user.getJSONArray("devices")) {
				JSONObject device = (JSONObject) each;
				if (call.param("deviceId") == null || call.param("deviceId").equals(device.getString("id"))) {
					JSONObject entry = new JSONObject();
					entry.put("deviceId", device.getString("id"));
					entry.put("parameters", device.getJSONArray("parameters"));
					list.add(entry);
				}
			}
			JSONObject reply = ok();
			reply.put("parameters", list);
			return reply;
		});
		// paramsObj {"parameters":{"param":[{"name","content"}]}}: the device takes each value; a
		// "setOnOff" command's switchOn becomes its "state".
		cloud.on("PUT", "/deviceParameters", call -> {
			JSONObject device = own(call);
			JSONObject sent = call.params.getJSONObject("paramsObj");
			if (sent == null) {
				sent = call.bodyObject();
			}
			JSONArray params = sent.getJSONObject("parameters").getJSONArray("param");
			String command = null;
			for (Object each : params) {
				JSONObject param = (JSONObject) each;
				if ("commandName".equals(param.getString("name"))) {
					command = param.getString("content");
				}
			}
			for (Object each : params) {
				JSONObject param = (JSONObject) each;
				String name = param.getString("name");
				if (!"commandName".equals(name)) {
					setParameter(device, "setOnOff".equals(command) && "switchOn".equals(name) ? "state" : name,
							param.getString("content"));
				}
			}
			return ok();
		});
		// The location's electricity rate, once one was set.
		cloud.on("GET", "/billing", call -> {
			JSONObject reply = ok();
			JSONObject billing = StandInCloud.location(call).getJSONObject("billing");
			if (billing != null) {
				reply.putAll(billing);
			}
			return reply;
		});
		cloud.on("PUT", "/billing", call -> {
			JSONObject sent = call.bodyObject();
			String value = sent.getString("value");
			if (value == null || value.isEmpty()) {
				throw new Fail(StandInCloud.BAD_PARAM, "Missing rate value");
			}
			Double.parseDouble(value);
			JSONObject location = StandInCloud.location(call);
			JSONObject billing = location.getJSONObject("billing");
			if (billing == null) {
				billing = new JSONObject();
				billing.put("billingRateId", Integer.parseInt(cloud.newId()));
				location.put("billing", billing);
			}
			billing.put("billingRateValue", value);
			return ok();
		});
		// Activation of a device that reaches the cloud by itself (an energy gateway): the app asks
		// for the location's activation info for a device type, a new key each time; the device
		// then presents the key at the uri given and is registered to that location.
		cloud.on("GET", "/deviceActivation", call -> {
			JSONObject location = StandInCloud.location(call);
			if (location.getJSONObject("activations") == null) {
				location.put("activations", new JSONObject());
			}
			String activationKey = UUID.randomUUID().toString().replace("-", "");
			location.getJSONObject("activations").put(activationKey, call.need("deviceType"));
			java.net.URI server = java.net.URI.create(cloud.url());
			JSONObject reply = ok();
			reply.put("host", server.getHost());
			reply.put("port", String.valueOf(server.getPort()));
			reply.put("uri", server.getPath() + "/cloud/json/deviceActivation");
			reply.put("ssl", "false");
			reply.put("deviceActivationKey", activationKey);
			return reply;
		});
		// A device's page with content=faq, for the user whose temporary key opened it: the
		// questions on its product.
		cloud.onPage("/devices/device.html", call -> {
			call.user = cloud.keyUser(call, "tempKey");
			JSONObject device = own(call);
			if (!"faq".equals(call.param("content"))) {
				throw new Fail(StandInCloud.NOT_FOUND, "No page " + call.param("content") + " of a device");
			}
			return StandInCloud.page(device.getString("desc"), Products.faq(device.getString("type")));
		});
		cloud.onOpen("POST", "/deviceActivation", call -> {
			String activationKey = call.need("activationKey");
			for (JSONObject user : cloud.users.values()) {
				for (Object each : user.getJSONArray("locations")) {
					JSONObject location = (JSONObject) each;
					if (location.getJSONObject("activations") != null
							&& location.getJSONObject("activations").containsKey(activationKey)) {
						call.user = user;
						call.params.put("locationId", location.getString("id"));
						return register(cloud, call);
					}
				}
			}
			throw new Fail(StandInCloud.NOT_FOUND, "Unknown activation key");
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

	/** The signed-in user's device that the call names. */
	/**
	 * A device's own page (its product's page for the device "id"), for the user whose temporary
	 * key opened it: its name, whether it is connected, and its parameters.
	 */
	static String page(StandInCloud cloud, Call call) {
		call.user = cloud.keyUser(call, "tempKey");
		call.params.put("deviceId", call.need("id"));
		JSONObject device = own(call);
		StringBuilder text = new StringBuilder(device.getBooleanValue("connected") ? "<p>Connected</p><ul>" : "<p>Not connected</p><ul>");
		for (Object each : device.getJSONArray("parameters")) {
			text.append("<li>").append(((JSONObject) each).getString("name")).append(": ").append(((JSONObject) each).getString("value")).append("</li>");
		}
		return StandInCloud.page(device.getString("desc"), text.append("</ul>").toString());
	}

	private static JSONObject own(Call call) {
		String id = call.need("deviceId").replace(" ", "");
		for (Object device : call.user.getJSONArray("devices")) {
			if (((JSONObject) device).getString("id").equals(id)) {
				return (JSONObject) device;
			}
		}
		throw new Fail(StandInCloud.NOT_FOUND, "Unknown device " + id);
	}

	private static void setParameter(JSONObject device, String name, String value) {
		JSONArray parameters = device.getJSONArray("parameters");
		for (Object each : parameters) {
			if (name.equals(((JSONObject) each).getString("name"))) {
				((JSONObject) each).put("value", value);
				return;
			}
		}
		JSONObject parameter = new JSONObject();
		parameter.put("name", name);
		parameter.put("value", value);
		parameters.add(parameter);
	}

	private static JSONObject list(Call call) {
		String locationId = StandInCloud.location(call).getString("id");
		JSONArray devices = new JSONArray();
		for (Object each : call.user.getJSONArray("devices")) {
			JSONObject device = (JSONObject) each;
			if (!locationId.equals(device.getString("locationId"))) {
				continue;
			}
			JSONObject view = new JSONObject();
			view.put("id", device.getString("id"));
			view.put("type", device.getIntValue("type"));
			for (int[] type : TYPES) {
				if (type[0] == device.getIntValue("type")) {
					view.put("typeCategory", type[1]);
				}
			}
			view.put("desc", device.getString("desc"));
			view.put("locationId", locationId);
			view.put("proxyId", device.getString("proxyId"));
			view.put("goalId", device.getIntValue("goalId"));
			view.put("connected", device.getBooleanValue("connected"));
			view.put("newDevice", device.getBooleanValue("newDevice"));
			view.put("shared", false);
			view.put("parameters", device.getJSONArray("parameters"));
			devices.add(view);
		}
		JSONObject reply = ok();
		reply.put("devices", devices);
		return reply;
	}

	private static JSONObject register(StandInCloud cloud, Call call) {
		String id = call.need("deviceId").replace(" ", "");
		JSONObject device = device(cloud, id);
		if (device != null && !call.user.getJSONArray("devices").contains(device)) {
			throw new Fail(StandInCloud.EXISTS, "The device " + id + " belongs to another account");
		}
		if (device == null) {
			// A device this cloud doesn't hold yet is made only when the call says what it is.
			call.need("deviceType");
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
		if (call.param("proxyId") != null) {
			device.put("proxyId", call.param("proxyId"));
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
