// Stand-in cloud: the phrases rules are built from, and each user's rules.
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import cloud.StandInCloud.Call;
import cloud.StandInCloud.Fail;

import static cloud.StandInCloud.ok;

/**
 * The rule phrases (triggers, states and actions, each with its parameters) and the rules a user
 * saves from them. A rule is stored as the app sent it; the rule list answers each trigger, state
 * and action with its phrase's name, texts, display code and parameter categories.
 */
final class Rules {

	/** Device types: leak sensor, temperature sensors, gateway, and the types that act (plugs, dimmer, cameras). */
	private static final int[] LEAK = {10017}, TEMPERATURE = {10033, 10034}, GATEWAY = {10031},
			SENSORS = {10017, 10033, 10034, 10031}, PLUGS = {10035, 15}, DIMMER = {10036}, CAMERAS = {23, 24};

	/** The modes, as {value, name}. */
	private static final String[][] MODES = {{"HOME", "Home"}, {"AWAY", "Away"}, {"VACATION", "Vacation"}, {"SLEEP", "Sleep"}, {"STAY", "Stay"}};

	/**
	 * The phrases: list, id, display code, name, text, past text, the device types it applies to
	 * (none: no device), then its parameters as {name, category, value, question, min, max, and the
	 * values it takes as {value, name}}. Category 5 is a device id (its values are the user's
	 * devices of those types), 1 a value the user gives, 2 the location. A text names a
	 * parameter's value as $name. The texts are the app's own where it has one.
	 */
	private static final Object[][] PHRASES = {
		{"triggers", 100, 11, "Time is trigger", "the time is $schedule", null, null,
				new Object[][] {{"schedule", 1, "0 0 8 ? * * *", "What time?", null, null}}},
		{"triggers", 101, 12, "Mode change trigger", "I go into $event mode", "went into $event mode", null,
				new Object[][] {{"event", 1, "HOME", "Which mode?", null, null, MODES}, {"locationId", 2, null, null, null, null}}},
		{"triggers", 110, 13, "RS trigger leak detected", "detects a leak", " detected a leak", LEAK, device()},
		{"triggers", 111, 13, "RS trigger leak not detected", "becomes dry", " became dry", LEAK, device()},
		{"triggers", 112, 13, "RS trigger temperature goes above", "goes above $value degC", " went above $value degC", TEMPERATURE,
				device(new Object[] {"value", 1, "25", "What temperature in degrees Celsius?", "-20", "60"})},
		{"triggers", 113, 13, "RS trigger temperature goes above Fahrenheit", "goes above $value degF", " went above $value degF", TEMPERATURE,
				device(new Object[] {"value", 1, "77", "What temperature in degrees Fahrenheit?", "-4", "140"})},
		{"triggers", 114, 13, "RS trigger temperature goes below", "goes below $value degC", " went below $value degC", TEMPERATURE,
				device(new Object[] {"value", 1, "5", "What temperature in degrees Celsius?", "-20", "60"})},
		{"triggers", 115, 13, "RS trigger temperature goes below Fahrenheit", "goes below $value degF", " went below $value degF", TEMPERATURE,
				device(new Object[] {"value", 1, "41", "What temperature in degrees Fahrenheit?", "-4", "140"})},
		{"triggers", 116, 14, "Gateway does not send data timer", "sends no data for $hours hours", " sent no data for $hours hours", GATEWAY,
				device(new Object[] {"hours", 1, "2", "Does not send data for how many hours?", "1", "24"})},
		{"triggers", 117, 13, "Smart plug turned on trigger", "turns on", " turned on", PLUGS, device()},
		{"triggers", 118, 13, "Smart plug turned off trigger", "turns off", " turned off", PLUGS, device()},
		{"states", 200, 22, "Mode state", "I am in $event mode", "were in $event mode", null,
				new Object[][] {{"event", 1, "HOME", "Which mode?", null, null, MODES}, {"locationId", 2, null, null, null, null}}},
		{"states", 210, 23, "RS state is detecting leak", "is detecting a leak", " was detecting a leak", LEAK, device()},
		{"states", 211, 23, "RS state is dry", "is dry", " was dry", LEAK, device()},
		{"states", 212, 23, "RS state temperature is above", "is above $value degC", " was above $value degC", TEMPERATURE,
				device(new Object[] {"value", 1, "25", "What temperature in degrees Celsius?", "-20", "60"})},
		{"states", 213, 23, "RS state temperature is above Fahrenheit", "is above $value degF", " was above $value degF", TEMPERATURE,
				device(new Object[] {"value", 1, "77", "What temperature in degrees Fahrenheit?", "-4", "140"})},
		{"states", 214, 23, "RS state temperature is below", "is below $value degC", " was below $value degC", TEMPERATURE,
				device(new Object[] {"value", 1, "5", "What temperature in degrees Celsius?", "-20", "60"})},
		{"states", 215, 23, "RS state temperature is below Fahrenheit", "is below $value degF", " was below $value degF", TEMPERATURE,
				device(new Object[] {"value", 1, "41", "What temperature in degrees Fahrenheit?", "-4", "140"})},
		{"states", 216, 23, "Device is online state", "is online", "was online", SENSORS, device()},
		{"states", 217, 23, "Device is offline state", "is offline", "was offline", SENSORS, device()},
		{"states", 218, 23, "Presence camera motion detection disabled state", "is not detecting motion", " was not detecting motion", CAMERAS, device()},
		{"actions", 300, 31, "Push notification action", "send a notification to my phone", null, null,
				new Object[][] {{"location", 2, null, null, null, null}, {"text", 1, null, null, null, null}}},
		{"actions", 301, 32, "Email action", "send me an email", null, null,
				new Object[][] {{"location", 2, null, null, null, null}, {"text", 1, null, null, null, null}}},
		{"actions", 302, 34, "Set mode action", "set my mode to $event", null, null,
				new Object[][] {{"event", 1, "HOME", "Which mode?", null, null, MODES}, {"locationId", 2, null, null, null, null}}},
		{"actions", 303, 35, "Call center alert action", "alert the call center", null, SENSORS, device()},
		{"actions", 310, 33, "Smart plug turn on action binary", "turns on", null, PLUGS, device()},
		{"actions", 311, 33, "Smart plug turn off action binary", "turns off", null, PLUGS, device()},
		{"actions", 312, 33, "LED bulb change brightness action", "changes its brightness to $level percent", null, DIMMER,
				device(new Object[] {"level", 1, "50", "Brightness level", "1", "100"})},
		{"actions", 313, 33, "Presence camera take a picture", "takes a picture", null, CAMERAS, device()},
	};

