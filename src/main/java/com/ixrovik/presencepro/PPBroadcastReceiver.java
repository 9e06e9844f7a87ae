/*
 * On a boot-completed broadcast, shows a toast, then scans every stored preference key and shows
 * each stored notification message through LoadingIndicator.
 */
package com.ixrovik.presencepro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.util.ArrayList;

public class PPBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")){

			ArrayList<String> notificationKeys = new ArrayList<String>();
			ArrayList<String> notificationTimeKeys = new ArrayList<String>();
			Toast.makeText(context, "Power on", Toast.LENGTH_SHORT).show();

			// Keys are matched by substring; a key containing both words goes only to the message
			// list because that test comes first.
			for(String key  : PPApp.session.getAllKeys()){
				if(key.contains("NotificationMsg")){
					notificationKeys.add(key);
				}else if(key.contains("NotificationTime")){
					notificationTimeKeys.add(key);
				}
			}

			for(int i = 0 ; i < notificationKeys.size();i++){
				LoadingIndicator.show(context, PPApp.session.getStoredString(notificationKeys.get(i)),true);
			}

		}
	}
}
