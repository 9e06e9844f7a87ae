package com.ixrovik.virtuoso;

/**
 * Second name of AppSession: its members hand on to AppSession.
 */
public class VirtuosoSession {

	public static AppSession getInstance() {
		return AppSession.getInstance();
	}

}
