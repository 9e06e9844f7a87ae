// Stand-in cloud: the UI screens that organizations add to an app's dashboard, and their items' pages.
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import static cloud.StandInCloud.ok;

/**
 * UI screens by app name: sections of items (name, details, icon file, product page), each
 * section published by an organization. A cloud holds none until a test's own call to
 * {@link #publish} adds one.
 */
public final class Screens {

	private static final Map<StandInCloud, JSONArray> PUBLISHED = Collections.synchronizedMap(new WeakHashMap<StandInCloud, JSONArray>());

	static void addTo(StandInCloud cloud) {
		PUBLISHED.put(cloud, new JSONArray());
		cloud.on("GET", "/uiScreens", call -> {
			String appName = call.param("appName");
			JSONArray screens = new JSONArray();
			for (Object screen : PUBLISHED.get(cloud)) {
				if (appName == null || appName.equals(((JSONObject) screen).getString("appName"))) {
					screens.add(screen);
				}
			}
			JSONObject reply = ok();
			reply.put("screens", screens);
			return reply;
		});
		// A published item's page, for the user whose temporary key opened it: the item that the
		// organization "orgId" published for the product that the path names.
		cloud.onPage("/enterprise/", call -> {
			cloud.keyUser(call, "tempKey");
			for (Object screen : PUBLISHED.get(cloud)) {
				for (Object each : ((JSONObject) screen).getJSONArray("items")) {
					JSONObject item = (JSONObject) each;
					if (((JSONObject) screen).getString("organizationId").equals(call.param("orgId"))
							&& call.path.endsWith("/enterprise/" + item.getString("itemProduct") + "/index.html")) {
						return StandInCloud.page(item.getString("itemName"), "<p>" + item.getString("itemDetails") + "</p>");
					}
				}
			}
			throw new StandInCloud.Fail(StandInCloud.NOT_FOUND, "No page " + call.path);
		});
	}

	/**
	 * A test's own call, as an organization's administrator would publish a section: items are
	 * given four strings each (name, details, icon file, product).
	 */
	public static void publish(StandInCloud cloud, String appName, String organizationId, String sectionName, String... items) {
		JSONArray list = new JSONArray();
		for (int i = 0; i + 3 < items.length; i += 4) {
			JSONObject item = new JSONObject();
			item.put("itemName", items[i]);
			item.put("itemDetails", items[i + 1]);
			item.put("itemIcons", items[i + 2]);
			item.put("itemProduct", items[i + 3]);
			list.add(item);
		}
		JSONObject screen = new JSONObject();
		screen.put("appName", appName);
		screen.put("organizationId", organizationId);
		screen.put("sectionName", sectionName);
		screen.put("items", list);
		synchronized (cloud) {
			PUBLISHED.get(cloud).add(screen);
		}
	}

	private Screens() {
	}
}
