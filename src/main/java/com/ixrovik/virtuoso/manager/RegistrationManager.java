package com.ixrovik.virtuoso.manager;

/**
 * Registers this phone as a device of the user (request 150) under the name PPIntroActivity
 * uses; it hands on to DeviceManager.registerDevice.
 */
public class RegistrationManager {

	private static RegistrationManager instance = null;

	public static RegistrationManager getInstance() {
		synchronized (RegistrationManager.class) {
			if (instance == null) {
				instance = new RegistrationManager();
			}
		}
		return instance;
	}

	private RegistrationManager() {
	}

	public void register(String tag, String deviceId, String deviceType) {
		DeviceManager.getInstance().registerDevice(tag, deviceId, deviceType);
	}
}
