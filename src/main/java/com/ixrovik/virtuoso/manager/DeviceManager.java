/*
 * Keeps one shared manager for the account's devices. It builds JSON requests to list, add,
 * register, remove and update devices, and to read or send parameters, billing, goals and
 * installation data. Each request goes through the base manager's requestGet, requestPost,
 * requestPut or requestDelete, along with the model or list that should hold the reply. The
 * device, pending, add-device, parameter and goal lists are static fields, reached through the
 * single instance. A pending list is fetched separately and copied into the main list only once
 * its success callback runs, and a successful main-list reply recomputes the gateway name that
 * addDevice and registerDevice send. The lookup helpers scan the cached list for descriptions,
 * connection state, new devices and icon glyphs, and release2 drops all state so that the next
 * getInstance builds afresh.
 */
package com.ixrovik.virtuoso.manager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.CameraHelper;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.NetworkUtils;
import com.ixrovik.virtuoso.AppSession;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.common.Logger;
import com.ixrovik.virtuoso.common.StringUtils;
import com.ixrovik.virtuoso.models.PPAddDeviceModel;
import com.ixrovik.virtuoso.models.PPBillingInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceActivationInformationModel;
import com.ixrovik.virtuoso.models.PPDeviceGoalsModel;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceInstallationModel;
import com.ixrovik.virtuoso.models.PPDeviceParameterModel;
import com.ixrovik.virtuoso.models.PPDevicePropertyModel;
import com.ixrovik.virtuoso.models.PPDeviceRegisterModel;
import com.ixrovik.virtuoso.models.PPDeviceRegistrationInfoModel;

import java.util.ArrayList;
import java.util.List;

public class DeviceManager extends BaseManager implements ResponseListener {
    private static final String LOG_TAG = DeviceManager.class.getSimpleName();
    private static DeviceManager instance;

    /**
     * Filled by requestDevices and overwritten by applyPendingDevices; most lookups here iterate
     * it, and getDevices hands out this same list object.
     */
    private static List<PPDeviceInfoModel> devices2;
    private static List<PPDeviceParameterModel> deviceParameters;
    private static List<PPAddDeviceModel> addDevices;
    private static List<PPDeviceGoalsModel> deviceGoals;

    private PPDeviceInfoModel deviceInfo = null;
    private PPDeviceActivationInformationModel deviceActivate = null;
    private PPDeviceRegisterModel deviceRegister = null;
    private PPDeviceRegistrationInfoModel registrationInfo = null;
    private PPBillingInfoModel billingInfo = null;
    private PPDeviceInstallationModel installation = null;

    private List<PPDevicePropertyModel> deviceProperties = null;
    private List<PPDeviceParameterModel> parameters = null;
    public static PPDeviceInfoModel currentDevice = null;
    public static boolean enabled = false;

    // Pending devices
    private static List<PPDeviceInfoModel> pendingDevices = null;
    /**
     * Set only by updateGatewayDescription and sent as desc by addDevice and registerDevice. Until
     * that method first runs it is null, so those requests carry a null desc.
     */
    String gatewayDescription = null;

    public static DeviceManager getInstance() {
        synchronized (DeviceManager.class) {
            if (instance == null) {
                instance = new DeviceManager();
            }
        }

        return instance;
    }

    private DeviceManager() {
        initModels();
    }

    private void initModels() {
        init(this);

        deviceInfo = new PPDeviceInfoModel();
        deviceActivate = new PPDeviceActivationInformationModel();
        deviceRegister = new PPDeviceRegisterModel();
        registrationInfo = new PPDeviceRegistrationInfoModel();
        billingInfo = new PPBillingInfoModel();
        installation = new PPDeviceInstallationModel();

        deviceProperties = new ArrayList<>();
        parameters = new ArrayList<>();
        // The static lists are re-created whenever an instance is built, so the instance made
        // after release2 starts with empty lists rather than the old ones.
        devices2 = new ArrayList<>();
        deviceParameters = new ArrayList<>();
        addDevices = new ArrayList<>();
        deviceGoals = new ArrayList<>();
    }

