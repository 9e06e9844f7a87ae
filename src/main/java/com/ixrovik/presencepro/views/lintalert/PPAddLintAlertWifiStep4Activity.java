/*
 * Drives the last setup screen for a Lint Alert device by polling the server until the device
 * shows up as connected, and then until its calibration parameter is reported. onCreate asks for
 * the device list. Each device-list response either moves the screen to the calibrate prompt or
 * schedules a register call eight seconds later, and a register success asks for the device list
 * again. The calibrate prompt schedules a parameter request eight seconds later, and each
 * parameter response either shows the done state or returns to the prompt, which schedules the
 * next request. Responses reach onSuccess and onFailure only while the handler is registered
 * between onResume and onPause, and the two timers are cancelled on cancel, okay, back and
 * destroy.
 */
package com.ixrovik.presencepro.views.lintalert;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.util.ActivityStack;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.util.StringUtil;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.DeviceManager;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceParameterInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceParameterModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * Activity for verifying and calibrating a newly added Lint Alert device.
 *
 */
public class PPAddLintAlertWifiStep4Activity extends Activity implements ResponseListener
{
	/**
	 * Used as the log tag and also passed as the tag to every device manager call, including the
	 * handler registration and its removal.
	 */
	private static final String logTag = PPAddLintAlertWifiStep4Activity.class.getSimpleName();
	
	// LAYOUT FIELDS
	private Button cancelButton = null;
	private Button okayButton = null;
	private TextView verifyDoneView = null;
	private TextView verifyView = null;
	private TextView deviceVerifiedView = null;
	private TextView step4InstructionView = null;
	private TextView calibrateInstructionView = null;

	// OTHER FIELDS
	private String deviceId = null;
	private Context context = null;
	/**
	 * Set by findConnectedDevice once the id appears in the list, whether connected or not, and
	 * never cleared afterwards.
	 */
	private boolean deviceFound = false;
	/**
	 * True between onPause and the next onResume, which tells onResume that responses may have
	 * been missed.
	 */
	private boolean paused = false;
	/**
	 * Set only by showCalibrateDone, and it stops onResume from restarting the device-list request
	 * once calibration has been seen.
	 */
	private boolean calibrationDone = false;
	/**
	 * The pending register retry, or null when none is scheduled; onSuccess cancels the old one
	 * before scheduling, so at most one exists.
	 */
	private Timer registerTimer = null;
	private TimerTask registerTimerTask = null;
	/**
	 * The pending parameter request; scheduleCalibrate cancels the previous one before creating a
	 * new one.
	 */
	private Timer calibrateTimer = null;
	private TimerTask calibrateTimerTask = null;
	
	// WEBSERVICE
	private final DeviceManager deviceManager = DeviceManager.getInstance();
	
	// STATE MANAGEMENT
	private final ActivityStack activityStack = ActivityStack.getInstance();

	// MESSAGE HANDLING
	private final ResponseHandler deviceListener = new ResponseHandler(this);

