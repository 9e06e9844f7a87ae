/*
 * Fetches a GCM token for the configured sender, saves it in the session, asks UserManager to
 * register it with the server and subscribes it to each topic in TOPICS. The service registers its
 * own ResponseHandler under LOG_TAG before the request, and the reply is handled in onSuccess or
 * onFailure, which remove that handler for request 178. The sentTokenToServer preference records
 * whether these steps ran without an exception. The session's registered flag is set only on a
 * successful reply.
 */
package com.ixrovik.presencepro.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.UserManager;

import java.io.IOException;

/**
 * This class represents a PPRegistrationIntentService. Through this service the device
 * token is sent to the server.
 *
 */
public class PPRegistrationIntentService extends IntentService implements ResponseListener {

    private static final String LOG_TAG = PPRegistrationIntentService.class.getSimpleName();


    /**
     * Each entry becomes a /topics/ path; global is the only entry.
     */
    private static final String[] TOPICS = {"global"};
    private UserManager userManager = UserManager.getInstance();
    private ResponseHandler requestHelper = null;

    public PPRegistrationIntentService() {
        super(LOG_TAG);
        // The handler is built with this service as its listener.
        requestHelper = new ResponseHandler(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    "GCM", null);

            PPApp.session.setPushToken(token);

            Logger.debug(LOG_TAG, "GCM Registration Token: " + token);
            // The handler is registered under LOG_TAG before the request and removed with the same
            // tag in the callbacks.
            userManager.registerHandler(requestHelper, LOG_TAG);
            this.userManager.registerPushToken(LOG_TAG);
            subscribeToTopics(token);
            // True here means the steps ran without an exception, not that the server accepted the
            // token; acceptance is recorded by setPushTokenRegistered.
            sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
        } catch (Exception e) {
            // Any failure, including a token or topic error, marks the token as not sent.
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
    }

    /**
     * A failed subscribe throws IOException, which onHandleIntent catches.
     */
    private void subscribeToTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

    @Override
    public void onSuccess(int nRequestCode, int nStatusCode, int nEventCode, Object extraDataInput, String sMessage) {
        // Only request code 178 is handled: the token is marked registered and the handler is
        // removed so it stops receiving replies.
        switch (nRequestCode) {
            case 178: // REQ_PUT_APP_NOTIFICATION_REGISTRATION
                Logger.debug(LOG_TAG, "REQ_PUT_APP_NOTIFICATION_REGISTRATION RES_SUCCESS");

                Logger.debug(LOG_TAG, "Saved GCM Registration Token: " + PPApp.session.getPushToken());

                PPApp.session.setPushTokenRegistered(true);

                userManager.unregisterHandler(LOG_TAG);
                break;
            default:
                // do nothing
                break;
        }
    }

    @Override
    public void onFailure(int nRequestCode, int nStatusCode, int nEventCode, Object extraDataInput, String sMessage) {
        // On failure the handler is removed without marking the token registered, so the session
        // flag keeps its previous value.
        switch (nRequestCode) {

            case 178: // REQ_PUT_APP_NOTIFICATION_REGISTRATION
                Logger.error(LOG_TAG, "REQ_PUT_APP_NOTIFICATION_REGISTRATION FAILURE");
                userManager.unregisterHandler(LOG_TAG);
                break;
            default:
                // do nothing
                break;
        }
    }
}
