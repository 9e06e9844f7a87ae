// Stand-in for Google Play services (the Play services app is missing here); it lets the project's code run on this machine.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/** Topic subscriptions for push; the topics this install subscribed to are stored on the device. */
public class GcmPubSub {
    private static final String PREFERENCES = "com.google.android.gms.gcm";

    private final SharedPreferences preferences;

    private GcmPubSub(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context);
    }

    /** Subscribes the install holding the token to the topic ("/topics/name"). */
    public void subscribe(String token, String topic, Bundle extras) throws IOException {
        synchronized (GcmPubSub.class) {
            final Set<String> topics = new HashSet<String>(preferences.getStringSet("topics|" + token, new HashSet<String>()));
            topics.add(topic);
            preferences.edit().putStringSet("topics|" + token, topics).commit();
        }
    }
}
