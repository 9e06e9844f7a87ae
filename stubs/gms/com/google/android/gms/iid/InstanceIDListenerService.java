// Stand-in for Google Play services (the Play services app is missing here); it lets the project's code run on this machine.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** A service told when this install's tokens must be fetched again; a run or test calls onTokenRefresh(). */
public class InstanceIDListenerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called when the tokens have changed. */
    public void onTokenRefresh() {
    }
}
