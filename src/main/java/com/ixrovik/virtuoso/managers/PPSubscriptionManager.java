package com.ixrovik.virtuoso.managers;

import android.os.Handler;

import com.ixrovik.virtuoso.manager.LocationRequestManager;

/**
 * The location's subscriptions under the names PPModesActivity uses; it hands on to
 * LocationRequestManager, which sends the request (238), so the handler is registered there.
 */
public class PPSubscriptionManager {

	private static PPSubscriptionManager instance = null;

	public static PPSubscriptionManager getInstance() {
		synchronized (PPSubscriptionManager.class) {
			if (instance == null) {
				instance = new PPSubscriptionManager();
			}
		}
		return instance;
	}

	private PPSubscriptionManager() {
	}

	public void registerHandler(Handler handler, String name) {
		LocationRequestManager.getInstance().registerHandler(handler, name);
	}

	public void unregisterHandler(String name) {
		LocationRequestManager.getInstance().unregisterHandler(name);
	}

	public void requestSoftwareSubscriptions(String tag) {
		LocationRequestManager.getInstance().requestSoftwareSubscriptions(tag);
	}

	public int getSubscriptionType() {
		return LocationRequestManager.getInstance().getSubscriptionType();
	}
}
