/*
 * Waits after the Wi-Fi credentials were sent until the server answers, then registers the device
 * and moves to step 4. Two Timers start 8 s after they are created: one requests baseUrl plus
 * /cloud/xml/ every 5 s with ConnectionStatusHandler, and the other sets the service active every
 * 2 s until it reports active, then stops itself. The first success stops both timers, sets
 * registered and calls registerDevice. The reply reaches onSuccess or onFailure through
 * ResponseHandler, registered while resumed, and both open step 4 for tag 150. Pausing stops both
 * timers, and resuming restarts them unless registration has begun.
 */
package com.ixrovik.presencepro.views.lintalert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.device.DeviceServiceImpl;
import com.ixrovik.presencepro.interfaces.DeviceService;
import com.ixrovik.presencepro.util.ActivityStack;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.DeviceManager;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Setup step 3 for the Lint Alert wifi: waits for the connection and registers the device.
 */
public class PPAddLintAlertWifiStep3Activity extends Activity implements ResponseListener
{
    private Context context = null;
    private static final String TAG = "PPAddLintAlertWifiStep3Activity";
    private Button cancelButton = null;

    private Timer connectionTimer = null;
    private TimerTask connectionTask = null;
    private Timer wifiTimer = null;
    private TimerTask wifiTask = null;
    private DeviceService wifiManager = null;

    /**
     * Read once when the activity is constructed; every connection check uses this value.
     */
    private String baseUrl = PPApp.getServerUrl();
    private String deviceId = null;
    private String ssid = null;
    private String password = null;
    private int attemptCount = 0;
    /**
     * Set once the server first answers, and it keeps onResume from restarting the checks.
     */
    private boolean registered = false;

    private final DeviceManager deviceManager = DeviceManager.getInstance();
    private final ActivityStack activityStack = ActivityStack.getInstance();

