package com.ixrovik.virtuoso.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.virtuoso.common.Logger;
import com.ixrovik.virtuoso.parser.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Sends the managers' requests to the cloud at {@link PPApp#getServerUrl()} and answers through
 * the handler given to it.
 * <p>
 * Each request code has one route in {@link #ROUTES}: the HTTP method, the path, and how the reply
 * fills the models that the caller hands in (a parser, or for each model the reply's key to bind
 * from and, for a list, the class of its elements). The params travel as the query string, a
 * nested object or array as its JSON text; a body, where the request has one, is JSON. The key is
 * sent in the {@code API_KEY} header.
 * <p>
 * The reply is a JSON object whose {@code resultCode} is 0 on success; otherwise the message has
 * arg1 0, arg2 the result code (2 for a bad or expired key) and obj the {@code resultCodeMessage}.
 * A request that gets no readable reply fails with arg2 -5. On success arg1 is 1 and obj is the
 * first model, or the reply itself when the request fills none. The message data holds the
 * request's "TAG".
 */
public class Connection {

	private static final String LOG_TAG = "Connection";

	public static final int RESULT_BAD_KEY = 2;
	public static final int RESULT_NO_REPLY = -5;

	/** One route per request code. */
	static final class Route {
		final String method;
		final String path;
		final Class<? extends JsonParser> parser;
		final Object[] fills;

		Route(String method, String path, Class<? extends JsonParser> parser, Object[] fills) {
			this.method = method;
			this.path = path;
			this.parser = parser;
			this.fills = fills;
		}
	}

	static final Map<Integer, Route> ROUTES = new HashMap<Integer, Route>();

	/**
	 * Adds a route. fills holds, for each model the caller hands in, the reply's key to bind it
	 * from (null: the whole reply) followed, for a list, by the class of its elements.
	 */
	static void route(int code, String method, String path, Object... fills) {
		ROUTES.put(code, new Route(method, path, null, fills));
	}

	static void route(int code, String method, String path, Class<? extends JsonParser> parser) {
		ROUTES.put(code, new Route(method, path, parser, new Object[0]));
	}

	static {
		Routes.addAll();
	}

	private final Handler handler;
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final List<Future<?>> pending = new ArrayList<Future<?>>();
	private volatile boolean closed = false;
	private volatile int cancels = 0;

	public Connection(Handler handler) {
		this.handler = handler;
	}

	public void request(int code, JSONObject params, Object... models) {
		send(code, params, null, models);
	}

	public void submit(int code, JSONObject params, Object model) {
		send(code, params, null, model);
	}

	public void update(int code, JSONObject params) {
		send(code, params, null);
	}

	public void submitRequest(int code, JSONObject params, Object... models) {
		send(code, params, null, models);
	}

	public void sendRequest(int code, JSONObject params, Object... models) {
		send(code, params, null, models);
	}

	public void deleteRequest(int code, JSONObject params) {
		send(code, params, null);
	}

	/** Sends body as the request's JSON body. */
	public void send(int code, JSONObject params, Object body, Object... models) {
		if (closed) {
			return;
		}
		final int requestCode = code;
		final JSONObject requestParams = params != null ? params : new JSONObject();
		final List<Object> targets = new ArrayList<Object>();
		Object requestBody = body;
		// JSON objects handed in as models are what the request sends, not what the reply fills.
		if (models != null) {
			JSONArray parts = new JSONArray();
			for (Object model : models) {
				if (model instanceof JSONObject || model instanceof JSONArray) {
					parts.add(model);
				} else {
					targets.add(model);
				}
			}
			if (requestBody == null && parts.size() == 1) {
				requestBody = parts.get(0);
			} else if (requestBody == null && parts.size() > 1) {
				requestBody = parts;
			}
		}
		final Object sentBody = requestBody;
		synchronized (pending) {
			for (int i = pending.size() - 1; i >= 0; i--) {
				if (pending.get(i).isDone()) {
					pending.remove(i);
				}
			}
			pending.add(executor.submit(new Runnable() {
				@Override
				public void run() {
					execute(requestCode, requestParams, sentBody, targets.toArray());
				}
			}));
		}
	}

	/** Drops the answers of the requests sent so far. */
	public void cancel() {
		synchronized (pending) {
			for (Future<?> future : pending) {
				future.cancel(true);
			}
			pending.clear();
			cancels++;
		}
	}

	public void cancelAll() {
		cancel();
	}

	public void close() {
		closed = true;
		executor.shutdown();
	}

	public void shutdown() {
		closed = true;
		executor.shutdownNow();
	}

	private void execute(final int code, JSONObject params, Object body, final Object[] models) {
		final int generation = cancels;
		final String tag = params.getString("TAG");
		final Route route = ROUTES.get(code);
		JSONObject reply = null;
		try {
			if (route == null) {
				throw new IllegalArgumentException("no route for request " + code);
			}
			reply = call(route, params, body);
		} catch (Exception e) {
			Logger.error(LOG_TAG, "request " + code + " failed: " + e);
		}
		if (Thread.currentThread().isInterrupted() || closed) {
			return;
		}
		if (reply == null) {
			post(code, 0, RESULT_NO_REPLY, "No reply from the server", tag);
			return;
		}
		int result = reply.getIntValue("resultCode");
		if (result != 0) {
			post(code, 0, result, reply.getString("resultCodeMessage"), tag);
			return;
		}
		// Signing in gives the key that later requests send; signing in by key, the temporary key
		// that the device pages take.
		if ((code == 110 || code == 120) && reply.containsKey("key")) {
			PPApp.session.setUserKey(reply.getString("key"));
		} else if (code == 111 && reply.containsKey("key")) {
			PPApp.session.setTempkey(reply.getString("key"));
		}
		// The models are filled on the handler's thread, where the screens read them, so that none
		// reads a list while it is refilled.
		final JSONObject answer = reply;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (closed || generation != cancels) {
					return;
				}
				try {
					fill(route, answer, models);
				} catch (Exception e) {
					Logger.error(LOG_TAG, "reply " + code + " unreadable: " + e);
					post(code, 0, RESULT_NO_REPLY, "Unreadable reply from the server", tag);
					return;
				}
				post(code, 1, 0, models.length > 0 ? models[0] : answer, tag);
			}
		});
	}

	private void post(int code, int level, int mode, Object obj, String tag) {
		Message message = handler.obtainMessage(code, level, mode, obj);
		Bundle data = new Bundle();
		data.putString("TAG", tag);
		message.setData(data);
		message.sendToTarget();
	}

	private JSONObject call(Route route, JSONObject params, Object body) throws Exception {
		StringBuilder url = new StringBuilder(PPApp.getServerUrl()).append(route.path);
		char separator = route.path.indexOf('?') < 0 ? '?' : '&';
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			if (entry.getValue() == null || "TAG".equals(entry.getKey())) {
				continue;
			}
			Object value = entry.getValue();
			String text = value instanceof JSONObject || value instanceof JSONArray || value instanceof Map
					|| value instanceof Collection ? JSON.toJSONString(value) : String.valueOf(value);
			url.append(separator).append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(text, "UTF-8"));
			separator = '&';
		}
		HttpURLConnection http = (HttpURLConnection) new URL(url.toString()).openConnection();
		try {
			http.setRequestMethod(route.method);
			http.setConnectTimeout(15000);
			http.setReadTimeout(30000);
			String key = PPApp.session != null ? PPApp.session.getUserKey() : null;
			if (key != null) {
				http.setRequestProperty("API_KEY", key);
			}
			if (body != null) {
				byte[] bytes = JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8);
				http.setDoOutput(true);
				http.setRequestProperty("Content-Type", "application/json");
				OutputStream out = http.getOutputStream();
				out.write(bytes);
				out.close();
			}
			int status = http.getResponseCode();
			InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream();
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				text.write(buffer, 0, n);
			}
			in.close();
			return JSON.parseObject(new String(text.toByteArray(), StandardCharsets.UTF_8));
		} finally {
			http.disconnect();
		}
	}

	private static void fill(Route route, JSONObject reply, Object[] models) throws Exception {
		if (route.parser != null) {
			if (!route.parser.newInstance().parse(reply, models)) {
				throw new IllegalStateException(route.parser.getSimpleName() + " refused the reply");
			}
			return;
		}
		int f = 0;
		for (Object model : models) {
			if (f >= route.fills.length) {
				break;
			}
			String key = (String) route.fills[f++];
			Class<?> element = f < route.fills.length && route.fills[f] instanceof Class ? (Class<?>) route.fills[f++] : null;
			Object source = key == null ? reply : reply.get(key);
			if (model instanceof List) {
				bindList((List<Object>) model, source instanceof JSONArray ? (JSONArray) source : new JSONArray(), element);
			} else if (model != null && source instanceof JSONObject) {
				bind(model, (JSONObject) source);
			}
		}
	}

	private static void bindList(List<Object> list, JSONArray source, Class<?> element) throws Exception {
		list.clear();
		for (Object item : source) {
			list.add(convert(item, element));
		}
	}

	private static Object convert(Object value, Type type) throws Exception {
		if (value == null) {
			return null;
		}
		Class<?> raw = type instanceof Class ? (Class<?>) type
				: type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : Object.class;
		if (value instanceof JSONObject && raw.getName().startsWith("com.ixrovik.")) {
			Object model = raw.newInstance();
			bind(model, (JSONObject) value);
			return model;
		}
		if (value instanceof JSONArray && List.class.isAssignableFrom(raw) && type instanceof ParameterizedType) {
			List<Object> list = new ArrayList<Object>();
			bindList(list, (JSONArray) value, (Class<?>) ((ParameterizedType) type).getActualTypeArguments()[0]);
			return list;
		}
		if (raw == Object.class) {
			return value;
		}
		return JSON.parseObject(JSON.toJSONString(value), type);
	}

	/**
	 * Fills the model's fields in place from the keys of the same name; a field named in the
	 * Hungarian style (sUserName, nDeviceType, bConnected) also takes the plain key (userName).
	 */
	static void bind(Object model, JSONObject source) throws Exception {
		for (Class<?> c = model.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
					continue;
				}
				String key = field.getName();
				if (!source.containsKey(key)) {
					key = plainName(key);
					if (key == null || !source.containsKey(key)) {
						continue;
					}
				}
				field.setAccessible(true);
				Object value = convert(source.get(key), field.getGenericType());
				if (value != null || !field.getType().isPrimitive()) {
					field.set(model, value);
				}
			}
		}
	}

	private static String plainName(String name) {
		int i = 0;
		while (i < name.length() && Character.isLowerCase(name.charAt(i))) {
			i++;
		}
		if (i == 0 || i > 3 || i == name.length()) {
			return null;
		}
		return Character.toLowerCase(name.charAt(i)) + name.substring(i + 1);
	}
}
