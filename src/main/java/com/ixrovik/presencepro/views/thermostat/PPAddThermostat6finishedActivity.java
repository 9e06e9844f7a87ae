/*
 * Final setup screen, shown after the thermostat has joined. The next button starts a chain of
 * requests in which each reply triggers the next, ending in a hand-off to scenarios, device
 * sharing or device naming. The chain runs: a pending-device request; a success for op 165, which
 * copies the new device's fields and requests friends; a success for op 291, which requests device
 * goals for the stored type; and a success for op 275, which picks the target screen. The done
 * button closes the whole flow through the shared ActivityStack. Handlers for both managers are
 * registered only while the screen is resumed.
 */
package com.ixrovik.presencepro.views.thermostat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.util.ActivityStack;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.devices.PPDeviceNameEditActivity;
import com.ixrovik.presencepro.views.devices.PPOOBEDeviceSharingActivity;
import com.ixrovik.presencepro.views.devices.PPScenariosActivity;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.DeviceManager;
import com.ixrovik.virtuoso.manager.FriendManager;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;

public class PPAddThermostat6finishedActivity extends Activity implements ResponseListener {

    private final static String TAG = "PPAddThermostat6finishedActivity";

    private Button doneButton = null;
    private Button nextButton = null;
    private Context context = null;

    private final ActivityStack activityStack = ActivityStack.getInstance();
    private final DeviceManager deviceManager = DeviceManager.getInstance();
    private final FriendManager friendManager = FriendManager.getInstance();
    private final ResponseHandler handler = new ResponseHandler(this);
    /**
     * deviceType, deviceId and deviceName are filled by loadDeviceInfo on the op 165 reply and
     * stay null until then. Every later step reads them.
     */
    private String deviceType = null;
    private String deviceId = null;
    private String deviceName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_thermostat6finished);
        context = this;

        doneButton = (Button) findViewById(R.id.btn_done);
        doneButton.setOnClickListener(clickListener);
        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(clickListener);

        activityStack.push(this);
        Logger.debug(TAG, "Thermostat registering is done...go to next steps");
    }

    @Override
    protected void onResume() {
        super.onResume();
        deviceManager.registerHandler(handler, TAG);
        friendManager.registerHandler(handler, TAG);
    }

    @Override
    protected void onPause() {
        super.onPause();
        deviceManager.unregisterHandler(TAG);
        friendManager.unregisterHandler(TAG);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {
            if (v == doneButton) {
                // Each wizard screen pushed itself onto ActivityStack in onCreate, so this asks
                // the stack to finish all of them.
                activityStack.finishAll();
            } else if (v == nextButton) {
                deviceManager.requestPendingDevices(TAG);
            }
        }
    };

    @Override
    public void onSuccess(int op, int tid, int respCode, Object response, String url) {
        // Any success dismisses a visible loading indicator before the op is handled.
        if (LoadingIndicator.isShowing()) LoadingIndicator.dismiss();
        switch (op) {
            case 275:
                if (LoadingIndicator.isShowing()) LoadingIndicator.dismiss();
                // Routing example: non-empty goals open scenarios even if friends exist. No goals
                // and two friends open sharing. No goals and no friends open device naming.
                if (!deviceManager.getDeviceGoals().isEmpty()) {
                    openScenarios();
                } else if (friendManager != null && friendManager.getFriends().size() > 0) {
                    openDeviceSharing();
                } else {
                    openDeviceName();
                }
                Logger.debug(TAG, "REQ_GET_DEVICE_GOALS_BY_TYPE SUCCESS");
                break;
            case 165:
                loadDeviceInfo();
                friendManager.requestFriends(TAG, "true");

                Logger.debug(TAG, "REQ_GET_DEVICE_SEPARATE_INFO SUCCESS");
                break;
            case 291:
                // deviceType was set by loadDeviceInfo on the earlier op 165 reply; if no new
                // device was found, it is still null here.
                deviceManager.requestDeviceGoals(TAG, deviceType);

                Logger.debug(TAG, "REQ_GET_FRIENDS SUCCESS");
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailure(int op, int tid, int respCode, Object response, String url) {
        // Failures only log. The chain stops there, and pressing next again restarts it from the
        // pending-device request.
        Message msg = handler.obtainMessage(op, tid, respCode, response);
        switch (op) {
            case 275:
                Logger.error(TAG, "REQ_GET_DEVICE_GOALS_BY_TYPE FAILURE");
                break;
            case 165:
                Logger.error(TAG, "REQ_GET_DEVICE_SEPARATE_INFO FAILURE");
                break;
            case 291:
                Logger.error(TAG, "REQ_GET_FRIENDS FAILURE");
                break;
            default:
                break;
        }
        msg.recycle();
    }

    private void loadDeviceInfo() {
        // When getNewDevice returns null, the fields keep their earlier values (null on first use)
        // and the chain still continues.
        PPDeviceInfoModel deviceInfo = deviceManager.getNewDevice();
        if (deviceInfo != null) {
            deviceType = Integer.toString(deviceInfo.nDeviceType);
            deviceName = deviceInfo.sDescription;
            deviceId = deviceInfo.sDeviceId;

            Logger.debug(TAG, "checkForNewSensor");
        }
    }

    private void openScenarios() {
        // openScenarios and openDeviceName use the upper-case keys DEVICEID, TITLE and DEVICETYPE,
        // while openDeviceSharing uses deviceName, deviceType and deviceID. Keep each set exactly
        // as written.
        Intent i = new Intent(context, PPScenariosActivity.class);
        i.putExtra("DEVICEID", deviceId);
        i.putExtra("TITLE", deviceName);
        i.putExtra("DEVICETYPE", deviceType);
        i.putExtra("isOOBE", true);
        startActivity(i);
        Logger.debug(TAG, "moveToScenario");
    }

    private void openDeviceName() {
        Intent i = new Intent(context, PPDeviceNameEditActivity.class);
        i.putExtra("DEVICEID", deviceId);
        i.putExtra("TITLE", deviceName);
        i.putExtra("DEVICETYPE", deviceType);
        i.putExtra("isOOBE", true);
        startActivity(i);
        Logger.debug(TAG, "moveToDeviceName");
    }

    private void openDeviceSharing() {
        // deviceType is passed as the decimal string built from nDeviceType, the same as in the
        // other two hand-offs.
        Intent intent = new Intent(context, PPOOBEDeviceSharingActivity.class);
        intent.putExtra("deviceName", deviceName);
        intent.putExtra("deviceType", deviceType);
        intent.putExtra("deviceID", deviceId);
        intent.putExtra("isOOBE", true);
        startActivity(intent);
        Logger.debug(TAG, "moveToDeviceSharing");
    }

}