	// EVENT LISTENERS
	View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Both buttons close every activity in the stack and stop both timers, so no register
			// or parameter request fires after the flow is left.
			if (view == cancelButton)
			{
				activityStack.finishAll();
				cancelRegisterTimer();
				cancelCalibrateTimer();
			}
			else if (view == okayButton)
			{
				activityStack.finishAll();
				cancelRegisterTimer();
				cancelCalibrateTimer();
			}
		}
	};

	// ACTIVITY METHODS
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_lint_alert_wifi_step4);

		context = this;
		
		activityStack.add(this);
				
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(clickListener);

		okayButton = (Button) findViewById(R.id.btn_okay);
		okayButton.setOnClickListener(clickListener);
		
		verifyView = (TextView) findViewById(R.id.tv_verify);
		verifyDoneView = (TextView) findViewById(R.id.tv_verify_done);
		
		deviceVerifiedView = (TextView) findViewById(R.id.tv_device_verified);
		calibrateInstructionView = (TextView) findViewById(R.id.tv_calibrate_instruction);
		step4InstructionView = (TextView) findViewById(R.id.tv_step4_instruction);
		
		// Get state variables
		if (getIntent().getExtras() != null)
		{
			// If the extra is absent, deviceId stays null and findConnectedDevice then matches no
			// device.
			deviceId = getIntent().getStringExtra("deviceId");
		}
		
		Logger.debug(logTag,"Attempting to verify device...");
		
		// Starts the polling loop; the loading indicator stays up until calibration is done or a
		// request fails.
		deviceManager.requestDevices(logTag);
		LoadingIndicator.show(context, true);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Registered here and removed in onPause, so the callbacks only run while the screen is in
		// the foreground.
		deviceManager.registerHandler(deviceListener, logTag);
		
		// Responses that arrived while paused were not handled, so the check loop starts again.
		if (paused && !calibrationDone)
		{
			deviceManager.requestDevices(logTag);
		}
		paused = false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		paused = true;
		deviceManager.unregisterHandler(logTag);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		cancelRegisterTimer();
		cancelCalibrateTimer();
	}

	// NETWORK CALLBACKS
	@Override
	public void onSuccess(int requestId, int arg1, int arg2, Object obj, String tag)
	{
		// Each case answers one step of the loop: 150 logs a register success and asks for the
		// list again, 151 handles the device list, and 170 checks the calibration parameter.
		switch (requestId)
		{
			case 150:
			{
				Logger.debug(logTag, "REQ_POST_REGISTER_DEVICE SUCCESS");
				deviceManager.requestDevices(logTag);
				break;
			}

			case 151:
			{
				// Found and connected moves to the calibrate prompt; found but offline and not
				// found both schedule one register retry eight seconds later, replacing any
				// pending one.
				if (findConnectedDevice(deviceId))
				{
					Logger.debug(logTag, "Calibrate Start !!");
					showCalibratePrompt();
				}
				else if (!deviceFound)
				{
					Logger.debug(logTag, "Device not found! Check again");
					
					cancelRegisterTimer();
					scheduleRegisterRetry();
				}
				else if (!findConnectedDevice(deviceId))
				{
					Logger.debug(logTag, "Device not connected!");

					cancelRegisterTimer();
					scheduleRegisterRetry();
				}
				
				Logger.debug(logTag, "REQ_GET_DEVICE_LIST SUCCESS");
				break;
			}
			
			case 170:
			{
				// Example: a parameter named sig.type with value 1 ends the loop and cancels the
				// pending request; anything else shows the prompt again, which schedules the next
				// request eight seconds later.
				if (hasCalibrateParameter())
				{
					showCalibrateDone();
					cancelCalibrateTimer();
				}
				else
				{
					showCalibratePrompt();
				}
				
				Logger.debug(logTag, "REQ_GET_CURRENT_MEASUREMENTS SUCCESS");
				
				break;
			}
		}
	}

	@Override
	public void onFailure(int requestId, int responseCode, int errorId, Object obj, String tag)
	{
		// No retry is scheduled on failure, so the polling loop stops here with the indicator
		// hidden.
		if (LoadingIndicator.isShowing())
		{
			LoadingIndicator.dismiss();
		}
		
		switch (requestId)
		{
			case 151:
				Logger.error(logTag, "REQ_GET_DEVICE_LIST FAILURE");
				break;
				
			case 170:
			{
				Logger.error(logTag, "REQ_GET_CURRENT_MEASUREMENTS FAILURE");
				break;
			}
				
			case 150:
				Logger.error(logTag, "REQ_POST_REGISTER_DEVICE FAILURE");
				break;
		}
	}

	// OTHER METHODS
	/**
	 * Schedule a one-time register retry
	 */
	private void scheduleRegisterRetry()
	{
		// TimerTask.run executes on the timer's own background thread, so the register call is
		// made off the main thread.
		registerTimer = new Timer();
		registerTimerTask = new TimerTask()
		{
			public void run()
			{
				Logger.debug(logTag, "Try register again");
				deviceManager.registerDevice(logTag, deviceId, "130");
			}
		};
		// Fires once after 8000 ms; the next retry only comes from the next device-list response.
		registerTimer.schedule(registerTimerTask, 8000L);
	}
	
	/**
	 * Cancel register retry job
	 */
	private void cancelRegisterTimer()
	{
		if (registerTimer != null)
		{
			// Timer.cancel discards any task still scheduled and ends the timer thread; the task
			// is also cancelled and both fields are cleared so the next schedule starts fresh.
			registerTimer.cancel();
			registerTimer = null;
		}

		if (registerTimerTask != null)
		{
			registerTimerTask.cancel();
			registerTimerTask = null;
		}

		Logger.debug(logTag, "Stop device register timer");
	}
	
	/**
	 * Schedule a one-time calibrate request
	 */
	private void scheduleCalibrate()
	{
		// Cancelling first keeps a single pending parameter request, even when the prompt is shown
		// again before the previous request fires.
		cancelCalibrateTimer();
		calibrateTimer = new Timer();
		calibrateTimerTask = new TimerTask()
		{
			public void run()
			{
				Logger.debug(logTag, "Start Calibrate");
				deviceManager.requestDeviceParameters(logTag, deviceId);
			}
		};
		calibrateTimer.schedule(calibrateTimerTask, 8000L);
	}
	
	private void cancelCalibrateTimer()
	{
		if (calibrateTimer != null)
		{
			calibrateTimer.cancel();
			calibrateTimer = null;
		}

		if (calibrateTimerTask != null)
		{
			calibrateTimerTask.cancel();
			calibrateTimerTask = null;
		}

		Logger.debug(logTag, "Stop device calibrate timer");
	}
	
	/**
	 * Called from both the device-list and the parameter responses; every call schedules the next
	 * parameter request, which keeps the calibration check going.
	 */
	private void showCalibratePrompt()
	{
		calibrateInstructionView.setVisibility(View.VISIBLE);
		verifyDoneView.setVisibility(View.GONE);
		okayButton.setVisibility(View.VISIBLE);
		verifyView.setText(getString(R.string.lint_alert_calibrate));
		step4InstructionView.setVisibility(View.GONE);
		
		scheduleCalibrate();
		
		Logger.debug(logTag, "Calibrate again");
	}
	
	private void showCalibrateDone()
	{
		// Ends the loading indicator shown in onCreate.
		if (LoadingIndicator.isShowing())
		{
			LoadingIndicator.dismiss();
		}
		
		calibrationDone = true;
		deviceVerifiedView.setVisibility(View.VISIBLE);
		verifyDoneView.setVisibility(View.VISIBLE);
		verifyView.setVisibility(View.GONE);
		calibrateInstructionView.setVisibility(View.GONE);
		
		Logger.debug(logTag, "Calibrate Done !!");
	}
	
	/**
	 * Find if a device parameter "sig.type" has the value 1.
	 * @return true if it contains value.
	 */
	private boolean hasCalibrateParameter()
	{
		// Scans every parameter entry of every model: the first sig.type whose value parses to 1
		// returns true, and an empty list returns false.
		List<PPDeviceParameterModel> deviceParams = deviceManager.getParameters();
		
		for (PPDeviceParameterModel deviceParam: deviceParams)
		{
			List<PPDeviceParameterInfoModel> deviceParameters = deviceParam.getDeviceParametersInfoModel();

			for (PPDeviceParameterInfoModel parameter: deviceParameters)
			{
				if (!StringUtil.isEmpty(parameter.getName()))
				{
					if (parameter.getName().equals("sig.type"))
					{
						// A value that is not a decimal integer makes parseInt throw
						// NumberFormatException, which this method does not catch.
						if (Integer.parseInt(parameter.getValue()) == 1)
						{
							Logger.debug(logTag, "Found Calibrate parameter value");
							
							return true;
						}
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Find if a device is connected.
	 * 
	 * @param deviceId to search from device list.
	 * @return true if the device is connected.
	 */
	private boolean findConnectedDevice(String deviceId)
	{
		// A matching id sets deviceFound even when the device is offline, and the loop keeps
		// going, so a later connected entry with the same id still returns true.
		List<PPDeviceInfoModel> deviceList = deviceManager.getDevices();

		for (PPDeviceInfoModel device : deviceList)
		{
			if (device.sDeviceId.equals(deviceId))
			{
				deviceFound = true;

				// if device is connected then return true
				if (device.bConnected)
				{
					Logger.debug(logTag, "Found Device and Connected");
					return true;
				}
			}
		}

		return false;
	}
	
	@Override
	public void onBackPressed()
	{
		// After the default back handling, the timers are stopped and the whole stack is finished,
		// the same as with the cancel button.
		super.onBackPressed();
		
		cancelRegisterTimer();
		cancelCalibrateTimer();
		
		activityStack.finishAll();
	}
}