	/** The device-id parameter, followed by the given ones. */
	private static Object[][] device(Object[]... more) {
		Object[][] params = new Object[more.length + 1][];
		params[0] = new Object[] {"deviceId", 5, null, "Which device?", null, null};
		System.arraycopy(more, 0, params, 1, more.length);
		return params;
	}

	static void addTo(StandInCloud cloud) {
		// The phrases, with the user's devices as the values of each device-id parameter.
		cloud.on("GET", "/rulePhrases", call -> {
			JSONObject reply = ok();
			for (String list : new String[] {"triggers", "states", "actions"}) {
				reply.put(list, new JSONArray());
			}
			for (Object[] phrase : PHRASES) {
				reply.getJSONArray((String) phrase[0]).add(phrase(call, phrase));
			}
			return reply;
		});
		cloud.on("GET", "/rules", call -> {
			JSONArray rules = new JSONArray();
			for (Object rule : call.user.getJSONArray("rules")) {
				rules.add(view(call, (JSONObject) rule));
			}
			JSONObject reply = ok();
			reply.put("rules", rules);
			return reply;
		});
		cloud.on("GET", "/rule", call -> {
			JSONObject reply = ok();
			reply.put("rule", view(call, own(call)));
			return reply;
		});
		// body {"rule":{...}}: stored as sent, with a new id.
		cloud.on("POST", "/rules", call -> {
			JSONObject rule = sent(call);
			rule.put("id", Integer.parseInt(cloud.newId()));
			call.user.getJSONArray("rules").add(rule);
			JSONObject reply = ok();
			reply.put("ruleId", rule.getIntValue("id"));
			return reply;
		});
		cloud.on("PUT", "/rules", call -> {
			JSONObject rule = own(call);
			JSONObject changed = sent(call);
			changed.put("id", rule.getIntValue("id"));
			JSONArray rules = call.user.getJSONArray("rules");
			rules.set(rules.indexOf(rule), changed);
			return ok();
		});
		cloud.on("PUT", "/ruleAttributes", call -> {
			JSONObject rule = own(call);
			String status = call.need("status");
			if (!"1".equals(status) && !"2".equals(status)) {
				throw new Fail(StandInCloud.BAD_PARAM, "Status must be 1 (on) or 2 (off)");
			}
			rule.put("status", Integer.parseInt(status));
			return ok();
		});
		cloud.on("DELETE", "/rules", call -> {
			call.user.getJSONArray("rules").remove(own(call));
			return ok();
		});
	}

