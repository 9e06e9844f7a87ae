/*
 * Keeps one lazily built instance whose onSuccess and onFailure both pass every reply unchanged to
 * dispatch, whatever its code. Country requests and the country list are handed on to
 * UserSessionManager. A screen that registers one handler here therefore hears the 280 replies
 * from this manager and, through the registration copied to UserSessionManager, its 139 replies
 * too.
 */
package com.ixrovik.virtuoso.manager;

import android.os.Handler;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.models.PPCountryInfoModel;
import com.ixrovik.virtuoso.models.PPThirdpartyApplicationsModel;

import java.util.ArrayList;

/**
 * The countries (139, sent and held by UserSessionManager) and the third-party apps that the
 * cloud supports (280).
 */
public class CountryManager extends BaseManager implements ResponseListener {

	private static CountryManager instance = null;

	/**
	 * Filled in place by each 280 reply; getSupportedApps returns this same list.
	 */
	private ArrayList<PPThirdpartyApplicationsModel> supportedApps = null;

	public static CountryManager getInstance() {
		// Locking on the class stops two threads from each building an instance.
		synchronized (CountryManager.class) {
			if (instance == null) {
				instance = new CountryManager();
			}
		}
		return instance;
	}

	private CountryManager() {
		// init gets this manager, which implements ResponseListener, before supportedApps is
		// created.
		init(this);
		supportedApps = new ArrayList<PPThirdpartyApplicationsModel>();
	}

	@Override
	public void onSuccess(int argMessageCode, int argMessageLevel, int argMessageMode, Object argObject, String tag) {
		dispatch(argMessageCode, argMessageLevel, argMessageMode, argObject, tag);
	}

	@Override
	public void onFailure(int argMessageCode, int argMessageLevel, int argMessageMode, Object argObject, String tag) {
		dispatch(argMessageCode, argMessageLevel, argMessageMode, argObject, tag);
	}

	/**
	 * The handler is also registered with UserSessionManager, which answers requestCountries.
	 */
	@Override
	public void registerHandler(Handler h, String name) {
		super.registerHandler(h, name);
		// The same name is used on both sides, so unregisterHandler can remove the handler from
		// both.
		UserSessionManager.getInstance().registerHandler(h, name);
	}

	@Override
	public void unregisterHandler(String name) {
		super.unregisterHandler(name);
		UserSessionManager.getInstance().unregisterHandler(name);
	}

	public void requestCountries(String tag) {
		UserSessionManager.getInstance().requestCountries(tag);
	}

	/**
	 * UserSessionManager's own list, which it creates as an ArrayList.
	 */
	public ArrayList<PPCountryInfoModel> getCountries() {
		return (ArrayList<PPCountryInfoModel>) UserSessionManager.getInstance().getCountries();
	}

	public void requestSupportedApps(String tag) {
		JSONObject params = new JSONObject();
		try {
			// A JSONException is only printed, so the request still goes out with the params set
			// so far.
			params.put("TAG", tag);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		connection.request(280, params, supportedApps);
	}

	public ArrayList<PPThirdpartyApplicationsModel> getSupportedApps() {
		// Callers get the live list, not a copy. It is never null, since the constructor creates
		// it.
		return supportedApps;
	}
}
