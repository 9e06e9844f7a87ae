package com.ixrovik.presencepro.views.geofencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixrovik.presencepro.PPApp;

public class PPGeofencingScreenReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        // Screen on resumes updates only if geofencing is enabled for the current user. Screen
        // off always sends the stop code, which starts the service if it isn't running.
        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON) && PPApp.session.isGeofencingEnabled(PPApp.session.getUserId())) {
            final Intent update = new Intent(context, PPGeofencingService.class);
            // 4097: resume location updates
            update.putExtra("EXTRA_LOCATION_STATE_NOTIFY", 4097);
            context.startService(update);
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            final Intent update = new Intent(context, PPGeofencingService.class);
            // 4098: stop location updates
            update.putExtra("EXTRA_LOCATION_STATE_NOTIFY", 4098);
            context.startService(update);
        }
    }
}
