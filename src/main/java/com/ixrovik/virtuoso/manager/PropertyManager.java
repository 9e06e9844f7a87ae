package com.ixrovik.virtuoso.manager;

import android.os.Handler;

/**
 * The property request under the names PPRegisterActivity uses; it hands on to
 * UserPropertyManager, which sends it, so the handler is registered there.
 */
public class PropertyManager {

	private static PropertyManager instance = null;

	public static PropertyManager getInstance() {
		synchronized (PropertyManager.class) {
			if (instance == null) {
				instance = new PropertyManager();
			}
		}
		return instance;
	}

	private PropertyManager() {
	}

	public void addResponseHandler(Handler handler, String name) {
		UserPropertyManager.getInstance().registerHandler(handler, name);
	}

	public void removeResponseHandler(String name) {
		UserPropertyManager.getInstance().unregisterHandler(name);
	}

	/**
	 * The caller asks for "presence-tos", a system property (request 200).
	 */
	public void requestProperty(String tag, String name) {
		UserPropertyManager.getInstance().requestSystemProperty(tag, name);
	}
}
