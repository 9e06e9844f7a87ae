// Stand-in cloud: the product catalogue that the app adds devices from, the goals of each device
// type with their installation text, and the third-party apps a user can link.
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import cloud.StandInCloud.Fail;

import static cloud.StandInCloud.ok;

/**
 * Plain tables the cloud holds: products (grouped, each with its attributes), goals by device
 * type, and third-party apps. Nothing here changes while the cloud runs.
 */
final class Products {

	/**
	 * The catalogue in its groups: group, device type, name, category (20000: a sensor that pairs
	 * through a gateway; "" for none).
	 */
	private static final Object[][] PRODUCTS = {
		{"Gateways", 10031, "Presence Gateway", "20000"},
		{"Sensors", 10033, "Temperature Sensor", "20000"},
		{"Sensors", 10034, "Humidity Sensor", "20000"},
		{"Sensors", 10017, "Water Leak Sensor", "20000"},
		{"Sensors", 130, "Lint Alert", ""},
		{"Energy", 10035, "Smart Plug", ""},
		{"Energy", 10036, "Light Bulb", ""},
		{"Energy", 10037, "Thermostat", ""},
		{"Energy", 1004, "TED Energy Gateway", ""},
		{"Energy", 1100, "Blue Line Power Monitor", ""},
		{"Apps", 200, "Green Button Utility", ""},
	};

	/** Goals by device type: type, goal id, name, description, categories (letters), device usage. */
	private static final Object[][] GOALS = {
		{10017, 1, "Basement", "Know when water reaches the basement floor.", "S", 1},
		{10017, 2, "Water heater", "Know when the water heater leaks.", "LE", 2},
		{10017, 3, "Under the sink", "Know when a pipe under the sink drips.", "L", 3},
		{10033, 4, "Freeze warning", "Know when a room gets cold enough for pipes to freeze.", "S", 1},
		{10033, 5, "Comfort", "Know when a loved one's room is too hot or too cold.", "CH", 2},
	};

	/** Installation text by goal id. */
	private static final String[] INSTALLATION = {
		"",
		"<p>Lay the sensor flat on the floor at the lowest point of the basement.</p>",
		"<p>Lay the sensor flat on the floor next to the water heater.</p>",
		"<p>Lay the sensor flat in the cabinet under the sink, below the pipes.</p>",
		"<p>Place the sensor on an outside wall, away from the heating.</p>",
		"<p>Place the sensor on a shelf in the room, away from the window.</p>",
	};

	/** Third-party apps: id, name, Green Button, icon path on the server. */
	private static final String[][] APPS = {
		{"101", "City Power and Light", "true", "/img/apps/city-power.png"},
		{"102", "Valley Energy", "true", "/img/apps/valley-energy.png"},
	};

	static void addTo(StandInCloud cloud) {
		// params attrName (only products that carry that attribute), organizationId; reply
		// {"products":[product]}, a group's separator {"separator":true,"separatorName"} before
		// its products {"deviceTypeId","name","attributes":[{"attrName","attrValue"}]}.
		cloud.on("GET", "/products", call -> {
			JSONArray products = new JSONArray();
			String group = null;
			for (Object[] row : PRODUCTS) {
				JSONObject product = product(cloud, row);
				if (call.param("attrName") != null && !has(product, call.param("attrName"))) {
					continue;
				}
				if (!row[0].equals(group)) {
					group = (String) row[0];
					JSONObject separator = new JSONObject();
					separator.put("separator", true);
					separator.put("separatorName", group);
					products.add(separator);
				}
				products.add(product);
			}
			JSONObject reply = ok();
			reply.put("products", products);
			return reply;
		});
		// params deviceTypeId; reply {"goals":[{"id","name","desc","categories","deviceUsage"}]}.
		cloud.on("GET", "/deviceGoals", call -> {
			JSONArray goals = new JSONArray();
			for (Object[] row : GOALS) {
				if (String.valueOf(row[0]).equals(call.param("deviceTypeId"))) {
					JSONObject goal = new JSONObject();
					goal.put("id", row[1]);
					goal.put("name", row[2]);
					goal.put("desc", row[3]);
					goal.put("categories", row[4]);
					goal.put("deviceUsage", row[5]);
					goals.add(goal);
				}
			}
			JSONObject reply = ok();
			reply.put("goals", goals);
			return reply;
		});
		// params goalId; reply {"installation": html}.
		cloud.on("GET", "/deviceInstallation", call -> {
			int goalId = Integer.parseInt(call.need("goalId"));
			if (goalId <= 0 || goalId >= INSTALLATION.length) {
				throw new Fail(StandInCloud.NOT_FOUND, "Unknown goal " + goalId);
			}
			JSONObject reply = ok();
			reply.put("installation", INSTALLATION[goalId]);
			return reply;
		});
		// reply {"apps":[{"id","name","greenButton","icon"}]}.
		cloud.on("GET", "/thirdPartyApps", call -> {
			JSONArray apps = new JSONArray();
			for (String[] row : APPS) {
				JSONObject app = new JSONObject();
				app.put("id", row[0]);
				app.put("name", row[1]);
				app.put("greenButton", row[2]);
				app.put("icon", row[3]);
				apps.add(app);
			}
			JSONObject reply = ok();
			reply.put("apps", apps);
			return reply;
		});
	}

	/** The catalogue entry of a row: its attributes are available, its category and its store page. */
	private static JSONObject product(StandInCloud cloud, Object[] row) {
		JSONObject product = new JSONObject();
		product.put("deviceTypeId", row[1]);
		product.put("name", row[2]);
		JSONArray attributes = new JSONArray();
		attribute(attributes, "available", "true");
		if (!"".equals(row[3])) {
			attribute(attributes, "category", (String) row[3]);
		}
		attribute(attributes, "storeUrl", cloud.url() + "/store/" + row[1] + ".html");
		product.put("attributes", attributes);
		return product;
	}

	private static void attribute(JSONArray attributes, String name, String value) {
		JSONObject attribute = new JSONObject();
		attribute.put("attrName", name);
		attribute.put("attrValue", value);
		attributes.add(attribute);
	}

	private static boolean has(JSONObject product, String name) {
		for (Object attribute : product.getJSONArray("attributes")) {
			if (name.equals(((JSONObject) attribute).getString("attrName"))) {
				return true;
			}
		}
		return false;
	}

	private Products() {
	}
}
