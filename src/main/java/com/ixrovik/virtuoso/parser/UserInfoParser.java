/*
 * Fills the PPUserInfoModel passed in as the first parameter from a JSON response and copies the
 * user's identity and location into the preference helper from the app session. The "user" object
 * is read first, including its nested "email" object and "auths" array, then the top-level
 * "locations" and "services" arrays. Location handling also hands the location event to
 * UserSessionManager as the current mode. The method returns true once every section is read and
 * false if anything throws, and whatever was written to the model or the session before the
 * failure stays in place.
 */
package com.ixrovik.virtuoso.parser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.AppSession;
import com.ixrovik.virtuoso.common.Logger;
import com.ixrovik.virtuoso.common.PreferencesHelper;
import com.ixrovik.virtuoso.manager.UserSessionManager;
import com.ixrovik.virtuoso.models.PPUserAuthModel;
import com.ixrovik.virtuoso.models.PPUserInfoModel;
import com.ixrovik.virtuoso.models.PPUserInfoServiceModel;

import java.util.ArrayList;

public class UserInfoParser implements JsonParser {

	/**
	 * Only params[0] is used, and it must be a PPUserInfoModel; it is updated in place rather than
	 * returned.
	 */
	@Override
	public boolean parse(JSONObject json, Object[] params) {
		
		// Fetched before the try block, so an exception raised here reaches the caller instead of
		// turning into a false return.
		PreferencesHelper session = AppSession.peekInstance().getRequestClient();
		
		try {
			PPUserInfoModel userInfoModel = (PPUserInfoModel) params[0];

			// A missing "user" object gives null here, so the next line throws and the method
			// returns false before the session is touched.
			JSONObject objUser = json.getJSONObject("user");
			
			// The containsKey guards make every absent key come out as null, and absent booleans
			// come out as false.
			userInfoModel.sUserInfoName = objUser.containsKey("userName") ? objUser.getString("userName") : null;
			userInfoModel.sUserInfoId = objUser.containsKey("id") ? objUser.getString("id") : null;
			userInfoModel.sUserFirstName = objUser.containsKey("firstName") ? objUser.getString("firstName") : null;
			userInfoModel.sUserLastName = objUser.containsKey("lastName") ? objUser.getString("lastName") : null;
			userInfoModel.sFileUploadPolicy = objUser.containsKey("fileUploadPolicy") ? objUser.getString("fileUploadPolicy") : null;
			userInfoModel.sPhoneNumber = objUser.containsKey("phone") ? objUser.getString("phone") : null;
			userInfoModel.sLanguage = objUser.containsKey("language") ? objUser.getString("language") : null;
			userInfoModel.bAnonymous =objUser.containsKey("anonymous") ? objUser.getBoolean("anonymous") :false;
			
			// "email" must be a nested object, not a plain string; if it is absent, the same
			// exception path returns false.
			JSONObject objEmail = objUser.getJSONObject("email");
			userInfoModel.sUserEmail = objEmail.containsKey("email") ? objEmail.getString("email") : null;
			userInfoModel.sUserVerified = objEmail.containsKey("verified") ? objEmail.getString("verified") : null;
			userInfoModel.sUserStatus = objEmail.containsKey("status") ? objEmail.getString("status") : null;
			
			Logger.debug("PPUserInfoJsonParser", "sUserInfoName ==="+userInfoModel.sUserInfoName);
			Logger.debug("PPUserInfoJsonParser", "sUserFirstName ==="+userInfoModel.sUserFirstName);
			Logger.debug("PPUserInfoJsonParser", "sUserEmail ==="+userInfoModel.sUserEmail);
			Logger.debug("PPUserInfoJsonParser", "sUserVerified ==="+userInfoModel.sUserVerified);
			Logger.debug("PPUserInfoJsonParser", "sUserStatus ==="+userInfoModel.sUserStatus);
			
			Logger.debug("PPUserInfoJsonParser", "sFileUploadPolicy ==="+userInfoModel.sFileUploadPolicy);
			Logger.debug("PPUserInfoJsonParser", "phone ==="+userInfoModel.sPhoneNumber);
			Logger.debug("PPUserInfoJsonParser", "bAnonymous ==="+userInfoModel.bAnonymous);
			Logger.debug("PPUserInfoJsonParser", "language ==="+userInfoModel.sLanguage);
			
			
			// The user values are copied into the session even when they are null, replacing
			// whatever the session held before.
			session.setUserName(userInfoModel.sUserInfoName);
			session.setUserId(userInfoModel.sUserInfoId);
			session.setFirstName(userInfoModel.sUserFirstName);
			session.setLastName(userInfoModel.sUserLastName);
			session.setUserEmail(userInfoModel.sUserEmail);
			
			/** Application Access Info **/
			JSONArray jsonAttr = null;
			// "auths" is read from inside the user object, while "locations" and "services" are
			// read from the top level of the response.
			if(objUser.containsKey("auths")){
				jsonAttr = objUser.getJSONArray("auths");
			}
			
			
			// The list is assigned only when the array has entries; an empty or absent array
			// leaves userAuthModelList as it was.
			if(jsonAttr !=null && jsonAttr.size()>0){
				
				int len = jsonAttr.size();
				ArrayList<PPUserAuthModel> userAuthModelList = new ArrayList<PPUserAuthModel>();
				for (int i = 0; i < len; i++) {
					PPUserAuthModel userAuthModel = new PPUserAuthModel();
					JSONObject iot = jsonAttr.getJSONObject(i);
					userAuthModel.sAppId = iot.containsKey("appId") ? iot.getString("appId") : null;
					userAuthModel.sAppName = iot.containsKey("appName") ? iot.getString("appName") : null;
					userAuthModel.sUserName = iot.containsKey("userName") ? iot.getString("userName") : null;
					userAuthModel.bActive = iot.containsKey("active") ? iot.getBoolean("active") : false;
					userAuthModel.bAutoRefresh = iot.containsKey("autoRefresh") ? iot.getBoolean("autoRefresh") : false;
					userAuthModelList.add(userAuthModel);
					
					Logger.debug("PPUserInfoJsonParser", "appId ==="+userAuthModel.sAppId);
					Logger.debug("PPUserInfoJsonParser", "appName ==="+userAuthModel.sAppName);
				}
				userInfoModel.userAuthModelList = userAuthModelList;
			}
			
			/** Location Info**/
			
			JSONArray jsonLocations = null;
			if(json.containsKey("locations")){
				jsonLocations = json.getJSONArray("locations");
			}

			if(jsonLocations !=null && jsonLocations.size()>0){
				
				int len = jsonLocations.size();
				// Every location writes to the same model fields and session keys, so the last
				// entry wins; with locations A then B, the session ends up holding B.
				for (int i = 0; i < len; i++) {
					JSONObject iot = jsonLocations.getJSONObject(i);
					userInfoModel.sUserInfoLoId = iot.containsKey("id") ? iot.getString("id") : null;
					userInfoModel.sUserInfoLoName = iot.containsKey("name") ? iot.getString("name") : null;
					userInfoModel.sUserInfoLoDemo = iot.containsKey("demo") ? iot.getString("demo") : null;
					userInfoModel.sUserInfoLoEvent = iot.containsKey("event") ? iot.getString("event") : null;
					userInfoModel.sUserInfoIntSetup = iot.containsKey("initialSetupDone") ? iot.getString("initialSetupDone") : null;
				    userInfoModel.sUserInfoStartDay = iot.containsKey("startDate") ? iot.getString("startDate") : null;
				    
				    Logger.debug("PPUserInfoJsonParser", "location id ==="+userInfoModel.sUserInfoLoId);
				    Logger.debug("PPUserInfoJsonParser", "location name ==="+userInfoModel.sUserInfoLoName);
				    Logger.debug("PPUserInfoJsonParser", "location demo ==="+userInfoModel.sUserInfoLoDemo);
				    Logger.debug("PPUserInfoJsonParser", "location event ==="+userInfoModel.sUserInfoLoEvent);
				    Logger.debug("PPUserInfoJsonParser", "location initialSetupDone ==="+userInfoModel.sUserInfoIntSetup);
				    Logger.debug("PPUserInfoJsonParser", "location startDate ==="+userInfoModel.sUserInfoStartDay);
					
				    // Every location needs an "event" value, since it is dereferenced here; this
				    // is a substring test, so any event text containing HOME loads coordinates.
				    if (userInfoModel.sUserInfoLoEvent.contains("HOME")) {
                        // Missing coordinates default to "0", which parses to 0.0; a non-numeric
                        // value throws NumberFormatException and the method returns false.
                        String longitude = iot.containsKey("longitude") ? iot.getString("longitude") : "0";
                        String latitude = iot.containsKey("latitude") ? iot.getString("latitude") : "0";
                        userInfoModel.dLongitude = Double.parseDouble(longitude);
                        userInfoModel.dLatitude = Double.parseDouble(latitude);
                    }

				    // The timezone is optional; when it is absent, the timezone fields keep
				    // whatever an earlier location set.
				    JSONObject timezone = iot.getJSONObject("timezone");
					if (null != timezone) {
						userInfoModel.stimezoneId = timezone.containsKey("id") ? timezone.getString("id") : null;
						userInfoModel.stimezoneName = timezone.containsKey("name") ? timezone.getString("name") : null;
						Logger.debug("PPUserInfoJsonParser", "timezoneId ==="+userInfoModel.stimezoneId);
						Logger.debug("PPUserInfoJsonParser", "timezoneName ==="+userInfoModel.stimezoneName);
					}

					// The session is updated inside the loop, once per location, so it tracks the
					// same last-entry-wins values as the model.
					session.setLocationId(userInfoModel.sUserInfoLoId);
					session.setLocationName(userInfoModel.sUserInfoLoName);
					session.setLocationDemo(userInfoModel.sUserInfoLoDemo);
					session.setLocationEvent(userInfoModel.sUserInfoLoEvent);
					// store the current mode in the session manager
					UserSessionManager.getInstance().setCurrentMode(userInfoModel.sUserInfoLoEvent);
					session.setStartDay(userInfoModel.sUserInfoStartDay);
				}
			}
			
			/** Service info **/
			JSONArray jsonService = null;
			if(json.containsKey("services")){
				
				jsonService = json.getJSONArray("services");
			}

			// As with auths, the service list replaces the model's list only when the array is
			// non-empty.
			if(jsonService !=null && jsonService.size()>0){
				
				int len = jsonService.size();
				
				ArrayList<PPUserInfoServiceModel > userInfoServiceList = new ArrayList<PPUserInfoServiceModel>();
				for (int i = 0; i < len; i++) {
					JSONObject iot = jsonService.getJSONObject(i);
					PPUserInfoServiceModel  objPPUserInfoServiceModel = new PPUserInfoServiceModel();
					objPPUserInfoServiceModel.sUserServiceName = iot.containsKey("name") ? iot.getString("name") : null;
					// The amount is kept as the raw string from the JSON, with no numeric parsing.
					objPPUserInfoServiceModel.sUserServiceAmount = iot.containsKey("amount") ? iot.getString("amount") : null;
					userInfoServiceList.add(objPPUserInfoServiceModel);
					
					Logger.debug("PPUserInfoJsonParser", "name =" +objPPUserInfoServiceModel.sUserServiceName);
					Logger.debug("PPUserInfoJsonParser", "amount ="+objPPUserInfoServiceModel.sUserServiceAmount);

				}
				
				userInfoModel.userInfoServiceList = userInfoServiceList;
			}
			
			
			// These values are read back from the session, so they show what was actually stored
			// there and not just the model fields.
			Logger.debug("PPUserInfoJsonParser", "UserName ="+session.getUserName());
			Logger.debug("PPUserInfoJsonParser", "UserId ="+session.getUserId());
			Logger.debug("PPUserInfoJsonParser", "LocationId ="+session.getLocationId());
			Logger.debug("PPUserInfoJsonParser", "LocationName ="+session.getLocationName());
			Logger.debug("PPUserInfoJsonParser", "LocationDemo ="+session.getLocationDemo());
			Logger.debug("PPUserInfoJsonParser", "LocationEvent ="+session.getLocationEvent());
			Logger.debug("PPUserInfoJsonParser", "StartDay ="+session.getStartDay());
			Logger.debug("PPUserInfoJsonParser", "FirstName ="+session.getFirstName());

			// Reached only after all four sections are read without an exception.
			return true;

		} catch (Exception e) {
			// Any exception ends parsing with a false return, and the model and session changes
			// made up to that point are not undone.
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			// An OutOfMemoryError only triggers a garbage collection request, and the method still
			// returns false.
			Runtime.getRuntime().gc();
		}
		return false;
	}
}
