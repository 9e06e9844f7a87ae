/*
 * Contract for a device service that can be switched active, sends data and requests urls,
 * reporting through Handlers.
 */
package com.ixrovik.presencepro.interfaces;

import android.os.Handler;

public interface DeviceService {
	
	void setActive(boolean active);
	boolean isActive();
	void init(Handler handler);
	void send(String data, String src, String dst, String cmd, Handler handler);
	void request(String url, Handler handler);	
}
