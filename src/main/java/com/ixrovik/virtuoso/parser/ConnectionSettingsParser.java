package com.ixrovik.virtuoso.parser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.models.PPConnectionSettingsModel;
import com.ixrovik.virtuoso.models.PPServerInformationModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the cloud settings reply, {"settings":[{"name", "servers":[{"type", "host", "port",
 * "ssl"}]}]}, into params[0], a List of PPConnectionSettingsModel, whose old entries it drops.
 */
public class ConnectionSettingsParser implements JsonParser {

	/**
	 * The same from the reply's text. Returns false for text that is not a JSON object.
	 */
	public boolean parse(String response, Object[] params) {
		JSONObject json;
		try {
			json = JSON.parseObject(response);
		} catch (RuntimeException e) {
			return false;
		}
		return json != null && parse(json, params);
	}

	/**
	 * Returns false when the reply has no "settings" list; a setting without servers gets an
	 * empty server list.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public boolean parse(JSONObject json, Object[] params) {
		if (params == null || params.length == 0 || !(params[0] instanceof List)) {
			return false;
		}
		List<PPConnectionSettingsModel> settings = (List<PPConnectionSettingsModel>) params[0];
		settings.clear();

		JSONArray settingsArray = json.getJSONArray("settings");
		if (settingsArray == null) {
			return false;
		}
		for (int i = 0; i < settingsArray.size(); i++) {
			JSONObject settingObject = settingsArray.getJSONObject(i);
			PPConnectionSettingsModel setting = new PPConnectionSettingsModel();
			setting.setName(settingObject.getString("name"));

			List<PPServerInformationModel> servers = new ArrayList<PPServerInformationModel>();
			JSONArray serversArray = settingObject.getJSONArray("servers");
			if (serversArray != null) {
				for (int j = 0; j < serversArray.size(); j++) {
					JSONObject serverObject = serversArray.getJSONObject(j);
					PPServerInformationModel server = new PPServerInformationModel();
					server.setType(serverObject.getString("type"));
					server.setHost(serverObject.getString("host"));
					server.setPort(serverObject.getString("port"));
					server.setSsl(serverObject.getString("ssl"));
					servers.add(server);
				}
			}
			setting.setServerInformation(servers);
			settings.add(setting);
		}
		return true;
	}
}