    /**
     * Empties and nulls every list and model, then drops the instance, so the next getInstance
     * call runs initModels again. Anything still holding the old instance finds its fields null
     * afterwards.
     */
    public static void release2() {
        if (instance != null) {
            instance.releaseConnection();

            instance.devices2.clear();
            instance.devices2 = null;

            instance.deviceParameters.clear();
            instance.deviceParameters = null;

            instance.addDevices.clear();
            instance.addDevices = null;

            instance.deviceGoals.clear();
            instance.deviceGoals = null;

            instance.deviceInfo = null;
            instance.deviceActivate = null;
            instance.deviceRegister = null;
            instance.registrationInfo = null;
            instance.billingInfo = null;
            instance.deviceProperties = null;
            instance.parameters = null;
            instance.installation = null;

            instance = null;
        }
    }

    public List<PPDeviceInfoModel> getDevices() {
        return devices2;
    }

    public List<PPAddDeviceModel> getAddDevices() {
        return addDevices;
    }


    /**
     * Copies the pending devices into the existing list object instead of swapping references, so
     * anyone holding the list from getDevices sees the new contents. An empty or missing pending
     * list leaves devices2 as it was and is not cleared here.
     */
    public void applyPendingDevices() {
        if (pendingDevices != null && pendingDevices.size() > 0) {
            if (devices2 != null) {
                devices2.clear();
                devices2.addAll(pendingDevices);
            }

            // Cleared after use, so a second call does nothing until requestPendingDevices starts
            // a new list.
            pendingDevices = null;
        }
    }

    public int getDeviceCount() {
        if (devices2 != null) {
            return devices2.size();
        }

        return 0;
    }

