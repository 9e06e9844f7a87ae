// Stand-in for Google Play services (the Play services app is missing here); it lets the project's code run on this machine.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/**
 * This app install's identity for push. Tokens are made on this device: a random id, stored, so
 * each sender and scope keeps the same token until the app's data is cleared.
 */
public class InstanceID {
    private static final String PREFERENCES = "com.google.android.gms.iid";

    private final SharedPreferences preferences;

    private InstanceID(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /** The token that lets the sender (authorizedEntity) reach this install for the scope. */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        final String key = "token|" + authorizedEntity + "|" + scope;
        synchronized (InstanceID.class) {
            String token = preferences.getString(key, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                preferences.edit().putString(key, token).commit();
            }
            return token;
        }
    }
}
