// Stand-in for a TED energy gateway on the local network: a plain HTTP server on this machine that
// answers what the app's TED setup asks (its stats page, its calibrator status, the activation
// settings it is sent, its third-party status) from its state, and, once it holds an activation,
// presents the activation key to the cloud as the gateway does. The app reaches it through the TED
// gateway address setting.
package ted;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class StandInTed {

	/** The type under which the gateway's meter (its MTU) reports to the cloud. */
	public static final String METER_TYPE = "1002";

	private final HttpServer server;
	public final String gatewayId;
	public final String mtuId;
	/** The firmware version, e.g. "5.04"; from 6.01 on, the gateway posts to the cloud from the start. */
	public final String firmware;

	/** The activation settings the gateway was sent: host, uri, port, ssl and key. */
	public volatile String host, uri, port, ssl, activationKey;
	/** Whether the cloud took the gateway's activation, and what it answered. */
	public volatile boolean activated;
	private volatile String results = "Not activated";

	private StandInTed(String gatewayId, String mtuId, String firmware) throws IOException {
		this.gatewayId = gatewayId;
		this.mtuId = mtuId;
		this.firmware = firmware;
		this.activated = Integer.parseInt(firmware.replaceAll("[^0-9]", "")) >= 601;
		if (activated) {
			results = "Posting";
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
	}

	/** Starts a gateway with the given ids and firmware version on a free port of this machine. */
	public static StandInTed start(String gatewayId, String mtuId, String firmware) throws IOException {
		StandInTed ted = new StandInTed(gatewayId, mtuId, firmware);
		ted.server.start();
		return ted;
	}

	public void stop() {
		server.stop(0);
	}

	/** "host:port", the value for the app's TED gateway address setting. */
	public String address() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	/** The id under which the gateway's meter reports to the cloud. */
	public String meterId() {
		return "MTU" + gatewayId + "-" + mtuId;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		String reply;
		int status = 200;
		if (path.equals("/stats.xml")) {
			reply = "<LiveData><Gateway><Model>TED</Model><Firmware>" + firmware + "</Firmware></Gateway></LiveData>";
		} else if (path.equals("/api/CalibratorStatus.xml")) {
			reply = "<CalibratorStatus><GatewayID>" + gatewayId + "</GatewayID><GWVERSION>" + firmware
					+ "</GWVERSION><Activated>" + (activated ? 1 : 0) + "</Activated><Results>" + results
					+ "</Results>" + (host != null ? "<Host>" + host + "</Host>" : "") + "<MTUID1>" + mtuId
					+ "</MTUID1></CalibratorStatus>";
		} else if (path.equals("/api/thirdparty.xml")) {
			reply = "<ThirdParty><Activated>" + (activated ? 1 : 0) + "</Activated><Results>" + results
					+ "</Results></ThirdParty>";
		} else if (path.equals("/api/setSystemData.cgi") && "3ACTH".equals(query.get("FIELD"))) {
			host = query.get("VALUE");
			reply = "<Response>OK</Response>";
		} else if (path.equals("/api/setSystemData.cgi") && "3ACTP".equals(query.get("FIELD"))) {
			uri = query.get("VALUE");
			reply = "<Response>OK</Response>";
		} else if (path.equals("/api/setSystemData.cgi") && "3ACT".equals(query.get("FIELD"))) {
			port = query.get("P");
			ssl = query.get("S");
			activationKey = query.get("C");
			activate();
			reply = "<Response>OK</Response>";
		} else {
			reply = "<Response>Not found</Response>";
			status = 404;
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** Presents the activation key to the cloud at the host, port and uri it was sent. */
	private void activate() {
		try {
			boolean secure = "true".equals(ssl) || "1".equals(ssl);
			URL url = new URL((secure ? "https" : "http") + "://" + host + ":" + port + uri + "?activationKey="
					+ URLEncoder.encode(activationKey, "UTF-8") + "&deviceId=" + URLEncoder.encode(meterId(), "UTF-8")
					+ "&deviceType=" + METER_TYPE);
			HttpURLConnection http = (HttpURLConnection) url.openConnection();
			http.setRequestMethod("POST");
			try (InputStream in = http.getInputStream()) {
				JSONObject answer = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				activated = answer.getIntValue("resultCode") == 0;
				results = activated ? "Activated" : "Refused: " + text(answer.getString("resultCodeMessage"));
			}
		} catch (IOException | RuntimeException e) {
			activated = false;
			results = "No cloud: " + text(e.getMessage());
		}
	}

	/** Text as XML content. */
	private static String text(String text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;");
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return values;
	}
}
