/*
 * Shows a push message as a non-cancelable alert dialog and finishes when a button is pressed.
 * When the message contains the found string, the dialog gets a setup button and a dismiss button,
 * and the choice is written to the session as the found-alert-dismissed flag; otherwise it has one
 * okay button. The dialog is kept in a static field so isAlertShowing can be asked from elsewhere,
 * and onDestroy dismisses it only if this instance owns it.
 */
package com.ixrovik.presencepro.views.notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.ActivityStack;
import com.ixrovik.protectedpro.R;

/**
 * This activity is used for displaying alert message.
 */
public class PPGCMAlertActivity extends Activity
{
	/**
	 * Static so the button listeners see the mode set by showAlert; either button resets it to
	 * false.
	 */
	private static boolean foundMode = false;
	private Context context = null;
	private String message = null;
	/**
	 * Shared by all instances, so the last dialog created replaces it; this is why onDestroy
	 * checks the owner activity.
	 */
	public static AlertDialog alertDialog = null;
	
	private Handler handler = null;
	
	private final ActivityStack activityStack = ActivityStack.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_ppgcmalert);

		// showAlert needs a non-null message, since it calls contains on it.
		message = getIntent().getStringExtra("Message");
		showAlert(message);
		
		activityStack.add(this);
		context = this;
	}
	
	@Override
	protected void onDestroy()
	{
		if (alertDialog != null && alertDialog.getOwnerActivity() == this)
		{
			alertDialog.dismiss();
			alertDialog = null;
		}
		
		super.onDestroy();
	}
	
	public static boolean isAlertShowing()
	{
		if (alertDialog != null && alertDialog.isShowing())
		{		
			return true;
		}
		
		return false;
	}
	
	private void showAlert(String message)
	{
		String okayString = getString(R.string.alert_common_okay);
		// Replaced below only in found mode, which is also the only case where the negative button
		// is added.
		String dismissString = getString(R.string.alert_common_okay);
		
		if (message.contains(getString(R.string.msg_found)))
		{
			okayString = getString(R.string.alert_common_setup);
			dismissString = getString(R.string.dismiss);
			
			foundMode = true;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setIcon(R.drawable.ic_rules_big);
		builder.setTitle(PPApp.appContext.getString(R.string.presence_alert));
		
		builder.setMessage(message);
		builder.setCancelable(false).setPositiveButton(okayString,  new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (alertDialog != null)
				{
					alertDialog.dismiss();
				}
				
				alertDialog = null;
				
				if (foundMode)
				{
					// The setup choice records the found alert as not dismissed and finishes only
					// this activity.
					PPApp.session.setFoundAlertDismissed(false);
					foundMode = false;
				}
				
				finish();
			}
		});
		
		if (message.contains(getString(R.string.msg_found)))
		{
			builder.setCancelable(false).setNegativeButton(dismissString,  new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (alertDialog != null)
					{
						alertDialog.dismiss();
					}
					
					alertDialog = null;
					foundMode = false;
					
					// Dismiss records the flag as true and finishes every activity in the stack as
					// well as this one.
					PPApp.session.setFoundAlertDismissed(true);
					activityStack.finishAll();
					
					finish();
				}
			});
		}
		
		alertDialog = builder.create();
		alertDialog.setOwnerActivity(this);
		alertDialog.show();
	}
}
