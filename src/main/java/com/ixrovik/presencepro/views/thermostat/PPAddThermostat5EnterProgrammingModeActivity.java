/*
 * Programming-mode step, opened from the pairing step. It keeps the same pairing loop running,
 * re-sending permitJoining and polling the device list until DeviceManager reports a new device,
 * then opens the finished step. Control runs from onResume to scheduleChecks to the posted
 * runnables, then through the replies in onSuccess or onFailure back to scheduleChecks. onPause
 * ends the loop and sends permitJoining false. The only button is back, which finishes this screen
 * and returns to the pairing step, whose onResume restarts its own loop.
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

public class PPAddThermostat5EnterProgrammingModeActivity extends Activity implements ResponseListener {

    private final static String TAG = "PPAddThermostat5EnterProgrammingModeActivity";

    private Button backButton = null;

    private final DeviceManager deviceManager = DeviceManager.getInstance();
    private final ActivityStack activityStack = ActivityStack.getInstance();
    private final ResponseHandler handler = new ResponseHandler(this);

    private Runnable statusRunnable = null;
    private Runnable permitRunnable = null;
    /**
     * Set on each successful op 171 reply; rounds within 10 seconds of it skip the permit post.
     * The initial 0 lets the first round send permitJoining.
     */
    private long lastSentTime = 0;
    private String gatewayId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_thermostat5_enter_programming_mode);

        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(clickListener);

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
        // Registration comes before scheduleChecks so that replies to the first round already
        // reach this screen.
        deviceManager.registerHandler(handler, TAG);
        scheduleChecks();
    }

    @Override
    protected void onPause() {
        super.onPause();
        deviceManager.unregisterHandler(TAG);
        handler.removeCallbacks(statusRunnable);
        // onPause also runs when the finished step opens, so this turns joining off on every exit
        // path.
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
        // Reached only after a success for op 150, 151, 159 or 165. A new device ends the loop by
        // opening the finished step; otherwise another round is scheduled.
        boolean containDevice = deviceManager.hasNewDevice();
        if (containDevice) {
            openFinished();
            flagStatusRefresh = false;
        }
        if (flagStatusRefresh) {
            scheduleChecks();
            Logger.debug(TAG, "Check device again");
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
     * Removes the pending device-list post first, so no further request goes out before this
     * screen pauses. The pending permit post is removed in onPause.
     */
    public void openFinished() {
        handler.removeCallbacks(statusRunnable);
        setPermitJoining(false);
        Intent intent = new Intent(PPAddThermostat5EnterProgrammingModeActivity.this, PPAddThermostat6finishedActivity.class);
        intent.putExtra("GatewayId", gatewayId);
        startActivity(intent);
    }

    /**
     * Sends true or false as text for the permitJoining parameter on gatewayId. If the extras
     * lacked GatewayId, null is passed to DeviceManager.
     */
    public void setPermitJoining(boolean permit) {
        String cmd = permit ? "true" : "false";

        Logger.debug(TAG, "REQ_PUT_DEVICE_PARAMETER: PAIRING SENT");
        deviceManager.sendDeviceParameter(TAG, "permitJoining", cmd, gatewayId);
    }

    private void scheduleChecks() {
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
        // Example: with lastSentTime at 0 the check holds for any current clock time, so
        // permitJoining true is posted after 1000 ms. A reply at time T then suppresses the permit
        // post in every round before T plus 10000 ms. The status poll is posted after 5000 ms in
        // every round.
        long now = System.currentTimeMillis();
        if (now > lastSentTime + 10000) {
            handler.postDelayed(permitRunnable, 1000);
        }
        handler.postDelayed(statusRunnable, 5000);
    }
}
