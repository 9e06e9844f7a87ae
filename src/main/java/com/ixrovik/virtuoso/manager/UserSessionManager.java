/*
 * Keeps one process-wide holder of the signed-in user's cloud data and sends the login, account,
 * scene, terms, country, screen and password requests that go with it. Each request method builds
 * a JSON parameter object tagged with the caller's TAG and hands it to the shared connection with
 * an event code and, for most, the model or list it belongs to. Replies come back through
 * onSuccess and onFailure, where a few codes first update local state (loaded flags, current mode,
 * saved location and countries), and both then pass the reply on through dispatch. release tears
 * the singleton down, and the next getInstance builds a new one with fresh models.
 */
package com.ixrovik.virtuoso.manager;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.AppSession;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.connection.Connection;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.models.PPCountryInfoModel;
import com.ixrovik.virtuoso.models.PPLoginByKeyModel;
import com.ixrovik.virtuoso.models.PPOperationTokenModel;
import com.ixrovik.virtuoso.models.PPSceneChangeResultModel;
import com.ixrovik.virtuoso.models.PPTermsOfServiceModel;
import com.ixrovik.virtuoso.models.PPUIScreenModel;
import com.ixrovik.virtuoso.models.PPUserInfoModel;
import com.ixrovik.virtuoso.models.PPUserInfoServiceModel;
import com.ixrovik.virtuoso.models.PPUserModel;
import com.ixrovik.virtuoso.models.PPUserTotalsModel;
import com.ixrovik.virtuoso.models.userinformations.PPUserInformationBadgeModel;
import com.ixrovik.virtuoso.models.userinformations.PPUserInformationLocationModel;
import com.ixrovik.virtuoso.models.userinformations.PPUserInformationOrganizationModel;
import com.ixrovik.virtuoso.models.userinformations.PPUserInformationServiceModel;
import com.ixrovik.virtuoso.models.userinformations.PPUserInformationUserModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UserSessionManager extends BaseManager implements ResponseListener {

	private static final String logTag = "n";
	/**
	 * Property key shared by requestUserProperty and updateUserProperty, so both read and write
	 * the same user property.
	 */
	private static final String TEMPERATURE_PROPERTY = "ppc.api.user-temperature";
	/**
	 * Null until the first getInstance call, and null again after release.
	 */
	private static UserSessionManager instance = null;

	// Model
	private PPUserModel user;
	/**
	 * Paired with the 121 request from requestUserInfo; onSuccess reads its sUserInfoLoEvent and
	 * coordinates.
	 */
	private PPUserInfoModel userInfo = null;
	private PPOperationTokenModel operationToken = null;

	private PPUserInformationUserModel userInformationUser = null;
	private List<PPUserInformationLocationModel> userInformationLocations = null;
	private List<PPUserInformationServiceModel> userInformationServices = null;
	private List<PPUserInformationBadgeModel> userInformationBadges = null;
	private List<PPUserInformationOrganizationModel> userInformationOrganizations = null;
	private List<PPCountryInfoModel> countries = null;
	private List<PPTermsOfServiceModel> termsOfService = null;
	private PPUserTotalsModel userTotals = null;

	private PPLoginByKeyModel loginByKey = null;

	private List<PPUIScreenModel> uiScreens = null;

	// Flags
	private boolean userInfoLoaded = false;
	/**
	 * Both flags only go from false to true while the instance lives: userInfoLoaded on the first
	 * 121 reply with a non-empty sUserInfoLoEvent, and devicesLoaded on any successful 246 reply.
	 * Only release resets them.
	 */
	private boolean devicesLoaded = false;

	public PPSceneChangeResultModel sceneChangeResult;

	/**
	 * Holds upper case for HOME, AWAY, VACATION and SLEEP; any other value, STAY included, is kept
	 * exactly as passed to setCurrentMode.
	 */
	private String currentMode = "UNKNOWN";
	/**
	 * Event name from the latest changeSceneMode call, applied to currentMode when a 127 reply
	 * succeeds.
	 */
	private String lastEventName = "UNKNOWN";

	/**
	 * These constants are resolved once, when the class is initialized, so AppSession must already
	 * hold a context before UserSessionManager is first used. The strings keep whatever resources
	 * were in effect at that moment.
	 */
	public static final String modeHomeReadable = AppSession.peekInstance().getContext().getString(R.string.mode_home_readable);
	public static final String modeAwayReadable = AppSession.peekInstance().getContext().getString(R.string.mode_away_readable);
	public static final String modeVacationReadable = AppSession.peekInstance().getContext().getString(R.string.mode_vacation_readabale);
	public static final String modeStayReadable = AppSession.peekInstance().getContext().getString(R.string.mode_stay_readable);
	public static final String modeSleepReadable = AppSession.peekInstance().getContext().getString(R.string.mode_sleep_readable);
	public static final String modeUnknownReadable = AppSession.peekInstance().getContext().getString(R.string.rules_mode_unknown);

	public static UserSessionManager getInstance() {
		// Locking on the class makes concurrent first calls create a single instance; after
		// release a later call builds a new one.
		synchronized (UserSessionManager.class) {
			if (instance == null) {
				instance = new UserSessionManager();
			}
		}
		return instance;
	}

	private UserSessionManager() {
		initModels();
	}

	private void initModels() {
		// Passes this manager, as the ResponseListener, to the ResponseHandler behind the
		// connection.
		connection = new Connection(new ResponseHandler(this));
		handlers = new HashMap<>(2);

		user = new PPUserModel();
		loginByKey = new PPLoginByKeyModel();
		userTotals = new PPUserTotalsModel();
		userInfo = new PPUserInfoModel();
		sceneChangeResult = new PPSceneChangeResultModel();
		userInformationUser = new PPUserInformationUserModel();
		operationToken = new PPOperationTokenModel();

		userInformationLocations = new ArrayList<PPUserInformationLocationModel>();
		userInformationServices = new ArrayList<PPUserInformationServiceModel>();
		userInformationBadges = new ArrayList<PPUserInformationBadgeModel>();
		userInformationOrganizations = new ArrayList<PPUserInformationOrganizationModel>();
		countries = new ArrayList<PPCountryInfoModel>();
		termsOfService = new ArrayList<PPTermsOfServiceModel>();
		uiScreens = new ArrayList<PPUIScreenModel>();
	}

	public static void release() {
		if (instance != null) {

			// Pending requests are cancelled before any field is nulled, and the connection is
			// shut down only afterwards.
			instance.connection.cancelAll();

			instance.handlers.clear();
			instance.userInfoLoaded = false;
			instance.devicesLoaded = false;

			instance.sceneChangeResult = null;
			instance.user = null;
			instance.loginByKey = null;
			instance.userInfo = null;
			instance.userTotals = null;
			instance.userInformationUser = null;
			// Each list is cleared before it is dropped, so a caller still holding it from a
			// getter such as getCountries sees it empty.
			instance.userInformationLocations.clear();
			instance.userInformationLocations = null;
			instance.userInformationServices.clear();
			instance.userInformationServices = null;
			instance.userInformationBadges.clear();
			instance.userInformationBadges = null;
			instance.userInformationOrganizations.clear();
			instance.userInformationOrganizations = null;
			instance.countries.clear();
			instance.countries = null;
			instance.termsOfService.clear();
			instance.termsOfService = null;

			instance.connection.shutdown();
			instance.connection = null;
			instance.handlers = null;
			// The static reference is cleared last, so the next getInstance starts over through
			// initModels.
			instance = null;

		}
	}

	private void saveLocation() {
		if (userInfo != null) {
			// Coordinates are stored only when both are non-zero, so a reply with latitude 0 and
			// longitude 10 leaves the saved position untouched. Both values are keyed by the
			// session's current user id.
			if (userInfo.dLatitude != 0d && userInfo.dLongitude != 0d) {
				PPApp.session.setLongitude(PPApp.session.getUserId(), userInfo.dLongitude);
				PPApp.session.setLatitude(PPApp.session.getUserId(), userInfo.dLatitude);
			}
		}
	}

	/**
	 * After this call the service and auth lists on userInfo are null, so readers must handle
	 * null, as hasProVideoService does.
	 */
	public void clearUserInfoLists() {
		if (userInfo != null && userInfo.userInfoServiceList != null) {
			userInfo.userInfoServiceList.clear();
			userInfo.userInfoServiceList = null;
		}

		if (userInfo != null && userInfo.userAuthModelList != null) {
			userInfo.userAuthModelList.clear();
			userInfo.userAuthModelList = null;
		}

	}

	@Override
	public void onSuccess(int eventCode, int intArg1, int intArg2, Object objReturnData, String errorMsg) {
		// Codes 246, 121, 127 and 139 are the ones sent by requestUserTotals, requestUserInfo,
		// changeSceneMode and requestCountries. State is updated before dispatch, so listeners
		// already see the new values.
		switch (eventCode) {
		case 246:
			devicesLoaded = true;
			break;
		case 121:
			// userInfoLoaded turns true once, and only when the reply carries a non-empty
			// sUserInfoLoEvent; later 121 replies still refresh the saved location.
			if (!userInfoLoaded) {
				if (userInfo.sUserInfoLoEvent != null && !userInfo.sUserInfoLoEvent.isEmpty()) {
					userInfoLoaded = true;
				}
			}

			saveLocation();

			break;
		case 127:
			// The scene change succeeded, so the requested event becomes the current mode
			setCurrentMode(lastEventName);
			break;
		case 139:
			saveCountries();
			break;
		default:
			break;
		}

		dispatch(eventCode, intArg1, intArg2, objReturnData, errorMsg);
	}

	@Override
	public void onFailure(int eventCode, int intArg1, int intArg2, Object objReturnData, String errorMsg) {
		// Failures change no state here and go straight to dispatch.
		dispatch(eventCode, intArg1, intArg2, objReturnData, errorMsg);
	}

	public List<PPCountryInfoModel> getCountries() {
		return countries;
	}

	/**
	 * The currency screens read each country by its place in the list: "<i>name" the country's
	 * name, "<i>code" its currency code and "<i>symbol" its currency symbol.
	 */
	private void saveCountries() {
		// Keys are only ever written, never removed: if an earlier list had 5 countries and this
		// one has 3, the keys 3name through 4symbol stay from before. Index 0, for example, writes
		// 0name, 0code and 0symbol.
		for (int i = 0; i < countries.size(); i++) {
			PPCountryInfoModel country = countries.get(i);
			PPApp.session.saveKeyValue(i + "name", country.getCountryName());
			PPApp.session.saveKeyValue(i + "code", country.getCurrencyCode());
			PPApp.session.saveKeyValue(i + "symbol", country.getCurrencySymbol());
		}
	}

	public PPUserModel getUser() {
		return user;
	}

	public PPUserInformationUserModel getUserInformationUser() {
		return userInformationUser;
	}

	public PPUserInfoModel getUserInfo() {
		return userInfo;
	}

	public PPOperationTokenModel getOperationToken() {
		return operationToken;
	}

	public PPUserTotalsModel getUserTotals() {
		return userTotals;
	}

	public List<PPUIScreenModel> getUiScreens() {
		return uiScreens;
	}

	public List<PPTermsOfServiceModel> getTermsOfService() {
		return termsOfService;
	}

	public List<PPUserInformationLocationModel> getUserInformationLocations() {
		return userInformationLocations;
	}

	public boolean hasProVideoService() {
		// Needs userInfo to be non-null, which holds from construction until release. Returns true
		// on the first ProVideo entry whose amount parses above zero: "2" gives true, "0" moves on
		// to the next entry, and a non-number such as "x" is printed and skipped.
		if (userInfo.userInfoServiceList != null && userInfo.userInfoServiceList.size() > 0) {
			for (PPUserInfoServiceModel sm : userInfo.userInfoServiceList) {
				if (sm.sUserServiceName != null && sm.sUserServiceName.equals("ProVideo")) {
					if (sm.sUserServiceAmount != null) {
						try {
							if (Integer.parseInt(sm.sUserServiceAmount) > 0) {
								return true;
							}
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}

				}
			}
		}
		return false;
	}

	public boolean isUserInfoLoaded() {
		return userInfoLoaded;
	}

	public boolean isDevicesLoaded() {
		return devicesLoaded;
	}

	public String getCurrentModeReadable() {
		// Case is ignored, so a currentMode of "stay" kept by setCurrentMode still maps to the
		// stay text; null and any unlisted value give the unknown text.
		if ("HOME".equalsIgnoreCase(currentMode)) {
			return modeHomeReadable;
		} else if ("AWAY".equalsIgnoreCase(currentMode)) {
			return modeAwayReadable;
		} else if ("VACATION".equalsIgnoreCase(currentMode)) {
			return modeVacationReadable;
		} else if ("SLEEP".equalsIgnoreCase(currentMode)) {
			return modeSleepReadable;
		} else if ("STAY".equalsIgnoreCase(currentMode)) {
			return modeStayReadable;
		}
		return modeUnknownReadable;
	}

	public String getCurrentMode() {
		return currentMode;
	}

	/**
	 * Only four names are normalized to upper case. STAY and anything else, even null, is stored
	 * unchanged, which getCurrentModeReadable tolerates by ignoring case.
	 */
	public void setCurrentMode(String mode) {
		if ("HOME".equalsIgnoreCase(mode)) {
			currentMode = "HOME";
		} else if ("AWAY".equalsIgnoreCase(mode)) {
			currentMode = "AWAY";
		} else if ("VACATION".equalsIgnoreCase(mode)) {
			currentMode = "VACATION";
		} else if ("SLEEP".equalsIgnoreCase(mode)) {
			currentMode = "SLEEP";
		} else {
			currentMode = mode;
		}
	}

	public String getModeReadable(String eventName) {
		// Starts from the home text, so STAY, null and any unlisted name also read as home here,
		// unlike getCurrentModeReadable.
		String modeString = modeHomeReadable;
		if ("HOME".equalsIgnoreCase(eventName)) {
			modeString = modeHomeReadable;
		} else if ("AWAY".equalsIgnoreCase(eventName)) {
			modeString = modeAwayReadable;
		} else if ("VACATION".equalsIgnoreCase(eventName)) {
			modeString = modeVacationReadable;
		} else if ("SLEEP".equalsIgnoreCase(eventName)) {
			modeString = modeSleepReadable;
		}
		return modeString;
	}

	public PPSceneChangeResultModel getSceneChangeResult() {
		return sceneChangeResult;
	}

	public void setSceneChangeResult(PPSceneChangeResultModel m) {
		sceneChangeResult = m;
	}

	//
	// API Calls
	//

	public void requestUserTotals(String TAG) {
		JSONObject params = new JSONObject();
		try {
			// The flags are sent as the string "true", not as booleans; code 246 is the one whose
			// success sets devicesLoaded.
			params.put("devices", "true");
			params.put("files", "true");
			params.put("rules", "true");
			params.put("friends", "true");
			params.put("TAG", TAG);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		connection.request(246, params, userTotals);
	}

	/**
	 * @param eventName
	 *            : HOME, AWAY, STAY, VACATION, SLEEP
	 */
	public void changeSceneMode(String TAG, String eventName) {
		// Recorded before sending so that a successful 127 reply can apply it; with overlapping
		// calls only the latest name is kept. A null eventName throws at toUpperCase with
		// lastEventName already changed.
		lastEventName = eventName;

		JSONObject params = new JSONObject();
		try {
			params.put("locationId", PPApp.session.getLocationId());
			// Sent in upper case, while lastEventName keeps the caller's case; setCurrentMode
			// normalizes it when the reply succeeds.
			params.put("eventName", eventName.toUpperCase());
			params.put("TAG", TAG);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		connection.submit(127, params, sceneChangeResult);
	}

	// #region User Login

	public void loginWithUsername(String TAG, String username, String password, String keepMeLoggedInDays) {
		JSONObject params = new JSONObject();
		try {
			params.put("username", username);
			params.put("password", password);
			params.put("expiry", keepMeLoggedInDays);
			params.put("TAG", TAG);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		connection.request(110, params, user);
	}

	/**
	 * Same shape as loginWithUsername, but identified by clientId and keyType, with the reply
	 * paired to loginByKey instead of user.
	 */
	public void loginWithKey(String TAG, String keyType, String clientId, String keepMeLoggedInDays) {
		JSONObject params = new JSONObject();
		try {
			params.put("clientId", clientId);
			params.put("keyType", keyType);
			params.put("expiry", keepMeLoggedInDays);
			params.put("TAG", TAG);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		connection.request(111, params, loginByKey);
	}

	public void logout(String TAG) {
		JSONObject params = new JSONObject();

		try {
			params.put("TAG", TAG);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Only the TAG is sent; no model is passed and nothing local is cleared here.
		connection.request(112, params);
	}

	// #endregion

	// #region User Create

	/**
	 * operationToken is the token from requestOperationToken that the cloud takes as leave to
	 * create the account; it goes with the request as "operationToken".
	 */
	public void createUser(String TAG, String username, String password, String operationToken, JSONObject data) {
		JSONObject params;
		if (data == null) {
			params = new JSONObject();
			try {
				params.put("username", username);
				params.put("password", password);
				// The username doubles as the email address.
				params.put("email", username);
				params.put("operationToken", operationToken);
				params.put("TAG", TAG);
				params.put("appName", "iov");
			} catch (JSONException e) {
				e.printStackTrace();
			}

            connection.submit(120, params, user);

		}
		else {
			// When data is given, username and password are ignored. The caller's object is
			// modified in place by adding the token and TAG.
			params = data;
			params.put("operationToken", operationToken);
			params.put("TAG", TAG);
            connection.submit(120, params, user);
		}


	}

	// #endregion

	// #region Operation Token

	public void requestOperationToken(String TAG, String type) {
		JSONObject params = new JSONObject();

		// Each call swaps in a new empty model before sending, so an object obtained earlier from
		// getOperationToken is left as it was.
		if (operationToken != null) {
			operationToken = null;
			operationToken = new PPOperationTokenModel();
		}

		try {
			params.put("tokenType", type);
			params.put("TAG", TAG);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		connection.request(297, params, operationToken);
	}

	// #endregion

	// #region User/Location

	public void requestUserInfo(String TAG, String userId, String organizationId) {
		JSONObject params = new JSONObject();
		try {
			params.put("userId", userId);
			params.put("organizationId", organizationId);
			params.put("TAG", TAG);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		connection.request(121, params, userInfo);
	}

	public void requestUserInformation(String TAG, String userId, String organizationId) {
		JSONObject params = new JSONObject();
		try {
			params.put("userId", userId);
			params.put("organizationId", organizationId);
			params.put("TAG", TAG);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// One reply serves five holders: the user model and the location, service, badge and
		// organization lists. The location list is the same object that
		// getUserInformationLocations returns.
		connection.request(140, params, userInformationUser, userInformationLocations, userInformationServices,
				userInformationBadges, userInformationOrganizations);
	}

	public void updateUserProfile(String TAG, String userId, String password, JSONObject extraData) {
		JSONObject params = new JSONObject();
		try {
			// userId is left out when null or empty, but password is always present, as an empty
			// string when none is given; extraData is sent as passed.
			if (userId != null && !userId.isEmpty()) {
				params.put("userId", userId);
			}
			if (password != null && !password.isEmpty()) {
				params.put("password", password);
			}
			else {
				params.put("password", "");
			}

			params.put("data", extraData);
			params.put("TAG", TAG);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		connection.update(122, params);
	}

	public void verifyUserProfile(JSONObject object) {
		// The object goes out exactly as passed, with no TAG added.
		connection.update(126, object);
	}

	// #endregion

	// #region Terms Of Service

	public void acceptTermsOfService(String TAG) {
		JSONObject params = new JSONObject();
		try {
			// The signature id is read from the request client's value under "presence-tos".
			params.put("signatureId", AppSession.peekInstance().getRequestClient().getValue("presence-tos"));
			params.put("TAG", TAG);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		connection.update(134, params);
	}

	public void requestTermsOfService(String TAG) {
		JSONObject params = new JSONObject();
		try {
			params.put("TAG", TAG);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		connection.request(135, params, termsOfService);
	}

	// #endregion

	// #region Country

	public void requestCountries(String TAG) {
		JSONObject params = new JSONObject();
		try {
			params.put("TAG", TAG);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// When this 139 request succeeds, onSuccess runs saveCountries.
		connection.request(139, params, countries);
	}

	// #endregion

	// #region User Property

	/**
	 * The temperature unit, the user property that every sign-in fetches. UserPropertyManager
	 * sends the request (200) and answers the handlers registered with it.
	 */
	public void requestUserProperty(String TAG) {
		UserPropertyManager.getInstance().requestUserProperty(TAG, TEMPERATURE_PROPERTY);
	}

	/**
	 * Writes the temperature unit fetched by requestUserProperty back to the cloud, or "C" when
	 * the user has none yet (the device options and rule screens take anything but "F" as
	 * Celsius). Sent (203) and answered by UserPropertyManager.
	 */
	public void updateUserProperty(String TAG) {
		String unit = UserPropertyManager.getInstance().getProperty(TEMPERATURE_PROPERTY);
		UserPropertyManager.getInstance().updateUserProperty(TAG, TEMPERATURE_PROPERTY, unit != null ? unit : "C");
	}

	// #endregion

	// #region UI Screen

	public void requestUiScreens(String TAG, String appName, String version) {
		JSONObject object = new JSONObject();
		try {
			object.put("appName", appName);
			object.put("version", version);
			object.put("TAG", TAG);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Paired with uiScreens, the same list that getUiScreens returns.
		connection.request(245, object, uiScreens);
	}

	// #endregion

	// #region Password

	public void sendPasswordResetEmail(String TAG, String email) {
		JSONObject params = new JSONObject();
		try {
			// The email is sent under the username key.
			params.put("username", email);
			params.put("forward", "p");
			params.put("TAG", TAG);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		connection.request(131, params);
	}

	// #endregion
}
