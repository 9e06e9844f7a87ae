package com.ixrovik.virtuoso.manager;

import android.os.Handler;

/**
 * Handler registration under the names PPRegisterActivity uses; it hands on to
 * UserSessionManager, which sends the session requests.
 */
public class SessionManager {

	private static SessionManager instance = null;

	public static SessionManager getInstance() {
		synchronized (SessionManager.class) {
			if (instance == null) {
				instance = new SessionManager();
			}
		}
		return instance;
	}

	private SessionManager() {
	}

	public void addResponseHandler(Handler handler, String name) {
		UserSessionManager.getInstance().registerHandler(handler, name);
	}

	public void removeResponseHandler(String name) {
		UserSessionManager.getInstance().unregisterHandler(name);
	}
}
