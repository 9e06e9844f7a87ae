// Stand-in cloud: the countries it knows, with their currency, states and time zones.
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

final class Countries {

	private static final String[][] COUNTRIES = {
		// id, name, code, currency code, currency symbol, states (name:time zone)
		{"1", "United States", "US", "USD", "$",
			"California:US/Pacific,Colorado:US/Mountain,New York:US/Eastern,Texas:US/Central,Washington:US/Pacific"},
		{"2", "Canada", "CA", "CAD", "$", "British Columbia:America/Vancouver,Ontario:America/Toronto,Quebec:America/Montreal"},
		{"3", "United Kingdom", "GB", "GBP", "\u00a3", ""},
	};

	static JSONArray all() {
		JSONArray countries = new JSONArray();
		for (String[] row : COUNTRIES) {
			JSONObject country = new JSONObject();
			country.put("id", row[0]);
			country.put("countryName", row[1]);
			country.put("countryCode", row[2]);
			country.put("currencyCode", row[3]);
			country.put("currencySymbol", row[4]);
			JSONArray states = new JSONArray();
			for (String state : row[5].isEmpty() ? new String[0] : row[5].split(",")) {
				JSONObject item = new JSONObject();
				item.put("id", Integer.parseInt(row[0]) * 100 + states.size() + 1);
				item.put("name", state.substring(0, state.indexOf(':')));
				item.put("timezoneId", state.substring(state.indexOf(':') + 1));
				states.add(item);
			}
			country.put("states", states);
			countries.add(country);
		}
		return countries;
	}

	/** The state of that id as a location holds it, {"id","name","timezone"}; null when none has it. */
	static JSONObject state(int id) {
		for (Object country : all()) {
			for (Object entry : ((JSONObject) country).getJSONArray("states")) {
				JSONObject state = (JSONObject) entry;
				if (state.getIntValue("id") == id) {
					JSONObject held = new JSONObject();
					held.put("id", id);
					held.put("name", state.getString("name"));
					held.put("timezone", state.getString("timezoneId"));
					return held;
				}
			}
		}
		return null;
	}

	private Countries() {
	}
}
