/*
 * Keeps one process-wide session, created from the first non-null Context passed to getInstance.
 * After that, every call returns the same instance. Calls without a context only read the field,
 * so they return null until some caller has passed a context. Creating the session applies
 * debugMode to Logger and builds the PreferencesHelper that both getRequestClient and getAccount
 * return. Token, account id and registration id are static, so all callers share them.
 */
package com.ixrovik.virtuoso;

import android.content.Context;

import com.ixrovik.virtuoso.common.Logger;
import com.ixrovik.virtuoso.common.PreferencesHelper;

public class AppSession {

	private static final String tag = "b";

	private static AppSession instance = null;
	private Context context;
	private PreferencesHelper requestClient;
	private static String token;
	private static String accountId;
	private static String registrationId;
	/**
	 * Read only when the session is created, so it must be set before the first getInstance call
	 * that passes a context.
	 */
	public static boolean debugMode;
	
	private AppSession (Context context) {
		this.context = context;
		initialize();
	}
    
	public static AppSession getInstance(Context argContext) {
		synchronized (AppSession.class) {
			// A null context never creates the session, and a second context is ignored once an
			// instance exists.
			if (argContext != null && instance == null) {
				instance = new AppSession(argContext);
			}

		}
		return instance;
    }
	
	/**
	 * Same as peekInstance: with no context it never creates the session.
	 */
	public static AppSession getInstance() {
		return getInstance(null);
	}

	public static AppSession peekInstance() {
		return instance;
	}
    
	private void initialize() {
		Logger.setEnabled(debugMode);
		requestClient = new PreferencesHelper(context, "com.ixrovik.virtuoso");

	}
	
	public Context getContext() {
		return context;
	}

	public PreferencesHelper getRequestClient() {
		return requestClient;
	}

	/**
	 * The signed-in account's stored details (location, user, ESP token); the same helper as
	 * getRequestClient.
	 */
	public PreferencesHelper getAccount() {
		return getRequestClient();
	}

	public String getToken() {
		return token;
	}


	public void setToken(String token) {
		this.token = token;
	}

	public String getAccountId() {
		return accountId;
	}


	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}


	public String getRegistrationId() {
		return registrationId;
	}

	public void setRegistrationId(String regId) {
		this.registrationId = regId;
	}
	


}
