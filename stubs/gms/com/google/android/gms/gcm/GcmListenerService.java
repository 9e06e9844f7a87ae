// Stand-in for Google Play services (the Play services app is missing here); it lets the project's code run on this machine.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/** A service that receives push messages; delivery is a call to onMessageReceived that a run or test makes. */
public class GcmListenerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called with a message from the sender (or topic) from, its data in data. */
    public void onMessageReceived(String from, Bundle data) {
    }
}
