// Stand-in cloud: the paid service plans and the location's subscriptions to them. Every service
// is unpaid; only a test's own call to subscribe(...) sets one.
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import static cloud.StandInCloud.ok;

public final class Services {

	private static final String[] PLANS = {"Pro Video", "Pro Security"};

	static void addTo(StandInCloud cloud) {
		// The service plans, each with the location's subscriptions to it.
		cloud.on("GET", "/subscriptions", call -> {
			JSONObject location = StandInCloud.location(call);
			JSONArray plans = new JSONArray();
			for (int i = 0; i < PLANS.length; i++) {
				JSONObject plan = new JSONObject();
				plan.put("servicePlanId", i + 1);
				plan.put("serviceName", PLANS[i]);
				plan.put("prices", new JSONArray());
				JSONArray subscriptions = new JSONArray();
				for (Object subscription : subscriptions(location)) {
					if (((JSONObject) subscription).getIntValue("servicePlanId") == i + 1) {
						subscriptions.add(subscription);
					}
				}
				plan.put("subscriptions", subscriptions);
				plans.add(plan);
			}
			JSONObject reply = ok();
			reply.put("servicePlans", plans);
			return reply;
		});
	}

	/** A test's own call: subscribes the user's first location to the service of that name. */
	public static void subscribe(StandInCloud cloud, String userName, String serviceName) {
		synchronized (cloud) {
			JSONObject subscription = new JSONObject();
			subscription.put("servicePlanId", java.util.Arrays.asList(PLANS).indexOf(serviceName) + 1);
			subscription.put("paymentType", 2);
			subscription.put("startDateMs", String.valueOf(System.currentTimeMillis()));
			JSONObject location = cloud.userByName(userName).getJSONArray("locations").getJSONObject(0);
			subscriptions(location).add(subscription);
		}
	}

	private static JSONArray subscriptions(JSONObject location) {
		if (location.getJSONArray("subscriptions") == null) {
			location.put("subscriptions", new JSONArray());
		}
		return location.getJSONArray("subscriptions");
	}

	private Services() {
	}
}
