package com.ixrovik.presencepro.device;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.interfaces.DeviceService;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.util.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * The channel to a lint alert during its Wi-Fi setup. The phone is then joined to the sensor's own
 * access point, so the sensor is the Wi-Fi gateway, and it is spoken to over HTTP in JSON:
 * GET /status answers {"ssids":[...]}, the networks the sensor sees; POST /wifi with
 * {"ssid","security","password","extra"} answers {"deviceId":...}. Each call runs on its own
 * thread and reports to its Handler: what 1 on success (obj the SSID list, the device id, or
 * nothing), 0 on an error status, -1 when no reply came.
 */
public class DeviceServiceImpl implements DeviceService {

	private static final String TAG = "DeviceServiceImpl";
	private static final int TIMEOUT_MS = 10000;

	/**
	 * Shared by every instance, since each setup step makes its own and step 2 clears it for
	 * step 3.
	 */
	private static volatile boolean active = false;

	@Override
	public void setActive(boolean active) {
		DeviceServiceImpl.active = active;
	}

	@Override
	public boolean isActive() {
		return active;
	}

	/**
	 * Asks the sensor for the Wi-Fi networks it sees.
	 */
	@Override
	public void init(final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = open(sensorUrl() + "/status", "GET");
					int status = connection.getResponseCode();
					if (status != HttpURLConnection.HTTP_OK) {
						connection.disconnect();
						handler.obtainMessage(0).sendToTarget();
						return;
					}
					ArrayList<String> ssids = new ArrayList<String>();
					JSONArray list = JSONObject.parseObject(read(connection)).getJSONArray("ssids");
					if (list != null) {
						for (int i = 0; i < list.size(); i++) {
							ssids.add(list.getString(i));
						}
					}
					handler.obtainMessage(1, ssids).sendToTarget();
				} catch (IOException | RuntimeException e) {
					Logger.error(TAG, "status: " + e.getMessage());
					handler.obtainMessage(-1).sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * Sends the home network to the sensor: data is the SSID, src the security ("NONE", "WEP" or
	 * "WPA/WPA2"), dst the password and cmd any extra information.
	 */
	@Override
	public void send(final String data, final String src, final String dst, final String cmd, final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject body = new JSONObject();
					body.put("ssid", data);
					body.put("security", src);
					body.put("password", dst);
					body.put("extra", cmd);
					HttpURLConnection connection = open(sensorUrl() + "/wifi", "POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/json");
					OutputStream out = connection.getOutputStream();
					out.write(body.toJSONString().getBytes("UTF-8"));
					out.close();
					int status = connection.getResponseCode();
					if (status != HttpURLConnection.HTTP_OK) {
						connection.disconnect();
						handler.obtainMessage(0).sendToTarget();
						return;
					}
					String deviceId = JSONObject.parseObject(read(connection)).getString("deviceId");
					handler.obtainMessage(1, deviceId).sendToTarget();
				} catch (IOException | RuntimeException e) {
					Logger.error(TAG, "wifi: " + e.getMessage());
					handler.obtainMessage(-1).sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * Checks that url answers: what 1 for status 200, 0 for another status, -1 for no reply.
	 */
	@Override
	public void request(final String url, final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = open(url, "GET");
					int status = connection.getResponseCode();
					connection.disconnect();
					handler.obtainMessage(status == HttpURLConnection.HTTP_OK ? 1 : 0).sendToTarget();
				} catch (IOException | RuntimeException e) {
					Logger.error(TAG, "request: " + e.getMessage());
					handler.obtainMessage(-1).sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * "http://" and the Wi-Fi gateway's address, which is the sensor while the phone is on its
	 * access point, unless the lint alert address setting names another.
	 */
	private static String sensorUrl() {
		if (PPApp.session.getLintAlertAddress() != null) {
			return "http://" + PPApp.session.getLintAlertAddress();
		}
		WifiManager manager = (WifiManager) PPApp.appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		int gateway = manager.getDhcpInfo().gateway;
		return "http://" + (gateway & 0xff) + "." + ((gateway >> 8) & 0xff) + "." + ((gateway >> 16) & 0xff) + "."
				+ ((gateway >> 24) & 0xff);
	}

	private static HttpURLConnection open(String url, String method) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		return connection;
	}

	private static String read(HttpURLConnection connection) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = null;
		try {
			in = connection.getInputStream();
			StreamUtil.copy(in, bytes);
		} finally {
			if (in != null) {
				in.close();
			}
			connection.disconnect();
		}
		return bytes.toString("UTF-8");
	}
}
