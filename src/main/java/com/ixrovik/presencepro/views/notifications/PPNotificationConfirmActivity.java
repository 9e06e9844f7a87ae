/*
 * Shows the text carried by a tapped notification in a plain TextView and removes that
 * notification from the status bar by its id. A text that is present but empty, and a missing key,
 * each get a fixed placeholder instead.
 */
package com.ixrovik.presencepro.views.notifications;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.ixrovik.presencepro.util.Logger;

/**
 * This activity is shown when the notification launch intent is triggered.
 */
public class PPNotificationConfirmActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The launching intent must carry extras; a missing id key reads as 0 from getInt.
		Bundle bundle = getIntent().getExtras();
		TextView textView = null;
		int id = bundle.getInt("id");
		String text = "";
		
		if (bundle.containsKey("displayText"))
		{
			text = bundle.getString("displayText");
			
	   		if (TextUtils.isEmpty(text))
	   		{
	   			// If no message, set it to "An Empty Message"
		   		text = "An Empty Message";
	   		}
		}
   		else
   		{
   			text = "Don't contain Key";
   		}
		
		textView = new TextView(this);
		textView.setText(text);
		
		setContentView(textView);
		
		((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
		
		Logger.debug("PPNotificationConfirmActivity", "notifiacation id== " + id);
	}
}