	/** The rule that the request's body holds; a rule needs a trigger and an action. */
	private static JSONObject sent(Call call) {
		JSONObject rule = call.bodyObject().getJSONObject("rule");
		if (rule == null || rule.getJSONObject("trigger") == null || rule.getJSONObject("actions") == null) {
			throw new Fail(StandInCloud.BAD_PARAM, "A rule needs a trigger and an action");
		}
		return rule;
	}

	/** The signed-in user's rule that the call names. */
	private static JSONObject own(Call call) {
		String id = call.need("ruleId");
		for (Object rule : call.user.getJSONArray("rules")) {
			if (id.equals(((JSONObject) rule).getString("id"))) {
				return (JSONObject) rule;
			}
		}
		throw new Fail(StandInCloud.NOT_FOUND, "Unknown rule " + id);
	}

	private static Object[] phrase(int id) {
		for (Object[] phrase : PHRASES) {
			if ((Integer) phrase[1] == id) {
				return phrase;
			}
		}
		return null;
	}

	private static JSONObject phrase(Call call, Object[] phrase) {
		JSONObject view = new JSONObject();
		view.put("id", phrase[1]);
		view.put("display", phrase[2]);
		view.put("name", phrase[3]);
		view.put("desc", phrase[4]);
		view.put("past", phrase[5]);
		JSONArray parameters = new JSONArray();
		for (Object[] param : (Object[][]) phrase[7]) {
			JSONObject parameter = new JSONObject();
			parameter.put("name", param[0]);
			parameter.put("category", param[1]);
			parameter.put("value", param[2]);
			parameter.put("desc", param[3]);
			parameter.put("minValue", param[4]);
			parameter.put("maxValue", param[5]);
			if ((Integer) param[1] == 5) {
				parameter.put("values", devices(call, (int[]) phrase[6]));
			} else if (param.length > 6) {
				JSONArray values = new JSONArray();
				for (String[] each : (String[][]) param[6]) {
					JSONObject value = new JSONObject();
					value.put("id", each[0]);
					value.put("name", each[1]);
					values.add(value);
				}
				parameter.put("values", values);
			}
			parameters.add(parameter);
		}
		view.put("parameters", parameters);
		return view;
	}

	/** The user's devices at the location, of the given types, as {id, name}. */
	private static JSONArray devices(Call call, int[] types) {
		String locationId = StandInCloud.location(call).getString("id");
		JSONArray values = new JSONArray();
		for (Object each : call.user.getJSONArray("devices")) {
			JSONObject device = (JSONObject) each;
			for (int type : types) {
				if (type == device.getIntValue("type") && locationId.equals(device.getString("locationId"))) {
					JSONObject value = new JSONObject();
					value.put("id", device.getString("id"));
					value.put("name", device.getString("desc"));
					values.add(value);
				}
			}
		}
		return values;
	}

