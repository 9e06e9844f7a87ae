package com.ixrovik.virtuoso.manager;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.AppSession;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.models.PPNotificationSubscriptions;
import com.ixrovik.virtuoso.models.PPUserInfoModel;

import java.util.ArrayList;

/**
 * Sends user related requests, such as push token registration, to the server.
 * 
 */
public class UserManager extends BaseManager implements ResponseListener{

	private static final String tag = "f";

	private static UserManager instance = null;
	private PPUserInfoModel userInfo = null;
	private ArrayList<PPNotificationSubscriptions> subscriptions = null;

	private UserManager() {
		initialize();
	}

	/**
	 * Gets the singleton instance of UserManager class.
	 * 
	 * @return UserManager singleton instance
	 */
	public static UserManager getInstance() {
		synchronized (UserManager.class) {
			if (instance == null) {
				instance = new UserManager();
			}
		}

		return instance;
	}

	/**
	 * Initializes instance variables. 
	 */
	private void initialize() {

		init (this);

		this.subscriptions = new ArrayList<PPNotificationSubscriptions>();
		this.userInfo = new PPUserInfoModel();
	}


	/**
	 * Success and failure are both dispatched; receivers check arg1 to tell them apart.
	 */
	@Override
	public void onSuccess(int argMessageCode, int argMessageLevel, int argMessageMode, Object argObject, String tag) {
		this.dispatch(argMessageCode, argMessageLevel, argMessageMode, argObject, tag);
	}

	@Override
	public void onFailure(int argMessageCode, int argMessageLevel, int argMessageMode, Object argObject, String tag) {
		this.dispatch(argMessageCode, argMessageLevel, argMessageMode, argObject, tag);
	}

	/**
	 * Makes a call to server to register a push notification token for
	 * the user's app.
	 * 
	 * @param tag Unique identifier for listening and capturing the message from server.
	 */
	public void registerPushToken(String tag) {
	
		JSONObject data = new JSONObject();

		try {
			
			data.put("appName", "iov");
			data.put("registrationId", AppSession.peekInstance().getRequestClient().getRegId());
			data.put("TAG", tag);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		this.connection.submitRequest(178, data);
	
	}

	/**
	 * Makes a call to server to unregister the push notification token of the user's
	 * app.
	 * 
	 * @param tag Unique identifier for listening and capturing the message from server.
	 */
	public void unregisterPushToken(String tag) {
		
		JSONObject data = new JSONObject();

		try {
			
			// Also read at call time, so if the stored id changed after registering, this targets
			// the new id.
			data.put("registrationId", AppSession.peekInstance().getRequestClient().getRegId());
			data.put("TAG", tag);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		this.connection.deleteRequest(179, data);
				
	}
	
}
