package com.ixrovik.virtuoso.manager;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.models.PPCallCenterAlertsDeviceModel;
import com.ixrovik.virtuoso.models.PPCallCenterModel;

import java.util.ArrayList;

/**
 * Interfaces with the server and acts as a manager for the Call Center capability.
 * 
 */
public class CallCenterManager extends BaseManager implements ResponseListener {

	private static final String tag = "d";
	
	private static CallCenterManager instance = null;
	
	/**
	 * Static, but reassigned each time initialize runs.
	 */
	private static PPCallCenterModel callCenter;
	private static ArrayList<PPCallCenterModel> callCenters;
	private static ArrayList<PPCallCenterAlertsDeviceModel> alertDevices;

	/**
	 * Mode values compare with arg2 of dispatched messages; ResponseHandler treats a failure with
	 * arg2 of 2 as a bad key.
	 */
	public final int modeZero = 0;
	public final int modeOne = 1;
	public final int modeTwo = 2;
	public final int modeThree = 3;
	public final int modeFour = 4;
	public final int modeFive = 5;
	
	/**
	 * Level values compare with arg1 of dispatched messages; ResponseHandler treats only arg1 of 1
	 * as success.
	 */
	public final int levelZero = 0;
	public final int levelOne = 1;
	public final int levelTwo = 2;
	public final int levelThree = 3;

	private CallCenterManager() {
		
		initialize();
		
	}
	

	/**
	 * Gets the singleton instance of CallCenterManager class. 
	 * 
	 * @return CallCenterManager singleton instance
	 */
	public static CallCenterManager getInstance() {
		synchronized (CallCenterManager.class) {
			
			if (instance == null)
				instance = new CallCenterManager();
			
		}
		return instance;
	}
	
	
	// ********** HELPER METHODS **********

	/**
     * Registers this manager as the response listener and creates the call center model
     * and the lists for call centers and alert devices.
     * 
     */
	private void initialize() {

		init (this);
		
		callCenter = new PPCallCenterModel();
		
		callCenters = new ArrayList<PPCallCenterModel>();
		alertDevices = new ArrayList<PPCallCenterAlertsDeviceModel>();
		
	}


	@Override
	public void onSuccess(int argMessageCode, int argMessageLevel, int argMessageMode, Object argObject, String tag) {
		this.dispatch(argMessageCode, argMessageLevel, argMessageMode, argObject, tag);
	}

	
	@Override
	public void onFailure(int argMessageCode, int argMessageLevel, int argMessageMode, Object argObject, String tag) {
		this.dispatch(argMessageCode, argMessageLevel, argMessageMode, argObject, tag);
	}
	
	
	/**
	 * ********** SERVER CALLS **********
	 * 
	 * Requests the call center information for the user.
	 * 
	 */
	public void requestCallCenter(String tag) {
		JSONObject data = new JSONObject();

		// A new model goes with each request; references taken earlier from getCallCenter keep the
		// previous object.
		if (this.callCenter != null) {
			this.callCenter = null;
			this.callCenter = new PPCallCenterModel();
		}

		try {
			data.put("TAG", tag);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		this.connection.sendRequest(136, data, CallCenterManager.callCenter);
	}
	
	/**
	 * Sends an alert to the call center.
	 * 
	 */
	public void sendCallCenterAlert(String tag, JSONObject argData) {
		// Adds TAG to the caller's own object; a null argData throws before any request is sent.
		try {
			argData.put("TAG", tag);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		this.connection.submitRequest(137, argData);
	}
	
	
	// ********** GETTERS / ACCESSORS **********

	public PPCallCenterModel getCallCenter() {
		return callCenter;
	}

}
