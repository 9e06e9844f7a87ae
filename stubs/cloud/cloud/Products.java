// Stand-in cloud: the product catalogue that the app adds devices from, the goals of each device
// type with their installation text, and the third-party apps a user can link; the products'
// pages (store, FAQ, installation) and the apps' images and sign-in page.
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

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

	/** Products that come with another and are not in the catalogue, as its rows are. */
	private static final Object[][] PARTS = {
		{"Energy", 1002, "TED Energy Meter", ""},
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
		cloud.onPage("/store/", call -> StandInCloud.page(name(type(call.path, "/store/(\\d+)\\.html")),
				"<p>Sold by the store; the stand-in cloud takes no payment.</p>"));
		// A product's questions, or its picture (a plain placeholder image).
		cloud.onPage("/templates/", call -> {
			if (call.path.endsWith("/thumbnail.png")) {
				name(type(call.path, "/templates/(\\d+)/thumbnail\\.png"));
				return placeholder();
			}
			String type = type(call.path, "/templates/(\\d+)/faq\\.html");
			return StandInCloud.page(name(type) + " Questions", faq(type));
		});
		// A product's installation page; any other page under /products/ is a device's own page.
		cloud.onPage("/products/", call -> !call.path.endsWith("/install/index.html") ? Devices.page(cloud, call)
				: StandInCloud.page("Install your " + name(type(call.path, "/products/(\\d+)/install/index\\.html")),
				"<p>Follow the steps that the app shows, then tap Next.</p>"));
		// Each app's icon: a plain placeholder image.
		cloud.onPage("/img/apps/", call -> {
			for (String[] row : APPS) {
				if (call.path.endsWith(row[3])) {
					return placeholder();
				}
			}
			throw new Fail(StandInCloud.NOT_FOUND, "No image " + call.path);
		});
		// An app's sign-in page for the user whose key opened it. Accepted, it signs the user in at
		// that utility (the user's "utilities" hold its id); refused, it does not. Either way it
		// goes on to the result, which the app reads from the address.
		cloud.onPage("/auth/authorize/", call -> {
			JSONObject user = cloud.keyUser(call, "PRESENCE_API_KEY");
			String[] app = app(call.path.substring(call.path.lastIndexOf('/') + 1));
			if (!"POST".equals(call.method)) {
				return StandInCloud.page(app[1], "<p>Sign in to " + app[1] + " as " + user.getString("userName") + "?</p>"
						+ "<form method=\"post\"><button name=\"answer\" value=\"accept\">Accept</button>"
						+ "<button name=\"answer\" value=\"refuse\">Refuse</button></form>");
			}
			if (!"accept".equals(call.param("answer"))) {
				return URI.create("../result?resultCode=1&message=Denied");
			}
			((JSONArray) user.computeIfAbsent("utilities", name -> new JSONArray())).add(app[0]);
			return URI.create("../result?resultCode=0&message=Authorized+successfully");
		});
		cloud.onPage("/auth/result", call -> StandInCloud.page("0".equals(call.param("resultCode")) ? "Authorized successfully" : "Denied", ""));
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

	/** The third-party app of that id; refused for none. */
	private static String[] app(String id) {
		for (String[] row : APPS) {
			if (row[0].equals(id)) {
				return row;
			}
		}
		throw new Fail(StandInCloud.NOT_FOUND, "No app " + id);
	}

	/** A plain placeholder image: a small PNG of one colour. */
	private static byte[] placeholder() {
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), 0x7799BB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", png);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return png.toByteArray();
	}

	/** The device type that the path gives, matched by the pattern; refused for another path. */
	private static String type(String path, String pattern) {
		Matcher match = Pattern.compile(".*" + pattern).matcher(path);
		if (!match.matches()) {
			throw new Fail(StandInCloud.NOT_FOUND, "No page " + path);
		}
		return match.group(1);
	}

	/** The name of the product of a device type, in the catalogue or a part; refused for none. */
	private static String name(String type) {
		for (Object[][] table : new Object[][][] {PRODUCTS, PARTS}) {
			for (Object[] row : table) {
				if (String.valueOf(row[1]).equals(type)) {
					return (String) row[2];
				}
			}
		}
		throw new Fail(StandInCloud.NOT_FOUND, "No product of type " + type);
	}

	/** The questions on the product of a device type: where the device goes, by its goals. */
	static String faq(String type) {
		StringBuilder text = new StringBuilder("<h2>Where does my " + name(type) + " go?</h2>");
		for (Object[] row : GOALS) {
			if (String.valueOf(row[0]).equals(type)) {
				text.append("<h3>").append(row[2]).append("</h3><p>").append(row[3]).append("</p>").append(INSTALLATION[(Integer) row[1]]);
			}
		}
		return text.append("<p>See also the installation steps that the app shows.</p>").toString();
	}

	/** The general FAQ: a link to each product's questions. */
	static String faqLinks() {
		StringBuilder text = new StringBuilder();
		for (Object[] row : PRODUCTS) {
			text.append("<p><a href=\"../templates/").append(row[1]).append("/faq.html\">").append(row[2]).append("</a></p>");
		}
		return text.toString();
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
