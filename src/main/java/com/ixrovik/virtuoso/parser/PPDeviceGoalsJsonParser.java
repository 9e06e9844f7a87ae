/*
 * Fills a caller-supplied list with goal models read from the "goals" array of an API response,
 * and turns each goal's category letter codes into a comma-separated line of localized names. The
 * six category names are loaded from string resources when the parser is constructed, so an
 * AppSession with a context must exist before it is created. parse returns false on any exception
 * or out-of-memory error and true otherwise.
 */
package com.ixrovik.virtuoso.parser;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.AppSession;
import com.ixrovik.virtuoso.models.PPDeviceGoalsModel;

import java.util.ArrayList;

public class PPDeviceGoalsJsonParser implements JsonParser {

	/**
	 * Read once per parser instance; the category fields below need it to be set first, which
	 * holds because field initializers run in declaration order.
	 */
	private Context context = AppSession.peekInstance().getContext();
    private final String securityCategory = context.getString(R.string.goal_category_security);
    private final String careCategory = context.getString(R.string.goal_category_care);
    private final String lifeCategory = context.getString(R.string.goal_category_life);
    private final String wellnessCategory = context.getString(R.string.goal_category_wellness);
    private final String energyCategory = context.getString(R.string.goal_category_energy);
    private final String healthCategory = context.getString(R.string.goal_category_health);
	/**
	 * Holds the list passed in as params[0]; parse clears it before refilling, so entries from a
	 * previous call do not remain.
	 */
	public ArrayList<PPDeviceGoalsModel> goals;

	@Override
	@SuppressWarnings("unchecked")
	public boolean parse(JSONObject apiResult, Object[] params) {

		try {
			goals = (ArrayList<PPDeviceGoalsModel>) params[0];

			if (goals != null) {
				goals.clear();
			}

			JSONArray goalsArray = null;
			JSONObject goalObject;

			if (apiResult.containsKey("goals")) {
                goalsArray = apiResult.getJSONArray("goals");
            }

			// A missing or empty "goals" array leaves the list empty and still returns true.
			if (goalsArray != null && goalsArray.size() > 0) {

				int arrayLength = goalsArray.size();

				for (int i = 0; i < arrayLength; i++) {
                    goalObject = goalsArray.getJSONObject(i);
					PPDeviceGoalsModel goalsModel = new PPDeviceGoalsModel();
					goalsModel.setId(goalObject.getInteger("id"));
					goalsModel.setName(goalObject.containsKey("name") ? goalObject.getString("name") : null);
                    goalsModel.setDesc(goalObject.containsKey("desc") ? goalObject.getString("desc") : null);

                    String categories = goalObject.containsKey("categories") ? goalObject.getString("categories") : null;
                    goalsModel.setCategory(parseCategories(categories));
					goalsModel.setDeviceUsage(goalObject.getInteger("deviceUsage"));

					goals.add(goalsModel);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} catch (OutOfMemoryError e) {
			// After an out-of-memory error this asks the runtime to collect garbage and reports
			// the parse as failed instead of letting the error propagate.
			Runtime.getRuntime().gc();
			return false;
		}
		return true;
	}

    /**
     * Names appear in the fixed order security, care, life, wellness, energy, health whatever the
     * letter order is, and a repeated letter yields one name, because each check only tests
     * whether the letter occurs anywhere.
     */
    private String parseCategories(String categories) {
        StringBuilder sb = new StringBuilder();

        // A goal without categories gets an empty category text
        if (categories == null) {
            return "";
        }

        ArrayList<String> categoryList = new ArrayList<>();
        if (categories.contains("S")) {
            categoryList.add(securityCategory);
        }
        if (categories.contains("C")) {
            categoryList.add(careCategory);
        }
        if (categories.contains("L")) {
            categoryList.add(lifeCategory);
        }
        if (categories.contains("W")) {
            categoryList.add(wellnessCategory);
        }
        if (categories.contains("E")) {
            categoryList.add(energyCategory);
        }
        if (categories.contains("H")) {
            categoryList.add(healthCategory);
        }

        for (int i = 0; i < categoryList.size(); i++) {
            sb.append(categoryList.get(i) + ", ");
        }

        String categoryListStr = sb.toString();
        if (!sb.toString().equals("")) {
            // Cuts the string at its last comma to drop the trailing separator: if the security
            // and health texts were "Security" and "Health", input "HS" leaves "Security, Health,
            // " in the builder and returns "Security, Health".
            categoryListStr = categoryListStr.substring(0, categoryListStr.lastIndexOf(","));
        }

        return categoryListStr;
    }

}
