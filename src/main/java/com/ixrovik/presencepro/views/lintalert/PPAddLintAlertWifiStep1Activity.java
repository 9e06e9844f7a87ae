/*
 * Wi-Fi stage of the wizard. It asks a DeviceService for status, and the reply arrives on a
 * main-thread Handler that behaves as follows: on success it opens the second Wi-Fi screen, on
 * error it shows a blocking dialog, and on an exception it schedules a retry. The request is sent
 * once from onCreate and again by a one-shot Timer that onRestart or an exception reply starts.
 * Callers run cancelTimer before each startTimer and whenever the screen is left, so no more than
 * one retry is pending.
 */
package com.ixrovik.presencepro.views.lintalert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.ixrovik.presencepro.AppUtils;
import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.impl.DeviceServiceImpl;
import com.ixrovik.presencepro.interfaces.DeviceService;
import com.ixrovik.presencepro.util.ActivityStack;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.protectedpro.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PPAddLintAlertWifiStep1Activity extends Activity
{
	/**
	 * Static, so the last received SSID list outlives this activity instance. It is replaced only
	 * when a success message carries a non-null list.
	 */
	private static ArrayList<String> ssidList = new ArrayList<String>();	
	
	private Timer timer = null; 
	private TimerTask timerTask = null; 
	
	private Context context;			
	private Button backButton;

	private DeviceService wifiController = null;
	/**
	 * Holds the activity weakly, so a late reply does not keep a destroyed screen in memory.
	 */
	private final StatusHandler statusHandler = new StatusHandler(PPAddLintAlertWifiStep1Activity.this);	
	private final ActivityStack activityStack = ActivityStack.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_lint_alert_wifi_step1);
		this.context = this;		

		wifiController = new DeviceServiceImpl();	

		backButton = (Button)findViewById(R.id.btn_back);
		backButton.setOnClickListener(clickListener);
		activityStack.push(this);

		// Without a login, no request is sent and no timer is started here.
		if(PPApp.session.isLoggedIn())
		{
			requestStatus();					
			Logger.debug("PPAddLintAlertWifiStep1Activity", "onCreate start status");
		}
	}

	@Override
	protected void onRestart() 
	{
		super.onRestart();
		Logger.debug("PPAddLintAlertWifiStep1Activity", "onRestart start status");	
		cancelTimer();
		if(PPApp.session.isLoggedIn())
		{
			startTimer();
		}
	}

	@Override
	protected void onDestroy()
	{
		cancelTimer();
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		PPApp.session.setPaused(true);
	}

	@Override
	public void onBackPressed() 
	{
		// super finishes the activity. The pending retry is then cancelled so it does not call
		// init after the screen is gone.
		super.onBackPressed();

		cancelTimer();		
	}

	private void requestStatus()
	{
		if(AppUtils.isNetworkAvailable())
		{
			// The request is sent and the loading indicator shown only when the network check
			// passes. Otherwise nothing is pending.
			wifiController.init(statusHandler);

			LoadingIndicator.show(context, true);
		}
	}

	private void startTimer()
	{
		timer = new Timer(); 

		timerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				Logger.debug("PPAddLintAlertWifiStep1Activity", "startWithTimer status");
				wifiController.init(statusHandler);
			}
		};
		// Fires once after 8000 ms on the timer's own thread, not the UI thread. The reply still
		// arrives through statusHandler.
		timer.schedule(timerTask, 8*1000);
	}

	private void cancelTimer()
	{
		// Both null checks let this run any number of times, including before any timer exists.
		if(timer != null)
		{
			timer.cancel();
			timer = null;
		}

		if(timerTask != null)
		{
			timerTask.cancel();
			timerTask = null;
		}
	}	

	View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			if(v == backButton)
			{			
				finish();
				cancelTimer();				
			}
		}
	};

	private static class StatusHandler extends Handler
	{
		private final WeakReference<PPAddLintAlertWifiStep1Activity> activityRef;

		public StatusHandler(final PPAddLintAlertWifiStep1Activity activity) 
		{
			this.activityRef = new WeakReference<PPAddLintAlertWifiStep1Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			PPAddLintAlertWifiStep1Activity activity = activityRef.get();

			// Dismissed before the activity check, so the indicator closes even when the screen is
			// already gone or finishing.
			if(LoadingIndicator.isShowing()) LoadingIndicator.dismiss();

			if(activity != null && !activity.isFinishing())
			{
				// -1: exception, 0: error, 1: success
				switch(msg.what)
				{
				case -1:
				{
					Logger.error("PPAddLintAlertWifiStep1Activity", "STATUS_EXCEPTION");
					Logger.debug("PPAddLintAlertWifiStep1Activity", "TopActivity == " + AppUtils.getTopActivityName(activity.context));
					String topActivity = AppUtils.getTopActivityName(activity.context);
					activity.cancelTimer();
					// A retry is scheduled only if this screen is still in front. If the top name
					// belongs to another activity, the timer stays cancelled and no further
					// request is sent.
					if(topActivity != null){
						if(topActivity.contains("PPAddLintAlertWifiStep1Activity")){
							activity.startTimer();
						}
					}
					break;
				}
				case 0:
				{
					// The dialog cannot be cancelled, so the user must press its button, which
					// calls finishAll on the activity stack.
					activity.showErrorDialog(activity.getResources().getString(R.string.lint_alert_error));
					Logger.error("PPAddLintAlertWifiStep1Activity", "STATUS_ERROR");					
					break;
				}
				case 1:
				{	
					Logger.debug("PPAddLintAlertWifiStep1Activity", "STATUS_SUCCESS");
					
					activity.cancelTimer();	

					if(msg.obj != null)
					{
						// Unchecked cast: the object must be a list of Strings, or the loop below
						// throws ClassCastException.
						ssidList = (ArrayList<String>)msg.obj;

						for(String ssid_str : ssidList){
							Logger.debug("PPAddLintAlertWifiStep1Activity", "RECEIVED ssid = "+ssid_str);
						}						
					}
					
					Intent intent = new Intent(activity.context, PPAddLintAlertWifiStep2Activity.class);
					activity.startActivity(intent);
					break;					
				}
				default:
					Logger.error("PPAddLintAlertWifiStep1Activity", "Unknown message");
					break;
				}
			}
		}
	}

	private void showErrorDialog(String msg)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);	
		builder.setMessage(msg).setCancelable(false).setPositiveButton(getString(R.string.alert_common_okay), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				activityStack.finishAll();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}	
}
