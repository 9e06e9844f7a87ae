package com.ixrovik.virtuoso.manager;

import android.os.Handler;

import com.ixrovik.virtuoso.models.PPConnectionSettingsModel;

import java.util.List;

/**
 * The cloud settings request (102) under the names PPRegisterActivity uses; it hands on to
 * ConnectionManager, which sends it and holds the settings.
 */
public class CloudSettingsManager {

	private static CloudSettingsManager instance = null;

	public static CloudSettingsManager getInstance() {
		synchronized (CloudSettingsManager.class) {
			if (instance == null) {
				instance = new CloudSettingsManager();
			}
		}
		return instance;
	}

	private CloudSettingsManager() {
	}

	public void requestCloudSettings(String tag, String deviceId, String certificate) {
		ConnectionManager.getInstance().requestHostInformation(tag, deviceId, certificate);
	}

	/**
	 * The handler is registered with ConnectionManager, so it gets the 102 replies.
	 */
	public void addResponseHandler(Handler handler, String name) {
		ConnectionManager.getInstance().registerHandler(handler, name);
	}

	public void removeResponseHandler(String name) {
		ConnectionManager.getInstance().unregisterHandler(name);
	}

	public List<PPConnectionSettingsModel> getConnectionSettings() {
		return ConnectionManager.getInstance().getConnectionSettings();
	}
}
