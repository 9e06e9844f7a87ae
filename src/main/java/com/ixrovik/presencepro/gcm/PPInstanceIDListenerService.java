package com.ixrovik.presencepro.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * This class represents service to get token from Google instanceID service.
 *
 */
public class PPInstanceIDListenerService extends InstanceIDListenerService {

    /**
     * Called when the InstanceID token is generated or updated.
     */
    @Override
    public void onTokenRefresh() {
        // Fetch the Instance ID token and send it to the server
        Intent intent = new Intent(this, PPRegistrationIntentService.class);
        // The token fetch and server registration run in PPRegistrationIntentService, outside this
        // callback.
        startService(intent);
    }
}