    /**
     * Matches the ID ignoring case and returns the first match in list order, or null when no
     * device matches.
     */
    public PPDeviceInfoModel getDeviceById(String deviceId) {
        for (PPDeviceInfoModel item : devices2) {
            if (deviceId.equalsIgnoreCase(item.sDeviceId)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Reads the ID from the model that the addDevice reply fills. It returns an empty string until
     * that reply has set one.
     */
    public String getRegisteredDeviceId() {
        if (deviceRegister != null) {

            if (deviceRegister.sDeviceId != null) {
                return deviceRegister.sDeviceId;
            }
        }
        return "";

    }

    /**
     * Unlike getDeviceById, this match is case-sensitive. An unknown ID reports false, the same as
     * a disconnected device.
     */
    public boolean isDeviceConnected(String deviceId) {
        for (PPDeviceInfoModel item : devices2) {
            if (deviceId.equals(item.sDeviceId)) {
                return item.bConnected;


            }
        }


        return false;
    }

    public PPDeviceRegistrationInfoModel getRegistrationInfo() {
        return registrationInfo;
    }

    /**
     * Returns true only when some non-null device is flagged new and also has one of the eleven
     * listed types. New devices of any other type are passed over, and move is never changed, so
     * every other case ends in false.
     */
    public boolean hasNewDevice() {
        boolean move = false;
        if (devices2 != null) {
            for (PPDeviceInfoModel item : devices2) {
                if (item != null && item.bNewDevice) {
                    switch (item.nDeviceType) {
                        case 10014:
                            return true;
                        case 10019:
                            return true;
                        case 10032:
                            return true;
                        case 10033:
                            return true;
                        case 10034:
                            return true;
                        case 10035:
                            return true;
                        case 10016:
                            return true;
                        case 10017:
                            return true;
                        case 10036:
                            return true;
                        case 10037:
                            return true;
                        case 10038:
                            return true;
                        default:
                            break;

                    }

                }
            }
        }
        return move;
    }

    /**
     * Uses the same eleven types as hasNewDevice and returns the first flagged match in list
     * order, or null when there is none.
     */
    public PPDeviceInfoModel getNewDevice() {
        PPDeviceInfoModel newDevice = null;
        for (PPDeviceInfoModel item : devices2) {
            if (item.bNewDevice) {
                switch (item.nDeviceType) {
                    case 10014:
                        return item;
                    case 10019:
                        return item;
                    case 10032:
                        return item;
                    case 10033:
                        return item;

                    case 10034:
                        return item;

                    case 10035:
                        return item;
                    case 10016:
                        return item;

                    case 10017:
                        return item;

                    case 10036:
                        return item;

                    case 10037:
                        return item;

                    case 10038:
                        return item;

                    default:
                        break;
                }

            }
        }

        return newDevice;
    }

    public List<PPDeviceParameterModel> getParameters() {
        return parameters;
    }


    /**
     * Builds the next gateway name from the existing gateways, meaning type 10031 or an ID
     * containing "LCGW". All digits in each description are joined and parsed, and the result is
     * one above the highest. Example: "Presence Gateway 2" and "Presence Gateway 5" give "Presence
     * Gateway 6". Digits are joined, not split, so "Gateway 1 v2" counts as 12. A gateway with
     * more digits than an int holds is not counted.
     */
    public void updateGatewayDescription() {
        StringBuilder nameBuilder = new StringBuilder();
        int maxId = 0;
        if (devices2 != null) {
            for (PPDeviceInfoModel item : devices2) {
                // A device counts as a gateway when its type is 10031, or when its ID contains
                // "LCGW", whatever its type.
                if (item.nDeviceType == 10031 || (item.sDeviceId != null && item.sDeviceId.contains("LCGW"))) {
                    // A fresh builder for each gateway keeps one gateway's digits from joining
                    // onto the next.
                    nameBuilder = new StringBuilder();
                    if (item.sDescription != null) {
                        for (char c : item.sDescription.toCharArray()) {
                            if (Character.isDigit(c)) {
                                nameBuilder.append(c);
                            }
                        }

                    } else {
                        // Writes the default name back into the cached device model. Because that
                        // name has no digits, the gateway then counts through the no-digits branch
                        // below.
                        item.sDescription = "Presence Gateway";
                    }
                    if (nameBuilder.length() > 0) {
                        try {
                            int id = Integer.parseInt(nameBuilder.toString());
                            // maxId already holds the highest number plus one, so it only moves
                            // for a number at or above that. For example, 2 then 5 gives 3 then 6,
                            // and a later 2 leaves it at 6.
                            if (id >= maxId) {
                                maxId = id;
                                maxId++;
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A gateway whose description has no digits counts as number 0. It lifts
                        // maxId to 1 only when nothing has been counted yet, so a single
                        // unnumbered gateway yields "Presence Gateway 1".
                        if (maxId == 0) {
                            maxId++;
                        }
                    }
                }
            }
        }
        nameBuilder = new StringBuilder();
        // With no gateways in the list, maxId stays 0 and the name carries no number.
        if (maxId > 0) {
            nameBuilder.append("Presence Gateway");
            nameBuilder.append(" ");
            nameBuilder.append(Integer.toString(maxId));
        } else {
            nameBuilder.append("Presence Gateway");
        }

        gatewayDescription = nameBuilder.toString();
    }


    public String getDeviceDescription(String sDeviceId) {
        if (devices2 == null) {
            return "";
        }

        for (PPDeviceInfoModel item : devices2) {
            if (sDeviceId.equals(item.sDeviceId)) {
                if (item.sDescription != null && !item.sDescription.equals("")) {
                    return item.sDescription;
                }
            }
        }

        return "";
    }

    @Override
    public void onSuccess(int id, int inArg1, int inArg2, Object inBundle, String message) {
        // Both updates run before dispatch, so anything that dispatch reaches reads the merged
        // device list or the recomputed gateway name.
        switch (id) {
            case 165: {
                applyPendingDevices();
                break;
            }

            case 151: {
                updateGatewayDescription();
                break;
            }
        }

        dispatch(id, inArg1, inArg2, inBundle, message);
    }

    @Override
    public void onFailure(int id, int inArg1, int inArg2, Object inBundle, String message) {
        dispatch(id, inArg1, inArg2, inBundle, message);
    }

    // ======================================== API =========================================
    public void sendDeviceParameters(String tag, String deviceId, List<JSONObject> params) {
        JSONObject item = new JSONObject();
        JSONObject dataObj = new JSONObject();
        JSONObject paramObjs = new JSONObject();
        try {
            item.put("deviceId", deviceId);
            item.put("TAG", tag);
            item.put("paramsObj", dataObj);
            dataObj.put("parameters", paramObjs);
            JSONArray arr = new JSONArray();
            paramObjs.put("param", arr);

            for (JSONObject param : params) {
                arr.add(param);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        requestPut(171, item);
    }

    public void requestAddDeviceList(String tag, JSONObject params, String locId, boolean bEncrypt) {
        // Emptied before the request, so earlier add-device results are not mixed with this reply.
        if (addDevices != null) {
            addDevices.clear();
        }
        // Uses the caller's object itself rather than a copy, so the caller's params gain the TAG
        // key.
        JSONObject item = params;
        try {
            item.put("TAG", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestGet(260, item, addDevices, locId, Boolean.valueOf(bEncrypt));
    }

    public void addDevice(String tag, String sDeviceId, String deviceType) {
        JSONObject item = new JSONObject();
        String desc = null;

        // The gateway name is sent only for type 10031, or, when no type is given, for an ID
        // containing "LCGW"; every other device gets a null desc. A deviceType that is not a
        // number makes parseInt throw NumberFormatException, which the JSONException handler below
        // does not catch.
        if (deviceType != null) {
            if (10031 == Integer.parseInt(deviceType)) {
                desc = gatewayDescription;
            }

        } else {
            if (sDeviceId.contains("LCGW")) {
                desc = gatewayDescription;
            }
        }

        try {
            item.put("deviceId", sDeviceId);
            item.put("deviceType", deviceType);
            item.put("authToken", "false");
            item.put("desc", desc);
            item.put("TAG", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The reply fills deviceRegister, which is where getRegisteredDeviceId reads its ID from.
        requestPost(166, item, deviceRegister);
    }


    /**
     * Builds the same body as addDevice, with the same gateway-name rule, but sends a different
     * request and fills registrationInfo, which getRegistrationInfo returns.
     */
    public void registerDevice(String tag, String sDeviceId, String deviceType) {
        JSONObject item = new JSONObject();
        String desc = null;
        if (deviceType != null) {
            if (10031 == Integer.parseInt(deviceType)) {
                desc = gatewayDescription;
            }
        } else {
            if (sDeviceId.contains("LCGW")) {
                desc = gatewayDescription;
            }
        }

        try {
            item.put("deviceId", sDeviceId);
            item.put("deviceType", deviceType);
            item.put("authToken", "false");
            item.put("desc", desc);
            item.put("TAG", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        requestPost(150, item, registrationInfo);
    }

    public void registerScannedDevice(String tag, String type, String sQrScaned, String sDescription) {
        JSONObject item = new JSONObject();
        // The ID is built from this phone's prefix, "::" and the account ID, so it does not come
        // from the scanned code. The scan text travels separately under QRSCAN.
        String sDeviceId = NetworkUtils.getDeviceIdPrefix(context) + "::" + AppSession.getInstance().getAccount().getAccountId();
        Logger.debug("PPDeviceManager", "sDeviceId ============= " + sDeviceId);
        try {
            item.put("MAC", NetworkUtils.getMacAddress(context));
            item.put("QRSCAN", sQrScaned);
            item.put("deviceId", sDeviceId);
            item.put("deviceType", type);
            item.put("desc", sDescription);
            item.put("TAG", tag);
            // This request asks for an auth token, while addDevice and registerDevice send
            // "false".
            item.put("authToken", "true");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestPost(150, item, registrationInfo);
    }

    public void removeDevice(String tag, String deviceId) {
        JSONObject item = new JSONObject();
        try {
            // Strips spaces from the ID before sending, so "AB 12" goes out as "AB12".
            item.put("deviceId", deviceId.replace(" ", ""));
            item.put("TAG", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestDelete(155, item);
    }

    public void requestDeviceParameters(String tag, String deviceId) {
        JSONObject item = new JSONObject();
        try {
            item.put("locationId", AppSession.getInstance().getAccount().getLocationId());
            item.put("deviceId", deviceId);
            item.put("TAG", tag);
            // The request is sent inside the try block, and the general Exception handler also
            // catches failures from the account lookup. If any of these steps fails, nothing is
            // sent.
            requestGet(170, item, parameters);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills devices2 directly, and its success callback then recomputes the gateway name.
     */
    public void requestDevices(String tag) {
        JSONObject item = new JSONObject();
        try {
            item.put("checkPersistent", "true");
            item.put("TAG", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestGet(151, item, devices2);

    }

    public void requestPendingDevices(String tag) {
        // A new list on every call, so only the latest pending request's reply is kept for
        // applyPendingDevices to copy.
        pendingDevices = new ArrayList<>();
        JSONObject item = new JSONObject();
        try {
            item.put("checkPersistent", "true");
            item.put("TAG", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestGet(165, item, pendingDevices);
    }


    public void requestDeviceActivation(String tag, String type) {
        JSONObject item = new JSONObject();
        try {
            item.put("TAG", tag);
            item.put("locationId", AppSession.getInstance().getAccount().getLocationId());
            item.put("deviceType", type);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Fills deviceActivate, which getDeviceActivationInfo returns.
        requestGet(159, item, deviceActivate);
    }

    /**
     * Where the device reports to once activated and its activation key, from the last 159 reply.
     */
    public PPDeviceActivationInformationModel getDeviceActivationInfo() {
        return deviceActivate;
    }


    /**
     * Only deviceId and TAG go in the built object, and the caller's params are handed to
     * requestPut separately.
     */
    public void updateDevice(String tag, String deviceId, JSONObject params) {
        JSONObject item = new JSONObject();
        try {
            item.put("deviceId", deviceId);
            item.put("TAG", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestPut(154, item, params);
    }


    /**
     * Sends a single name and content pair in the same nested body shape that sendDeviceParameters
     * uses for a list.
     */
    public void sendDeviceParameter(String tag, String id, String param, String deviceId) {
        JSONObject item = new JSONObject();
        JSONObject dataObj = new JSONObject();
        JSONObject paramObjs = new JSONObject();
        JSONObject param2 = new JSONObject();
        try {
            item.put("TAG", tag);
            item.put("deviceId", deviceId);
            item.put("paramsObj", dataObj);
            dataObj.put("parameters", paramObjs);
            JSONArray arr = new JSONArray();
            paramObjs.put("param", arr);

            param2.put("name", id);
            param2.put("content", param);

            arr.add(param2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestPut(171, item);
    }

    public void requestBillingInfo(String tag) {
        JSONObject item = new JSONObject();
        try {
            item.put("locationId", AppSession.getInstance().getAccount().getLocationId());
            item.put("filter", "4");
            item.put("TAG", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Fills billingInfo, which getBillingInfo returns and getBillingRateText formats.
        requestGet(255, item, billingInfo);
    }

    public PPBillingInfoModel getBillingInfo() {
        return billingInfo;
    }

    /**
     * The locationId and TAG object is passed separately from the caller's params, as in
     * updateDevice.
     */
    public void updateBillingInfo(String tag, JSONObject params) {
        JSONObject item = new JSONObject();
        try {
            item.put("locationId", AppSession.getInstance().getAccount().getLocationId());
            item.put("TAG", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestPut(256, item, params);
    }

    public void registerEspDevice(String tag, String sHostName, String sPort) {
        JSONObject item = new JSONObject();

        // Builds the ID the same way as registerScannedDevice, from the phone prefix and the
        // account ID.
        String sDeviceId = NetworkUtils.getDeviceIdPrefix(context) + "::" + AppSession.getInstance().getAccount().getAccountId();

        Logger.debug(LOG_TAG, "sDeviceId ============= " + sDeviceId);

        List result = null;

        try {
            // The camera settings list is built first and then sent as an array, the third
            // argument of the POST.
            result = CameraHelper.buildCameraSettings(context);

            item.put("HostName", sHostName);
            item.put("Port", sPort);
            item.put("deviceId", sDeviceId);
            item.put("EspToken", AppSession.getInstance().getAccount().getEspToken());
            item.put("TAG", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        requestPost(500, item, result.toArray());
    }

    public void requestDeviceGoals(String tag, String sDeviceTypeId) {
        JSONObject item = new JSONObject();
        // Emptied before the request, so goals from an earlier device type are not kept.
        if (deviceGoals != null) {
            deviceGoals.clear();
        }
        try {
            item.put("deviceTypeId", sDeviceTypeId);
            item.put("TAG", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestGet(275, item, deviceGoals);
    }

    public List<PPDeviceGoalsModel> getDeviceGoals() {
        return deviceGoals;
    }

    public void requestDeviceInstallation(String tag, String sGoalId) {
        JSONObject item = new JSONObject();
        try {
            item.put("TAG", tag);
            item.put("goalId", sGoalId);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Fills installation, which getDeviceInstallation returns.
        requestGet(276, item, installation);
    }

    public PPDeviceInstallationModel getDeviceInstallation() {
        return installation;
    }

    /**
     * Finds the first device whose ID equals sDeviceId exactly and maps its type to an icon glyph.
     * When the list is missing, the ID is not found or the type is not listed, the method returns
     * the default glyph that ends the method.
     */
    public String getIconForDevice(String sDeviceId) {
        if (devices2 == null) return "\uea4d";

        for (PPDeviceInfoModel item : devices2) {
            if (item.sDeviceId != null && item.sDeviceId.equals(sDeviceId)) {

                if (item.nDeviceType == 24) {
                    return "\uea13";
                } else if (item.nDeviceType == 23) {
                    // For type 23 the glyph depends on whether the device is the one the session
                    // holds for its current ID, so the same type can show either of two icons.
                    String id = PPApp.session.getDeviceId(PPApp.session.getCurrentId());
                    if (sDeviceId.equals(id))
                        return "\uea16";
                    else {
                        return "\uea11";
                    }
                } else if (item.nDeviceType >= 1000 && item.nDeviceType <= 1005) {
                    return "\uea3e";
                } else if (item.nDeviceType == 1100) {
                    return "\uea3e";
                } else if (item.nDeviceType == 10031) {
                    return "\uea2d";
                } else if (item.nDeviceType == 10014) {
                    return "\uea21";
                } else if (item.nDeviceType == 10016) {
                    return "\uea42";
                } else if (item.nDeviceType == 10019) {
                    return "\uea65";
                } else if (item.nDeviceType == 10038) {
                    return "\uea42";
                } else if (item.nDeviceType == 10017) {
                    return "\uea6f";
                } else if (item.nDeviceType == 10033) {
                    return "\uea5e";
                } else if (item.nDeviceType == 10034
                        || item.nDeviceType == 9003
                        || item.nDeviceType == 9004) {
                    return "\uea33";
                } else if (item.nDeviceType == 10036) {
                    return "\uea0e";
                } else if (item.nDeviceType == 15) {
                    return "\uea4a";
                } else if (item.nDeviceType == 10035) {
                    return "\uea4a";
                } else if (item.nDeviceType == 130) {
                    return "\uea1e";
                } else if (item.nDeviceType == 10037) {
                    return "\uea60";
                } else if (item.nDeviceType == 7001) {
                    return "\uea45";
                } else if (item.nDeviceType == 7002) {
                    return "\uea45";
                } else if (item.nDeviceType == 3101) {
                    return "\uea12";
                } else if (item.nDeviceType == 200) {
                    return "\uea3e";
                } else if (item.nDeviceType == 120) {
                    return "\uea20";
                } else if (item.nDeviceType == 16) {
                    return "\uea2e";
                } else if (item.nDeviceType == 9001) {
                    return "\uea74";
                }

                return "\uea4d";
            }
        }

        return "\uea4d";
    }

    /**
     * Formats the billing rate as the currency, a space, the rate with at least two decimals, a
     * space and the kWh label. The method returns null when the rate is empty or no currency
     * symbol is available.
     */
    public String getBillingRateText() {
        PPBillingInfoModel billingInfo = getBillingInfo();
        String currency = NetworkUtils.getCurrencySymbol();

        String sBillRate = billingInfo.getBillingRateValue();
        String billingRate;
        if (!StringUtils.isEmpty(sBillRate) && currency != null) {
            if (sBillRate.contains(".")) {

                int indexOf = sBillRate.indexOf(".");
                // The fraction keeps its dot, so a length under 3 means fewer than two digits
                // after it. For example, "0.1" gives ".1" and becomes "0.10", "5." becomes "5.0",
                // and "0.125" is left as it is.
                String sBillRateFraction = sBillRate.substring(indexOf);
                com.ixrovik.presencepro.util.Logger.debug(LOG_TAG, "IndexOf =  " + indexOf);
                com.ixrovik.presencepro.util.Logger.debug(LOG_TAG, "sBillRate =  " + sBillRateFraction);
                if (sBillRateFraction.length() < 3) {
                    billingRate = currency + " " + sBillRate + "0" + " " + PPApp.appContext.getString(R.string.kwatt);

                } else {

                    billingRate = currency + " " + sBillRate + " " + PPApp.appContext.getString(R.string.kwatt);

                }
            } else {

                // A rate with no dot gets ".00" appended, so "3" becomes "3.00".
                billingRate = currency + " " + sBillRate + ".00" + " " + PPApp.appContext.getString(R.string.kwatt);

            }
        } else {
            billingRate = null;
        }
        return billingRate;
    }

    /**
     * Maps a type to a glyph with the same table as getIconForDevice, minus the device checks.
     * Type 23 always gets the glyph for a device that is not the session's, only 1004 from the
     * 1000 to 1005 range is mapped, and unknown types get the default.
     */
    public String getIconForType(int type) {
        if (type == 24) {
            return "\uea13";
        } else if (type == 23) {
            return "\uea11";
        } else if (type == 1004) {
            return "\uea3e";
        } else if (type == 1100) {
            return "\uea3e";
        } else if (type == 10031) {
            return "\uea2d";
        } else if (type == 10014) {
            return "\uea21";
        } else if (type == 10016) {
            return "\uea42";
        } else if (type == 10019) {
            return "\uea65";
        } else if (type == 10038) {
            return "\uea42";
        } else if (type == 10017) {
            return "\uea6f";
        } else if (type == 10033) {
            return "\uea5e";
        } else if (type == 10034
                || type == 9003
                || type == 9004) {
            return "\uea33";
        } else if (type == 10036) {
            return "\uea0e";
        } else if (type == 15) {
            return "\uea4a";
        } else if (type == 10035) {
            return "\uea4a";
        } else if (type == 130) {
            return "\uea1e";
        } else if (type == 10037) {
            return "\uea60";
        } else if (type == 7001) {
            return "\uea45";
        } else if (type == 7002) {
            return "\uea45";
        } else if (type == 3101) {
            return "\uea12";
        } else if (type == 200) {
            return "\uea3e";
        } else if (type == 120) {
            return "\uea20";
        } else if (type == 16) {
            return "\uea2e";
        } else if (type == 9001) {
            return "\uea74";
        }

        return "\uea4d";
    }

}