	/** A stored rule as the rule list reads it. */
	private static JSONObject view(Call call, JSONObject rule) {
		JSONObject view = new JSONObject();
		view.put("id", rule.getIntValue("id"));
		view.put("name", rule.getString("name"));
		view.put("status", rule.getIntValue("status"));
		view.put("timeZone", rule.getString("timeZone"));
		view.put("trigger", property(call, rule.getJSONObject("trigger")));
		JSONObject states = rule.getJSONObject("states");
		if (states != null && states.getJSONArray("and") != null) {
			JSONArray and = new JSONArray();
			for (Object group : states.getJSONArray("and")) {
				JSONObject each = new JSONObject();
				each.put("state", properties(call, ((JSONObject) group).getJSONArray("state")));
				and.add(each);
			}
			JSONObject viewStates = new JSONObject();
			viewStates.put("and", and);
			view.put("states", viewStates);
		}
		view.put("actions", properties(call, rule.getJSONObject("actions").getJSONArray("action")));
		if (rule.getJSONArray("calendar") != null) {
			view.put("calendars", rule.getJSONArray("calendar"));
		}
		return view;
	}

	private static JSONArray properties(Call call, JSONArray sent) {
		JSONArray list = new JSONArray();
		if (sent != null) {
			for (Object each : sent) {
				list.add(property(call, (JSONObject) each));
			}
		}
		return list;
	}

	/**
	 * A trigger, state or action as sent {id, parameter}, with its phrase's display code, texts
	 * (the values put in) and name; a device phrase is named by its device.
	 */
	private static JSONObject property(Call call, JSONObject sent) {
		Object[] phrase = phrase(sent.getIntValue("id"));
		JSONObject view = new JSONObject();
		view.put("id", sent.getIntValue("id"));
		String name = phrase != null ? (String) phrase[3] : null;
		String desc = phrase != null ? (String) phrase[4] : null;
		String past = phrase != null ? (String) phrase[5] : null;
		JSONArray parameters = new JSONArray();
		JSONArray sentParameters = sent.getJSONArray("parameter");
		for (Object each : sentParameters != null ? sentParameters : new JSONArray()) {
			JSONObject param = (JSONObject) each;
			Object[] known = parameter(phrase, param.getString("name"));
			String value = param.getString("value");
			JSONObject parameter = new JSONObject();
			parameter.put("name", param.getString("name"));
			parameter.put("value", value);
			parameter.put("category", known != null ? known[1] : 0);
			parameters.add(parameter);
			if (known != null && (Integer) known[1] == 5) {
				name = null;
				for (Object device : call.user.getJSONArray("devices")) {
					if (((JSONObject) device).getString("id").equals(value)) {
						name = ((JSONObject) device).getString("desc");
					}
				}
			}
			String shown = valueName(known, value);
			if (shown != null && desc != null) {
				desc = desc.replace("$" + param.getString("name"), shown);
			}
			if (shown != null && past != null) {
				past = past.replace("$" + param.getString("name"), shown);
			}
		}
		if (phrase != null) {
			view.put("display", phrase[2]);
		}
		view.put("name", name);
		// A rule's texts show the units as the app does.
		view.put("desc", desc != null ? desc.replace("degC", "°C").replace("degF", "°F") : null);
		view.put("past", past != null ? past.replace("degC", "°C").replace("degF", "°F") : null);
		view.put("parameters", parameters);
		return view;
	}

	/** The phrase's parameter of that name, or null. */
	private static Object[] parameter(Object[] phrase, String name) {
		if (phrase != null) {
			for (Object[] param : (Object[][]) phrase[7]) {
				if (param[0].equals(name)) {
					return param;
				}
			}
		}
		return null;
	}

	/** The name of the value where the parameter names its values, else the value. */
	private static String valueName(Object[] param, String value) {
		if (param != null && param.length > 6) {
			for (String[] each : (String[][]) param[6]) {
				if (each[0].equals(value)) {
					return each[1];
				}
			}
		}
		return value;
	}

	private Rules() {
	}
}
