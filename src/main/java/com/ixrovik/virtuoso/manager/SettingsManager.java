package com.ixrovik.virtuoso.manager;

import android.os.Handler;

/**
 * The user properties under the names DevicesFragment uses; it hands on to UserPropertyManager,
 * which sends the requests, so the handler is registered there.
 */
public class SettingsManager {

	private static SettingsManager instance = null;

	public static SettingsManager getInstance() {
		synchronized (SettingsManager.class) {
			if (instance == null) {
				instance = new SettingsManager();
			}
		}
		return instance;
	}

	private SettingsManager() {
	}

	public void addListener(Handler handler, String name) {
		UserPropertyManager.getInstance().registerHandler(handler, name);
	}

	public void removeListener(String name) {
		UserPropertyManager.getInstance().unregisterHandler(name);
	}

	public void requestUserProperties(String tag, String userId) {
		UserPropertyManager.getInstance().requestUserProperties(tag, userId);
	}

	public String getUserProperty(String name) {
		return UserPropertyManager.getInstance().getProperty(name);
	}
}
