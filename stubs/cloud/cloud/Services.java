// Stand-in cloud: paid services, the service plans with their prices and a location's subscriptions.
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import cloud.StandInCloud.Call;
import cloud.StandInCloud.Fail;

import static cloud.StandInCloud.ok;

/**
 * The service plans that the cloud sells and the location's subscriptions to them. Every location
 * starts with none; only a test's own call to {@link #subscribe} adds one.
 */
public final class Services {

	/** The plans: id, service name, the short name the user's services list it under, and prices (type, value). */
	private static final Object[][] PLANS = {
			{1, "Pro Video", "ProVideo", new Object[][] {{1, "0.99"}, {3, "4.99"}, {4, "49.99"}}},
			{2, "Pro Security", "ProSecurity", new Object[][] {{3, "9.99"}, {4, "99.99"}}},
	};

	/** The names of the price types (1 7-day, 3 monthly, 4 yearly). */
	private static final String[] PERIODS = {null, "7-day pass", null, "Monthly pass", "Yearly pass"};

	static void addTo(StandInCloud cloud) {
		cloud.on("GET", "/subscriptions", call -> plans(StandInCloud.location(call)));
		cloud.on("DELETE", "/subscriptions", call -> {
			JSONObject location = StandInCloud.location(call);
			Object[] plan = plan(Integer.parseInt(call.need("servicePlanId")));
			if (plan == null || subscriptions(location).remove(String.valueOf(plan[0])) == null) {
				throw new Fail(StandInCloud.NOT_FOUND, "No subscription to plan " + call.param("servicePlanId"));
			}
			call.user.getJSONArray("services").removeIf(service -> plan[2].equals(((JSONObject) service).getString("name")));
			return ok();
		});
		// The payment page for a plan's price, signed in by the key in its address. Payment is
		// the payment service's: the page takes none, so nothing it does makes a plan paid.
		cloud.onPage("/auth/paypalpurchase/", call -> {
			JSONObject user = cloud.keyUser(call, "FABRUX_API_KEY");
			Object[] plan = plan(Integer.parseInt(call.path.substring(call.path.lastIndexOf('/') + 1)));
			for (Object[] price : plan == null ? new Object[0][] : (Object[][]) plan[3]) {
				if (paypalId(plan, price).equals(call.param("paypalPlanId"))) {
					return "<html><body><h1>" + plan[1] + "</h1><p>" + PERIODS[(Integer) price[0]] + ": $" + price[1]
							+ "</p><p>For " + user.getString("userName") + ". Payment is taken by the payment service;"
							+ " this page takes none.</p></body></html>";
				}
			}
			throw new Fail(StandInCloud.NOT_FOUND, "No price " + call.param("paypalPlanId") + " of plan " + call.path);
		});
	}

	private static String paypalId(Object[] plan, Object[] price) {
		return "plan-" + plan[0] + "-" + price[0];
	}

	/** True when the location has a subscription to the plan of that service name. */
	static boolean subscribed(JSONObject location, String serviceName) {
		for (Object[] plan : PLANS) {
			if (plan[1].equals(serviceName) && subscriptions(location).containsKey(String.valueOf(plan[0]))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A test's own call: gives the user's location a subscription to the plan of that service
	 * name ("Pro Video", "Pro Security"), as a purchase made elsewhere would.
	 */
	public static void subscribe(StandInCloud cloud, String userName, String serviceName) {
		subscribe(cloud, userName, serviceName, 1);
	}

	/**
	 * A test's own call, as {@link #subscribe(StandInCloud, String, String)} with the way it was
	 * paid: 1 an iOS in-app purchase (cancelled in the App Store), any other the cloud's own.
	 */
	public static void subscribe(StandInCloud cloud, String userName, String serviceName, int paymentType) {
		synchronized (cloud) {
			JSONObject user = cloud.userByName(userName);
			for (Object[] plan : PLANS) {
				if (plan[1].equals(serviceName)) {
					JSONObject subscription = new JSONObject();
					subscription.put("paymentType", paymentType);
					subscription.put("startDateMs", String.valueOf(System.currentTimeMillis()));
					subscriptions(user.getJSONArray("locations").getJSONObject(0)).put(String.valueOf(plan[0]), subscription);
					JSONObject service = new JSONObject();
					service.put("name", plan[2]);
					service.put("amount", "1");
					user.getJSONArray("services").add(service);
					return;
				}
			}
			throw new IllegalArgumentException("No plan " + serviceName);
		}
	}

	private static JSONObject plans(JSONObject location) {
		JSONArray plans = new JSONArray();
		for (Object[] plan : PLANS) {
			JSONArray prices = new JSONArray();
			for (Object[] price : (Object[][]) plan[3]) {
				JSONObject amount = new JSONObject();
				amount.put("value", price[1]);
				amount.put("currencySymbol", "$");
				JSONArray amounts = new JSONArray();
				amounts.add(amount);
				JSONObject entry = new JSONObject();
				entry.put("type", price[0]);
				entry.put("paypalId", paypalId(plan, price));
				entry.put("amounts", amounts);
				prices.add(entry);
			}
			JSONArray subscribed = new JSONArray();
			JSONObject subscription = subscriptions(location).getJSONObject(String.valueOf(plan[0]));
			if (subscription != null) {
				subscribed.add(subscription);
			}
			JSONObject entry = new JSONObject();
			entry.put("servicePlanId", plan[0]);
			entry.put("serviceName", plan[1]);
			entry.put("prices", prices);
			entry.put("subscriptions", subscribed);
			plans.add(entry);
		}
		JSONObject reply = ok();
		reply.put("servicePlans", plans);
		return reply;
	}

	private static Object[] plan(int id) {
		for (Object[] plan : PLANS) {
			if (plan[0].equals(id)) {
				return plan;
			}
		}
		return null;
	}

	/** The location's subscriptions by plan id. */
	private static JSONObject subscriptions(JSONObject location) {
		if (location.getJSONObject("subscriptions") == null) {
			location.put("subscriptions", new JSONObject());
		}
		return location.getJSONObject("subscriptions");
	}

	private Services() {
	}
}
