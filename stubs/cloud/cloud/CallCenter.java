// Stand-in cloud: the call center of a location, part of its Pro Security subscription.
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import cloud.StandInCloud.Call;
import cloud.StandInCloud.Fail;

import static cloud.StandInCloud.ok;

/**
 * The call center of each location: the emergency contacts it was sent, and a status computed from
 * what the location holds. Without a Pro Security subscription the call center is unavailable (0)
 * and takes no contacts; with one it is available (1) until the location has an address and a
 * contact, then ready (3). No alert is raised here (alert status 0). The reply leaves "contacts"
 * out when there are none.
 */
final class CallCenter {

	static void addTo(StandInCloud cloud) {
		cloud.on("GET", "/callCenter", call -> callCenter(StandInCloud.location(call)));
		cloud.on("PUT", "/callCenter", call -> {
			JSONObject location = StandInCloud.location(call);
			if (!Services.subscribed(location, "Pro Security")) {
				throw new Fail(StandInCloud.NOT_FOUND, "No call center at location " + location.getString("id"));
			}
			JSONArray sent = contacts(call);
			JSONArray contacts = new JSONArray();
			for (int i = 0; i < sent.size(); i++) {
				JSONObject contact = new JSONObject();
				for (String field : new String[] {"firstName", "lastName", "phone"}) {
					contact.put(field, sent.getJSONObject(i).getString(field));
				}
				contacts.add(contact);
			}
			location.put("callCenterContacts", contacts);
			return ok();
		});
	}

	/** The contacts sent as the "contacts" param, or in a body {"contacts":[...]}. */
	private static JSONArray contacts(Call call) {
		Object contacts = call.params.containsKey("contacts") ? call.params.get("contacts") : call.bodyObject().get("contacts");
		if (!(contacts instanceof JSONArray)) {
			throw new Fail(StandInCloud.BAD_PARAM, "Missing parameter contacts");
		}
		return (JSONArray) contacts;
	}

	private static JSONObject callCenter(JSONObject location) {
		JSONArray contacts = location.getJSONArray("callCenterContacts");
		int status = 0;
		if (Services.subscribed(location, "Pro Security")) {
			boolean address = location.getString("addrStreet1") != null && !location.getString("addrStreet1").isEmpty()
					&& location.getString("zip") != null && !location.getString("zip").isEmpty();
			status = address && contacts != null && !contacts.isEmpty() ? 3 : 1;
		}
		JSONObject reply = ok();
		reply.put("status", status);
		reply.put("alertStatus", 0);
		if (contacts != null && !contacts.isEmpty()) {
			reply.put("contacts", contacts);
		}
		return reply;
	}

	private CallCenter() {
	}
}
