/*
 * Handles each incoming push message unless push is disabled in the session. The displayText is
 * saved to the notification store, then shown either as a full alert activity or through
 * LoadingIndicator. LoadingIndicator is used for other app packages and while an alert is already
 * open. The context field is set on each message, and showMessage relies on it.
 */
package com.ixrovik.presencepro.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.AppUtils;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.views.notifications.PPGCMAlertActivity;
import com.ixrovik.virtuoso.NetworkUtils;

/**
 * Handles incoming messages received through Google Cloud Messaging
 *
 */
public class PPGcmListenerService extends GcmListenerService {

    private String appPackageName = null;
    private Context context;

    @Override
    public void onMessageReceived(String from, Bundle bundle) {
        if (!PPApp.session.isPushDisabled()) {
            context = getApplicationContext();
            appPackageName = AppUtils.getAppPackageName(context);
            String message = bundle.getString("displayText");
            // Empty bundles and an unknown package name are ignored entirely.
            if (!bundle.isEmpty() && appPackageName != null) {
                // Kept for the notification list.
                if (message != null) {
                    NetworkUtils.getNotificationStore(context).addMessage(message);
                }
                // Only the protectedpro package gets the alert activity, and only while none is
                // showing; every other case goes to LoadingIndicator.
                if (appPackageName.equals("com.ixrovik.protectedpro") && !PPGCMAlertActivity.isAlertShowing()) {
                    message = bundle.getString("displayText");
                    if (message != null) {
                        Intent pushNotificationIntent = new Intent(context, PPGCMAlertActivity.class);

                        // The new-task flag is needed because the activity is started from a
                        // service, which has no task of its own.
                        pushNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        pushNotificationIntent.putExtra("Message", message);
                        startActivity(pushNotificationIntent);
                    }
                } else
                {
                    showMessage(bundle);
                }
            }
        }
    }

    /*
        Display the push notification message using the LoadingIndicator view
     */
    private void showMessage(Bundle bundle) {
        // Reads the same displayText key again, so a missing message reaches LoadingIndicator as
        // null.
        String message = bundle.getString("displayText");
        LoadingIndicator.show(context, message, false);
    }
}
