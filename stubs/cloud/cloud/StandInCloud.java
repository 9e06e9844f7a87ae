// Stand-in for the home-automation cloud that the app talks to: a plain HTTP server on this machine,
// state in memory, answers computed from what it was sent. Every paid service is unpaid; only a
// test's own call to subscribe(...) sets one.
package cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInCloud {

	/** A refused request: its result code and message. */
	static class Fail extends RuntimeException {
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	public static final int BAD_KEY = 2, BAD_PARAM = 3, NOT_FOUND = 4, EXISTS = 11, WRONG_PASSWORD = 12;

	/** One request as the endpoints see it. */
	static class Call {
		String method;
		String path;
		JSONObject params = new JSONObject();
		Object body;
		JSONObject user;

		String param(String name) {
			return params.getString(name);
		}

		String need(String name) {
			String value = params.getString(name);
			if (value == null || value.isEmpty()) {
				throw new Fail(BAD_PARAM, "Missing parameter " + name);
			}
			return value;
		}

		JSONObject bodyObject() {
			return body instanceof JSONObject ? (JSONObject) body : new JSONObject();
		}
	}

	interface Endpoint {
		JSONObject answer(Call call);
	}

	/** A page outside the API computed from the request: its HTML text, a PNG image (bytes) or an address (URI) to go to. */
	interface Page {
		Object answer(Call call);
	}

	/** The host name that the cloud's settings list its servers under (https); a run maps it to this machine. */
	public static final String HOST = "cloud.stand-in.example";

	private final HttpServer server;
	private final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();
	private final Map<String, Boolean> open = new HashMap<String, Boolean>();
	final AtomicInteger ids = new AtomicInteger(1000);

	/** Users by id, each with its "locations", and the keys that sign them in. */
	final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
	final Map<String, String> keys = new HashMap<String, String>();
	final Map<String, String> tokens = new HashMap<String, String>();
	final JSONObject systemProperties = new JSONObject();
	final JSONArray organizations = new JSONArray();
	/** How many times each request ("GET /userInformation") has been answered, for a run or test to read. */
	private final Map<String, Integer> served = new ConcurrentHashMap<String, Integer>();
	/** The emergency notice that the app shows at its start; none when null. */
	public volatile String notice;
	/** Computed pages by the start of their path. */
	private final Map<String, Page> computedPages = new HashMap<String, Page>();

	public StandInCloud(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		systemProperties.put("presence-tos", "1");
		Account.addTo(this);
		Devices.addTo(this);
		Organizations.addTo(this);
		Settings.addTo(this);
		Services.addTo(this);
		Screens.addTo(this);
		CallCenter.addTo(this);
		Rules.addTo(this);
		Friends.addTo(this);
		Products.addTo(this);
		// The app's own organization, found by the app's name: the add-device catalogue is scoped to it.
		addOrganization("Presence Pro", "Presence Pro");
	}

	public static StandInCloud start(int port) throws IOException {
		StandInCloud cloud = new StandInCloud(port);
		cloud.server.start();
		return cloud;
	}

	public void stop() {
		server.stop(0);
	}

	/** Sets up an organization that users can join: what its administrator does in the cloud. */
	public synchronized void addOrganization(String domainName, String name) {
		JSONObject organization = new JSONObject();
		organization.put("id", Integer.parseInt(newId()));
		organization.put("domainName", domainName);
		organization.put("name", name);
		organization.put("groups", new JSONArray());
		organization.put("members", new JSONArray());
		organizations.add(organization);
	}

	/** A device going offline or back online, as its own connection to the cloud would tell it. */
	public synchronized void setConnected(String deviceId, boolean connected) {
		Devices.device(this, deviceId).put("connected", connected);
	}

	/** The server URL that the app is pointed at. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/espapi";
	}

	/** Adds an endpoint that needs a signed-in user's key. */
	void on(String method, String path, Endpoint endpoint) {
		endpoints.put(method + " /espapi/cloud/json" + path, endpoint);
	}

	/** Adds an endpoint that answers without a key. */
	void onOpen(String method, String path, Endpoint endpoint) {
		on(method, path, endpoint);
		open.put(method + " /espapi/cloud/json" + path, true);
	}

	/** Adds a page whose path under the server URL starts with path; a refusal answers 403 for a bad key, else 404. */
	void onPage(String path, Page page) {
		computedPages.put("/espapi" + path, page);
	}

	/** The user whose key the call gives as the parameter; refused as a bad key otherwise. */
	JSONObject keyUser(Call call, String parameter) {
		JSONObject user = users.get(keys.get(String.valueOf(call.param(parameter))));
		if (user == null) {
			throw new Fail(BAD_KEY, "Wrong API key");
		}
		return user;
	}

	/** A plain HTML page with the title as its heading. */
	static String page(String title, String body) {
		return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
	}

	String newId() {
		return String.valueOf(ids.incrementAndGet());
	}

	String newKey(JSONObject user) {
		String key = UUID.randomUUID().toString().replace("-", "");
		keys.put(key, user.getString("id"));
		return key;
	}

	public int served(String request) {
		return served.getOrDefault(request, 0);
	}

	/** What the cloud holds for an account, for a run or test to read. */
	public synchronized JSONObject account(String userName) {
		return userByName(userName);
	}

	JSONObject userByName(String userName) {
		for (JSONObject user : users.values()) {
			if (user.getString("userName").equalsIgnoreCase(userName)) {
				return user;
			}
		}
		return null;
	}

	static JSONObject location(Call call) {
		JSONArray locations = call.user.getJSONArray("locations");
		String id = call.param("locationId");
		for (int i = 0; i < locations.size(); i++) {
			if (id == null || id.equals(locations.getJSONObject(i).getString("id"))) {
				return locations.getJSONObject(i);
			}
		}
		throw new Fail(NOT_FOUND, "Unknown location " + id);
	}

	static JSONObject ok() {
		JSONObject reply = new JSONObject();
		reply.put("resultCode", 0);
		return reply;
	}

	private final AtomicInteger inFlight = new AtomicInteger();
	private volatile long lastActivity = System.currentTimeMillis();

	/** True when no request is being answered and none came for the given time. */
	public boolean quiet(long millis) {
		return inFlight.get() == 0 && System.currentTimeMillis() - lastActivity > millis;
	}

	private void handle(HttpExchange exchange) throws IOException {
		inFlight.incrementAndGet();
		try {
			answer(exchange);
		} finally {
			lastActivity = System.currentTimeMillis();
			inFlight.decrementAndGet();
		}
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (!path.startsWith("/espapi/cloud/")) {
			// Outside the API: the emergency notice, a page computed from the request, or none.
			Object page = path.endsWith("/emergency.txt") ? notice : null;
			int status = page == null ? 404 : 200;
			for (Map.Entry<String, Page> computed : computedPages.entrySet()) {
				if (path.startsWith(computed.getKey())) {
					try {
						Call call = read(exchange, true);
						synchronized (this) {
							page = computed.getValue().answer(call);
						}
						status = page instanceof URI ? 303 : 200;
					} catch (Fail fail) {
						page = fail.getMessage();
						status = fail.code == BAD_KEY ? 403 : 404;
					} catch (RuntimeException e) {
						page = String.valueOf(e);
						status = 404;
					}
				}
			}
			byte[] text = page == null ? new byte[0] : page instanceof byte[] ? (byte[]) page : page.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", page instanceof byte[] ? "image/png" : "text/html; charset=utf-8");
			if (page instanceof URI) {
				exchange.getResponseHeaders().set("Location", page.toString());
			}
			exchange.sendResponseHeaders(status, page == null ? -1 : text.length);
			exchange.getResponseBody().write(text);
			exchange.close();
			return;
		}
		JSONObject reply;
		try {
			Call call = read(exchange, false);
			String name = call.method + " " + call.path;
			Endpoint endpoint = endpoints.get(name);
			if (endpoint == null) {
				throw new Fail(NOT_FOUND, "Unknown request " + name);
			}
			String key = exchange.getRequestHeaders().getFirst("API_KEY");
			String userId = key != null ? keys.get(key) : null;
			call.user = userId != null ? users.get(userId) : null;
			if (call.user == null && !open.containsKey(name)) {
				throw new Fail(BAD_KEY, "Wrong API key");
			}
			synchronized (this) {
				reply = endpoint.answer(call);
			}
			served.merge(call.method + " " + call.path.substring("/espapi/cloud/json".length()), 1, Integer::sum);
			if (!reply.containsKey("resultCode")) {
				reply.put("resultCode", 0);
			}
		} catch (Fail fail) {
			reply = new JSONObject();
			reply.put("resultCode", fail.code);
			reply.put("resultCodeMessage", fail.getMessage());
		} catch (RuntimeException e) {
			reply = new JSONObject();
			reply.put("resultCode", BAD_PARAM);
			reply.put("resultCodeMessage", String.valueOf(e));
		}
		byte[] bytes = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static Call read(HttpExchange exchange, boolean form) throws IOException {
		Call call = new Call();
		call.method = exchange.getRequestMethod();
		call.path = exchange.getRequestURI().getPath();
		pairs(exchange.getRequestURI().getRawQuery(), call.params, true);
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			text.write(buffer, 0, n);
		}
		// A page's form posts its fields as a query does; a request of the app's sends JSON.
		if (form) {
			pairs(new String(text.toByteArray(), StandardCharsets.UTF_8), call.params, false);
		} else if (text.size() > 0) {
			call.body = JSON.parse(new String(text.toByteArray(), StandardCharsets.UTF_8));
		}
		return call;
	}

	/** Adds the name=value pairs of a query or form to params; json: a value in braces or brackets is read as JSON. */
	private static void pairs(String query, JSONObject params, boolean json) throws IOException {
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				params.put(name, json && (value.startsWith("{") || value.startsWith("[")) ? JSON.parse(value) : value);
			}
		}
	}

	/** Starts the stand-in on the given port (default 8080) until the process ends. */
	public static void main(String[] args) throws IOException {
		StandInCloud cloud = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Stand-in cloud at " + cloud.url());
	}
}
