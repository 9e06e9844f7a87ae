// Stand-in cloud: the countries it knows, with their currency, states and time zones.
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

final class Countries {

	private static final String[][] COUNTRIES = {
		// id, name, currency code, currency symbol, states (code:name), time zones (id:name)
		{"1", "United States", "USD", "$", "CA:California,NY:New York,TX:Texas,WA:Washington",
			"US/Pacific:Pacific Time,US/Mountain:Mountain Time,US/Central:Central Time,US/Eastern:Eastern Time"},
		{"2", "Canada", "CAD", "$", "BC:British Columbia,ON:Ontario,QC:Quebec",
			"America/Vancouver:Pacific Time,America/Toronto:Eastern Time"},
		{"3", "United Kingdom", "GBP", "\u00a3", "", "Europe/London:London"},
	};

	static JSONArray all() {
		JSONArray countries = new JSONArray();
		for (String[] row : COUNTRIES) {
			JSONObject country = new JSONObject();
			country.put("id", row[0]);
			country.put("name", row[1]);
			country.put("currencyCode", row[2]);
			country.put("currencySymbol", row[3]);
			country.put("value", row[2]);
			country.put("states", pairs(row[4], "abbr", "name"));
			country.put("timezones", pairs(row[5], "id", "name"));
			countries.add(country);
		}
		return countries;
	}

	private static JSONArray pairs(String list, String first, String second) {
		JSONArray items = new JSONArray();
		for (String pair : list.isEmpty() ? new String[0] : list.split(",")) {
			JSONObject item = new JSONObject();
			item.put(first, pair.substring(0, pair.indexOf(':')));
			item.put(second, pair.substring(pair.indexOf(':') + 1));
			items.add(item);
		}
		return items;
	}

	private Countries() {
	}
}