    private final ConnectionStatusHandler statusHandler = new ConnectionStatusHandler(this);
    /**
     * Delivers DeviceManager replies to onSuccess or onFailure, but only between onResume and
     * onPause, which register and unregister it under TAG.
     */
    private final ResponseHandler listenerHandler = new ResponseHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_lint_alert_wifi_step3);

        context = this;
        activityStack.push(this);
        wifiManager = new DeviceServiceImpl();

        cancelButton = (Button)findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(clickListener);

        // Started before deviceId is read, which is safe because the first request waits 8 s.
        startConnectionCheck();
        
        if (getIntent().getExtras() != null)
        {
            deviceId = getIntent().getStringExtra("deviceId");
        }

        // Stays up until a registration reply dismisses it in onSuccess or onFailure.
        LoadingIndicator.show(context, true);
        startWifiCheck();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        deviceManager.registerHandler(listenerHandler, TAG);
        // After onCreate, connectionTimer is already set, so the first onResume does not start a
        // second pair of timers. After onPause both are null and the checks restart.
        if (!registered && connectionTimer == null)
        {
            startConnectionCheck();
            startWifiCheck();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        deviceManager.unregisterHandler(TAG);
        // Both timers stop on pause. onResume starts them again until registration has begun.
        stopConnectionCheck();
        stopWifiCheck();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        stopConnectionCheck();
        stopWifiCheck();
        activityStack.finishAll();
    }

    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v == cancelButton)
            {
                activityStack.finishAll();
                stopConnectionCheck();
                stopWifiCheck();
            }
        }
    };

    @Override
    public void onSuccess(int tag, int key, int index, Object obj, String msg)
    {
    	if(LoadingIndicator.isShowing())
    	{
        	LoadingIndicator.dismiss();
        }
    	switch (tag)
        {
	        // REQ_POST_REGISTER_DEVICE
	        case 150:
	            Logger.debug(TAG, "REQ_POST_REGISTER_DEVICE SUCCESS");
	            Intent toStep4Intent = new Intent(context, PPAddLintAlertWifiStep4Activity.class);
	            toStep4Intent.putExtra("deviceId", deviceId);
	            startActivity(toStep4Intent);
	            break;
        }
    }

    @Override
    public void onFailure(int tag, int key, int index, Object obj, String msg)
    {
    	// The message is obtained and then recycled without being sent.
    	final Message message = listenerHandler.obtainMessage(tag,key,index,obj);
	    if(LoadingIndicator.isShowing())
	    {
	    	LoadingIndicator.dismiss();
	    }
	    switch (tag)
	    {
		    // REQ_POST_REGISTER_DEVICE
		    case 150:
		        Logger.error(TAG, "REQ_POST_REGISTER_DEVICE FAILURE");
		        // Failure also advances to step 4 with the same extra, so step 4 runs whether or
		        // not registration succeeded.
		        Intent toStep4Intent = new Intent(context, PPAddLintAlertWifiStep4Activity.class);
		        toStep4Intent.putExtra("deviceId", deviceId);
		        startActivity(toStep4Intent);
		        break;
	    }
        message.recycle();
    }

    private static class ConnectionStatusHandler extends Handler
    {
        private final WeakReference<PPAddLintAlertWifiStep3Activity> activityRef;

        public ConnectionStatusHandler(PPAddLintAlertWifiStep3Activity activity)
        {
            activityRef = new WeakReference<PPAddLintAlertWifiStep3Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            PPAddLintAlertWifiStep3Activity activity = activityRef.get();
            if(activity != null)
            {
		        switch (msg.what)
		        {
		            case 0:
		                Logger.error(TAG, "STATUS ERROR");
		                break;
		            case 1:
			            Logger.debug(TAG, "STATUS SUCCESS");
			            // A null timer means the checks were stopped by a pause or by an earlier
			            // success. A reply still in flight is then dropped, so registerDevice is
			            // not called twice.
			            if (activity.connectionTimer == null)
			            {
			                break;
			            }
			            activity.registered = true;
			            activity.stopConnectionCheck();
			            activity.stopWifiCheck();
			            LoadingIndicator.show(activity.context, true);
			            // deviceId comes from step 2's intent extra and may be null if none was
			            // passed.
			            activity.deviceManager.registerDevice(TAG,activity.deviceId,"130");
			            break;
		            default:
			            Logger.error(TAG, "Unknown message");
			            break;
		        }
            }
        }
    }

    private void startWifiCheck()
    {
        wifiTimer = new Timer();
        wifiTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // Runs on the timer thread every 2 s, starting 8 s in. The first run sets the
                // flag, and the next run sees it set and cancels the timer.
                if(!wifiManager.isActive())
                {
                	wifiManager.setActive(true);
                    Logger.debug(TAG, "Check wifi every 2 sec");
                }
                else
                {
                    stopWifiCheck();
                    Logger.debug(TAG, "Stop wifi timer");
                }
            }
        };
        // 8000 ms before the first run, then every 2000 ms.
        wifiTimer.schedule(wifiTask, 8000, 2000);
    }

    private void startConnectionCheck()
    {
        connectionTimer = new Timer();
        connectionTask = new TimerTask()
        {
            @Override
            public void run()
            {
                Logger.debug(TAG, "checkConnection every 5sec");
                wifiManager.request(baseUrl + "/cloud/xml/", statusHandler);
            }
        };
        // 8000 ms before the first request, then every 5000 ms; each reply goes to
        // ConnectionStatusHandler.
        connectionTimer.schedule(connectionTask, 8000, 5000);
    }

    private void stopConnectionCheck()
    {
        // Nulling both fields is what ConnectionStatusHandler and onResume test to tell that the
        // checks are stopped.
        if (connectionTask != null)
        {
            connectionTask.cancel();
            connectionTask = null;
        }
        if (connectionTimer != null)
        {
            connectionTimer.cancel();
            connectionTimer = null;
        }
    }

    /**
     * Synchronized because it is called both from the timer thread in the wifi task and from the
     * main thread.
     */
    private synchronized void stopWifiCheck()
    {
        if(wifiTask != null)
        {
            wifiTask.cancel();
            wifiTask = null;
        }
        if(wifiTimer != null)
        {
            wifiTimer.cancel();
            wifiTimer = null;
        }
    }
}
