package com.ixrovik.virtuoso.manager;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.models.PPConnectionSettingsModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the cloud's connection settings (request 102): the named clouds and the servers (app
 * server, device server) that each one has.
 */
public class ConnectionManager extends BaseManager implements ResponseListener {

	private static ConnectionManager instance = null;

	/**
	 * Filled in place by each 102 reply; getConnectionSettings returns this same list.
	 */
	private List<PPConnectionSettingsModel> connectionSettings = null;

	public static ConnectionManager getInstance() {
		synchronized (ConnectionManager.class) {
			if (instance == null) {
				instance = new ConnectionManager();
			}
		}
		return instance;
	}

	private ConnectionManager() {
		init(this);
		connectionSettings = new ArrayList<PPConnectionSettingsModel>();
	}

	@Override
	public void onSuccess(int argMessageCode, int argMessageLevel, int argMessageMode, Object argObject, String tag) {
		dispatch(argMessageCode, argMessageLevel, argMessageMode, argObject, tag);
	}

	@Override
	public void onFailure(int argMessageCode, int argMessageLevel, int argMessageMode, Object argObject, String tag) {
		dispatch(argMessageCode, argMessageLevel, argMessageMode, argObject, tag);
	}

	/**
	 * deviceId names this phone to the cloud (callers pass "id::user"); certificate goes along
	 * only when given.
	 */
	public void requestHostInformation(String tag, String deviceId, String certificate) {
		JSONObject params = new JSONObject();
		try {
			params.put("deviceId", deviceId);
			if (certificate != null) {
				params.put("certificate", certificate);
			}
			params.put("TAG", tag);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		connection.request(102, params, connectionSettings);
	}

	public List<PPConnectionSettingsModel> getConnectionSettings() {
		return connectionSettings;
	}
}
