// Stand-in for a lint alert sensor in Wi-Fi setup, as the phone sees it on the sensor's own access
// point: a plain HTTP server on this machine that answers GET /status with the Wi-Fi networks it
// sees ({"ssids":[...]}) and takes the home network in POST /wifi ({"ssid","security","password",
// "extra"}), answering with its device id ({"deviceId"}). The app reaches it through the lint
// alert address setting.
package lintalert;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class StandInLintAlert {

	private final HttpServer server;
	public final String deviceId;
	/** The networks the sensor sees. */
	public final List<String> ssids;
	/** The home network it was given: {"ssid","security","password","extra"}, or null. */
	public volatile JSONObject wifi;

	private StandInLintAlert(String deviceId, String... ssids) throws IOException {
		this.deviceId = deviceId;
		this.ssids = Arrays.asList(ssids);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
	}

	/** Starts a sensor with the given id that sees the given networks, on a free port of this machine. */
	public static StandInLintAlert start(String deviceId, String... ssids) throws IOException {
		StandInLintAlert sensor = new StandInLintAlert(deviceId, ssids);
		sensor.server.start();
		return sensor;
	}

	public void stop() {
		server.stop(0);
	}

	/** "host:port", the value for the app's lint alert address setting. */
	public String address() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
		JSONObject reply = new JSONObject();
		int status = 200;
		if (route.equals("GET /status")) {
			reply.put("ssids", new JSONArray(new java.util.ArrayList<Object>(ssids)));
		} else if (route.equals("POST /wifi")) {
			JSONObject sent = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A network it does not see, or a secured one without a password, is refused.
			if (sent == null || !ssids.contains(sent.getString("ssid"))
					|| !"NONE".equals(sent.getString("security")) && (sent.getString("password") == null
							|| sent.getString("password").isEmpty())) {
				status = 400;
				reply.put("error", "Unknown network or missing password");
			} else {
				wifi = sent;
				reply.put("deviceId", deviceId);
			}
		} else {
			status = 404;
		}
		byte[] bytes = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
