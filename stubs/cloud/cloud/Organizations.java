// Stand-in cloud: organizations that users join, and their groups.
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cloud.StandInCloud.Call;
import cloud.StandInCloud.Fail;

import static cloud.StandInCloud.ok;

public final class Organizations {

	static void addTo(StandInCloud cloud) {
		cloud.on("GET", "/admin/organizations", call -> {
			JSONArray found = new JSONArray();
			for (Object organization : cloud.organizations) {
				if (((JSONObject) organization).getString("domainName").equals(call.need("domainName"))) {
					found.add(view((JSONObject) organization));
				}
			}
			if (found.isEmpty()) {
				throw new Fail(StandInCloud.NOT_FOUND, "No organization " + call.param("domainName"));
			}
			JSONObject reply = ok();
			reply.put("organizations", found);
			return reply;
		});
		cloud.on("POST", "/admin/groups", call -> {
			JSONObject organization = organization(cloud, call);
			JSONObject group = new JSONObject();
			group.put("id", Integer.parseInt(cloud.newId()));
			group.put("organizationId", organization.getInteger("id"));
			group.put("name", call.need("name"));
			group.put("type", call.param("type"));
			group.put("members", new JSONArray());
			organization.getJSONArray("groups").add(group);
			return groups(organization);
		});
		// The user joins the organization, and the group where one is named; the reply lists the
		// organization's groups, as the reply to a new group does.
		cloud.on("GET", "/admin/groups", call -> {
			JSONObject organization = organization(cloud, call);
			String userId = call.user.getString("id");
			if (!organization.getJSONArray("members").contains(userId)) {
				organization.getJSONArray("members").add(userId);
			}
			for (Object item : organization.getJSONArray("groups")) {
				JSONObject group = (JSONObject) item;
				if (group.getString("id").equals(call.param("groupId")) && !group.getJSONArray("members").contains(userId)) {
					group.getJSONArray("members").add(userId);
				}
			}
			return groups(organization);
		});
	}

	/** The organization's groups, each without its members. */
	private static JSONObject groups(JSONObject organization) {
		JSONArray groups = new JSONArray();
		for (Object item : organization.getJSONArray("groups")) {
			JSONObject view = (JSONObject) ((JSONObject) item).clone();
			view.remove("members");
			groups.add(view);
		}
		JSONObject reply = ok();
		reply.put("organizations", groups);
		return reply;
	}

	/** The names of the groups that the user is in: what a test reads back. */
	public static List<String> groupsOf(StandInCloud cloud, String userName) {
		synchronized (cloud) {
			List<String> names = new ArrayList<String>();
			for (Object organization : cloud.organizations) {
				for (Object group : ((JSONObject) organization).getJSONArray("groups")) {
					if (((JSONObject) group).getJSONArray("members").contains(cloud.userByName(userName).getString("id"))) {
						names.add(((JSONObject) group).getString("name"));
					}
				}
			}
			return names;
		}
	}

	private static JSONObject organization(StandInCloud cloud, Call call) {
		for (Object organization : cloud.organizations) {
			if (((JSONObject) organization).getString("id").equals(call.need("organizationId"))) {
				return (JSONObject) organization;
			}
		}
		throw new Fail(StandInCloud.NOT_FOUND, "No organization " + call.param("organizationId"));
	}

	private static JSONObject view(JSONObject organization) {
		JSONObject view = new JSONObject();
		for (String field : new String[] {"id", "name", "domainName"}) {
			view.put(field, organization.get(field));
		}
		return view;
	}

	private Organizations() {
	}
}
