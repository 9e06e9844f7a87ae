/*
 * Turns the "organizations" array of a fastjson response into PPAdminGroupsModel objects and
 * appends them to the list the caller passes as extraData[0]. Each field is copied when its key is
 * present and set to null otherwise. parse prints the stack trace and returns false if anything
 * throws; otherwise it returns true, even when the array is absent or empty.
 */
package com.ixrovik.virtuoso.parsers.admin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.models.admins.PPAdminGroupsModel;
import com.ixrovik.virtuoso.parser.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class AdminGroupsParser implements JsonParser {

    private List<PPAdminGroupsModel> groups;

    @Override
    public boolean parse(JSONObject json, Object[] extraData) {
        try {
            // extraData[0] must be the caller's ArrayList. Models are appended without clearing
            // it, and entries added before a failure stay in it.
            groups = (ArrayList<PPAdminGroupsModel>) extraData[0];
            JSONArray jsonArray = null;

            if (json.containsKey("organizations")) {
                jsonArray = json.getJSONArray("organizations");
            }

            if (jsonArray != null && jsonArray.size() > 0) {
                int mSize = jsonArray.size();
                for (int i = 0; i < mSize; i++) {
                    JSONObject item = jsonArray.getJSONObject(i);
                    PPAdminGroupsModel model = new PPAdminGroupsModel();
                    model.setId(item.containsKey("id") ? item.getInteger("id") : null);
                    model.setOrganizationId(item.containsKey("organizationId") ? item.getInteger("organizationId") : null);
                    model.setType(item.containsKey("type") ? item.getInteger("type") : null);
                    model.setHidden(item.containsKey("hidden") ? item.getBoolean("hidden") : null);
                    model.setName(item.containsKey("name") ? item.getString("name") : null);
                    model.setPoints(item.containsKey("points") ? item.getInteger("points") : null);
                    model.setActiveUsersNumber(item.containsKey("activeUsersNumber") ? item.getInteger("activeUsersNumber") : null);
                    model.setAppliedUsersNumber(item.containsKey("appliedUsersNumber") ? item.getInteger("appliedUsersNumber") : null);
                    model.setRejectedUsersNumber(item.containsKey("rejectedUsersNumber") ? item.getInteger("rejectedUsersNumber") : null);
                    model.setUserPoints(item.containsKey("userPoints") ? item.getInteger("userPoints") : null);
                    // The JSON key is "selectionCount", while the setter is setSelectedCount.
                    model.setSelectedCount(item.containsKey("selectionCount") ? item.getInteger("selectionCount") : null);
                    model.setAverageCost(item.containsKey("averageCost") ? item.getString("averageCost") : null);
                    model.setAverageEnergy(item.containsKey("averageEnergy") ? item.getString("averageEnergy") : null);

                    groups.add(model);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
