/*
 * Builds PPAdminOrganizationModel objects from the "organizations" array of a fastjson response
 * and appends them to the caller's list in extraData[0]. Flat fields are copied when their key is
 * present and left null otherwise; the two organization role flags instead get false. A nested
 * state or country object becomes a one-element list on the model. Any exception prints its stack
 * trace and makes parse return false. An absent or empty array returns true with nothing added.
 */
package com.ixrovik.virtuoso.parsers.admin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.models.admins.PPAdminOrganizationCountryModel;
import com.ixrovik.virtuoso.models.admins.PPAdminOrganizationModel;
import com.ixrovik.virtuoso.models.admins.PPAdminOrganizationStateModel;
import com.ixrovik.virtuoso.parser.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class AdminOrganizationParser implements JsonParser {

    private List<PPAdminOrganizationModel> organizations;

    @Override
    public boolean parse(JSONObject json, Object[] extraData) {
        try {
            // The list belongs to the caller and is never cleared, so repeated calls accumulate
            // entries. A failure keeps the organizations already added but drops the one being
            // built, which is added only at the end of its iteration.
            organizations = (ArrayList<PPAdminOrganizationModel>) extraData[0];
            JSONArray jsonArray = null;

            if (json.containsKey("organizations")) {
                jsonArray = json.getJSONArray("organizations");
            }

            if (jsonArray != null && jsonArray.size() > 0) {
                int mSize = jsonArray.size();
                for (int i = 0; i < mSize; i++) {
                    JSONObject item = jsonArray.getJSONObject(i);
                    PPAdminOrganizationModel model = new PPAdminOrganizationModel();
                    model.setId(item.containsKey("id") ? item.getInteger("id") : null);
                    model.setName(item.containsKey("name") ? item.getString("name") : null);
                    model.setDomainName(item.containsKey("domainName") ? item.getString("domainName") : null);
                    model.setUpdateDate(item.containsKey("updateDate") ? item.getString("updateDate") : null);
                    // updateDateMs is kept as a string, not converted to a number.
                    model.setUpdateDateMs(item.containsKey("updateDateMs") ? item.getString("updateDateMs") : null);
                    model.setParentId(item.containsKey("parentId") ? item.getInteger("parentId") : null);
                    // A missing key gives false here and for organizationUser, unlike the null
                    // that the other absent fields get.
                    model.setOrganizationAdmin(item.containsKey("organizationAdmin") ? item.getBoolean("organizationAdmin") : false);
                    model.setOrganizationUser(item.containsKey("organizationUser") ? item.getBoolean("organizationUser") : false);
                    model.setFeatures(item.containsKey("features") ? item.getString("features") : null);
                    model.setDeviceTypes(item.containsKey("deviceTypes") ? item.getString("deviceTypes") : null);
                    model.setTermOfService(item.containsKey("termOfService") ? item.getString("termOfService") : null);
                    model.setContactName1(item.containsKey("contactName1") ? item.getString("contactName1") : null);
                    model.setContactEmail1(item.containsKey("contactEmail1") ? item.getString("contactEmail1") : null);
                    model.setContactPhone1(item.containsKey("contactPhone1") ? item.getString("contactPhone1") : null);
                    model.setContactName2(item.containsKey("contactName2") ? item.getString("contactName2") : null);
                    model.setContactEmail2(item.containsKey("contactEmail2") ? item.getString("contactEmail2") : null);
                    model.setContactPhone2(item.containsKey("contactPhone2") ? item.getString("contactPhone2") : null);
                    model.setOfficePhone(item.containsKey("officePhone") ? item.getString("officePhone") : null);
                    model.setAddrStreet1(item.containsKey("addrStreet1") ? item.getString("addrStreet1") : null);
                    model.setAddrStreet2(item.containsKey("addrStreet2") ? item.getString("addrStreet2") : null);
                    model.setAddrCity(item.containsKey("addrCity") ? item.getString("addrCity") : null);
                    model.setZip(item.containsKey("zip") ? item.getString("zip") : null);

                    // The state is a single JSON object wrapped in a new list of one; when the key
                    // is absent, setOrganizationStateModelList is not called at all.
                    if (item.containsKey("state")) {
                        ArrayList<PPAdminOrganizationStateModel> stateModels = new ArrayList<>();
                        PPAdminOrganizationStateModel stateModel = new PPAdminOrganizationStateModel();

                        // A state that is JSON null gives a null stateJson, so the reads below
                        // throw and parse returns false.
                        JSONObject stateJson = item.getJSONObject("state");
                        stateModel.setId(stateJson.containsKey("id") ? stateJson.getInteger("id") : null);
                        stateModel.setName(stateJson.containsKey("name") ? stateJson.getString("name") : null);
                        stateModel.setTimezoneId(stateJson.containsKey("timezoneId") ? stateJson.getString("timezoneId") : null);
                        stateModel.setAbbr(stateJson.containsKey("abbr") ? stateJson.getString("abbr") : null);

                        stateModels.add(stateModel);

                        model.setOrganizationStateModelList(stateModels);
                    }

                    // The country follows the same one-element-list pattern as the state, with
                    // only id and name copied.
                    if (item.containsKey("country")) {
                        ArrayList<PPAdminOrganizationCountryModel> countryModels = new ArrayList<>();
                        PPAdminOrganizationCountryModel countryModel = new PPAdminOrganizationCountryModel();

                        JSONObject countryJson = item.getJSONObject("country");
                        countryModel.setId(countryJson.containsKey("id") ? countryJson.getInteger("id") : null);
                        countryModel.setName(countryJson.containsKey("name") ? countryJson.getString("name") : null);

                        countryModels.add(countryModel);

                        model.setOrganizationCountryModels(countryModels);
                    }

                    organizations.add(model);
                }

            }
        } catch (Exception e) {
            // An empty extraData, a null json or a null array element end here as false, as in the
            // groups parser.
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
