package com.ixrovik.virtuoso.manager;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.models.PPServicePlanModel;

import java.util.ArrayList;

/**
 * The paid services of the user's location: the service plans with their prices and the
 * location's subscriptions to them (238), and cancelling a subscription (242). A service counts
 * as subscribed only when the cloud lists a subscription to it.
 */
public class LocationRequestManager extends BaseManager implements ResponseListener {

	private static final String PRO_VIDEO = "Pro Video";
	private static final String PRO_SECURITY = "Pro Security";

	private static LocationRequestManager instance = null;

	/**
	 * Filled in place by each 238 reply; getServicePlans returns this same list.
	 */
	private ArrayList<PPServicePlanModel> servicePlans = null;

	public static LocationRequestManager getInstance() {
		synchronized (LocationRequestManager.class) {
			if (instance == null) {
				instance = new LocationRequestManager();
			}
		}
		return instance;
	}

	private LocationRequestManager() {
		init(this);
		servicePlans = new ArrayList<PPServicePlanModel>();
	}

	/**
	 * Outstanding requests are dropped and the plans forgotten.
	 */
	public static void release() {
		if (instance != null) {
			instance.releaseConnection();
			instance.servicePlans.clear();
			instance.servicePlans = null;
			instance = null;
		}
	}

	@Override
	public void onSuccess(int argMessageCode, int argMessageLevel, int argMessageMode, Object argObject, String tag) {
		dispatch(argMessageCode, argMessageLevel, argMessageMode, argObject, tag);
	}

	@Override
	public void onFailure(int argMessageCode, int argMessageLevel, int argMessageMode, Object argObject, String tag) {
		dispatch(argMessageCode, argMessageLevel, argMessageMode, argObject, tag);
	}

	public void requestSoftwareSubscriptions(String tag) {
		JSONObject params = new JSONObject();
		try {
			params.put("locationId", PPApp.session.getLocationId());
			params.put("TAG", tag);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		connection.request(238, params, servicePlans);
	}

	/**
	 * planId is the servicePlanId of the plan whose subscription ends (see getPlanId).
	 */
	public void requestCancelSubscription(String tag, String planId) {
		JSONObject params = new JSONObject();
		try {
			params.put("locationId", PPApp.session.getLocationId());
			params.put("servicePlanId", planId);
			params.put("TAG", tag);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		connection.deleteRequest(242, params);
	}

	public ArrayList<PPServicePlanModel> getServicePlans() {
		return servicePlans;
	}

	/**
	 * True only when the last 238 reply lists a subscription to the plan of that name.
	 */
	public boolean hasService(String serviceName) {
		for (PPServicePlanModel plan : servicePlans) {
			if (serviceName.equals(plan.getServiceName()) && plan.getSubscriptionList() != null
					&& plan.getSubscriptionList().size() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 2 with a Pro Security subscription, else 1 with a Pro Video subscription, else 0 (free).
	 */
	public int getSubscriptionType() {
		if (hasService(PRO_SECURITY)) {
			return 2;
		} else if (hasService(PRO_VIDEO)) {
			return 1;
		}
		return 0;
	}

	/**
	 * The servicePlanId of the first plan of that name, or 0 when there is none.
	 */
	public int getPlanId(String serviceName) {
		for (PPServicePlanModel plan : servicePlans) {
			if (serviceName.equals(plan.getServiceName())) {
				return plan.getServicePlanId();
			}
		}
		return 0;
	}
}
