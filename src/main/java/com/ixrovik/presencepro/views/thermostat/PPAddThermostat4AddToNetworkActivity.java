/*
 * Pairing step. While visible, it keeps asking the gateway to permit joining and polls the device
 * list until DeviceManager reports a new device, then opens the finished step. onResume registers
 * the ResponseHandler and starts a round through scheduleChecks. Each device-list reply, whether
 * success or failure, schedules the next round, so polling is a loop driven by responses. onPause
 * cancels both pending runnables and sends permitJoining false, and it also runs when the next
 * screen opens. The waiting button moves the user on to the programming-mode step by hand.
 */
package com.ixrovik.presencepro.views.thermostat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.ixrovik.presencepro.util.ActivityStack;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.DeviceManager;

public class PPAddThermostat4AddToNetworkActivity extends Activity implements ResponseListener {

    private final static String TAG = "PPAddThermostat4AddToNetworkActivity";

    private Button backButton = null;
    private Button waitingConnectButton = null;

    private final DeviceManager deviceManager = DeviceManager.getInstance();
    private final ActivityStack activityStack = ActivityStack.getInstance();
    /**
     * Posts the delayed runnables, and is handed to DeviceManager in onResume as the route by
     * which replies reach onSuccess and onFailure.
     */
    private final ResponseHandler handler = new ResponseHandler(this);

    private Runnable statusRunnable = null;
    private Runnable permitRunnable = null;
    /**
     * Time of the last successful op 171 reply. scheduleChecks uses it to skip re-sending
     * permitJoining within 10 seconds, and the initial 0 lets the first round always send it.
     */
    private long lastSentTime = 0;
    private String gatewayId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_thermostat4_add_to_network);

        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(clickListener);
        waitingConnectButton = (Button) findViewById(R.id.btn_waiting_connect);
        waitingConnectButton.setOnClickListener(clickListener);

        Intent intent = getIntent();
        if(intent.getExtras().containsKey("GatewayId"))
        {
            gatewayId = intent.getStringExtra("GatewayId");
        }
        activityStack.push(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        deviceManager.registerHandler(handler, TAG);
        scheduleChecks();
    }

    @Override
    protected void onPause() {
        super.onPause();
        deviceManager.unregisterHandler(TAG);
        // These are the same runnable instances scheduleChecks created in onResume, so both
        // pending posts are really cancelled.
        handler.removeCallbacks(statusRunnable);
        handler.removeCallbacks(permitRunnable);

        setPermitJoining(false);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {
            if(v == backButton)
            {
                finish();
            }
            else if(v == waitingConnectButton)
            {
                Intent intent = new Intent(PPAddThermostat4AddToNetworkActivity.this, PPAddThermostat5EnterProgrammingModeActivity.class);
                intent.putExtra("GatewayId", gatewayId);
                startActivity(intent);
            }
        }
    };

    @Override
    public void onSuccess(int op, int tid, int respCode, Object response, String url) {
        boolean flagStatusRefresh = false;
        switch (op) {
            // responses after which the device list is checked for the new device
            case 150:
            case 151:
            case 159:
            case 165:
                flagStatusRefresh = true;
                break;
            case 171:
                lastSentTime = System.currentTimeMillis();
                Logger.debug(TAG, "REQ_PUT_SEND_COMMAND");
                return;
            default:
                return;
        }
        // Only reached for ops 150, 151, 159 and 165. When a new device is present, the finished
        // step opens and no further round is scheduled, which ends the loop.
        boolean containDevice = deviceManager.hasNewDevice();
        if (containDevice) {
            openFinished();
            flagStatusRefresh = false;
        }
        if (flagStatusRefresh) {
            scheduleChecks();

            Logger.debug(TAG, "Check device");
        }
        Logger.debug(TAG, "=========== SUCCESS");
    }

    @Override
    public void onFailure(int op, int tid, int respCode, Object response, String url) {
        // Failures log. A failed device-list request schedules the next round, so polling goes on.
        switch (op) {
            case 150:
            case 151:
            case 159:
            case 165:
                scheduleChecks();
                break;
            case 171:
                Logger.error(TAG, "REQ_PUT_SEND_COMMAND FAILURE");
                return;
            default:
                return;
        }
        Logger.error(TAG, "=========== FAILURE");
    }

    /**
     * Cancels the pending status poll and closes the join window before opening the finished step.
     * The pending permit post is cleared by onPause, which runs as the new screen covers this one.
     */
    public void openFinished() {
        handler.removeCallbacks(statusRunnable);
        setPermitJoining(false);

        Intent intent = new Intent(PPAddThermostat4AddToNetworkActivity.this, PPAddThermostat6finishedActivity.class);
        intent.putExtra("GatewayId", gatewayId);
        startActivity(intent);
    }

    /**
     * Sends the permitJoining parameter, as the text true or false, for the gateway in gatewayId
     * through DeviceManager, tagged with this screen's TAG.
     */
    public void setPermitJoining(boolean permit) {
        String cmd = permit ? "true" : "false";

        Logger.debug(TAG, "REQ_PUT_DEVICE_PARAMETER: PAIRING SENT");
        deviceManager.sendDeviceParameter(TAG, "permitJoining", cmd, gatewayId);
    }

    private void scheduleChecks() {
        // The runnables are created once and reused so removeCallbacks can match them by identity.
        if(statusRunnable == null)
        {
            statusRunnable = new Runnable() {
                @Override
                public void run() {
                    deviceManager.requestDevices(TAG);
                }
            };
        }
        if(permitRunnable == null)
        {
            permitRunnable = new Runnable() {
                @Override
                public void run() {
                    setPermitJoining(true);
                }
            };
        }
        long now = System.currentTimeMillis();
        // Example: a send-command reply set lastSentTime to 100000 ms. A round at 105000 ms skips
        // the permit post because 105000 is not above 110000. A round at 112000 ms posts it after
        // 1 second. The device-list request is posted after 5 seconds in every round.
        if (now > lastSentTime + 10000) {
            handler.postDelayed(permitRunnable, 1000);
        }
        handler.postDelayed(statusRunnable, 5000);
    }
}
