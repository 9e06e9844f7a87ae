package com.ixrovik.virtuoso.manager;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.models.PPUserPropertyModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the cloud's properties: one system or user property (200), all the user's
 * properties (201), and a user property update (203). Every value fetched or written is also
 * saved in the session under the property's name, where getProperty and the session's
 * getProperty / getSystemProperty / getValue read it.
 */
public class UserPropertyManager extends BaseManager implements ResponseListener {

	/**
	 * The cloud lists the app's user properties under this prefix: the screens write "user-time"
	 * and read "ppc.api.user-time" back.
	 */
	private static final String USER_PROPERTY_PREFIX = "ppc.api.";

	private static UserPropertyManager instance = null;

	/**
	 * Filled in place by each 201 reply; getUserProperties returns this same list.
	 */
	private List<PPUserPropertyModel> userProperties = null;

	public static UserPropertyManager getInstance() {
		synchronized (UserPropertyManager.class) {
			if (instance == null) {
				instance = new UserPropertyManager();
			}
		}
		return instance;
	}

	private UserPropertyManager() {
		init(this);
		userProperties = new ArrayList<PPUserPropertyModel>();
	}

	/**
	 * Outstanding requests are dropped; the saved values stay in the session.
	 */
	public static void release() {
		if (instance != null) {
			instance.releaseConnection();
			instance.userProperties.clear();
			instance.userProperties = null;
			instance = null;
		}
	}

	/**
	 * A 200 reply is dispatched with the property's value (a String, or null) as its object, the
	 * way the screens read it.
	 */
	@Override
	public void onSuccess(int argMessageCode, int argMessageLevel, int argMessageMode, Object argObject, String tag) {
		Object result = argObject;
		switch (argMessageCode) {
		case 200:
			if (argObject instanceof PPUserPropertyModel) {
				PPUserPropertyModel property = (PPUserPropertyModel) argObject;
				saveProperty(property);
				result = property.sValue;
			}
			break;
		case 201:
			if (userProperties != null) {
				for (PPUserPropertyModel property : userProperties) {
					saveProperty(property);
				}
			}
			break;
		case 203:
			if (argObject instanceof PPUserPropertyModel) {
				saveProperty((PPUserPropertyModel) argObject);
			}
			break;
		default:
			break;
		}

		dispatch(argMessageCode, argMessageLevel, argMessageMode, result, tag);
	}

	@Override
	public void onFailure(int argMessageCode, int argMessageLevel, int argMessageMode, Object argObject, String tag) {
		dispatch(argMessageCode, argMessageLevel, argMessageMode, argObject, tag);
	}

	private void saveProperty(PPUserPropertyModel property) {
		if (property.sName != null) {
			PPApp.session.saveProperty(property.sName, property.sValue);
		}
	}

	private static String userPropertyName(String name) {
		return name.startsWith(USER_PROPERTY_PREFIX) ? name : USER_PROPERTY_PREFIX + name;
	}

	/**
	 * Each request fills its own model, so replies of several requests do not mix.
	 */
	private void requestProperty(String tag, String name, boolean user) {
		PPUserPropertyModel property = new PPUserPropertyModel();
		property.sName = name;

		JSONObject params = new JSONObject();
		try {
			params.put("name", name);
			if (user) {
				params.put("user", "true");
			}
			params.put("TAG", tag);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		connection.request(200, params, property);
	}

	public void requestSystemProperty(String tag, String name) {
		requestProperty(tag, name, false);
	}

	public void requestUserProperty(String tag, String name) {
		requestProperty(tag, userPropertyName(name), true);
	}

	/**
	 * userId null asks for the signed-in user's properties.
	 */
	public void requestUserProperties(String tag, String userId) {
		JSONObject params = new JSONObject();
		try {
			if (userId != null) {
				params.put("userId", userId);
			}
			params.put("TAG", tag);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		connection.request(201, params, userProperties);
	}

	/**
	 * The new value is saved once the cloud has accepted it.
	 */
	public void updateUserProperty(String tag, String name, String value) {
		PPUserPropertyModel property = new PPUserPropertyModel();
		property.sName = userPropertyName(name);
		property.sValue = value;

		JSONObject params = new JSONObject();
		try {
			params.put("name", property.sName);
			params.put("value", value);
			params.put("TAG", tag);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		connection.request(203, params, property);
	}

	/**
	 * The last value fetched or written under that name, or null.
	 */
	public String getProperty(String name) {
		return PPApp.session.getProperty(name);
	}

	public List<PPUserPropertyModel> getUserProperties() {
		return userProperties;
	}
}
