/*
 * Routes each server message to the listener from getReference, and does nothing when that
 * listener is null or PPApp.networkReady is already true. An arg1 of 1 goes to onSuccess. Any
 * other arg1 goes to onFailure, except when arg2 is 2: that case is treated as a bad key, which
 * clears the stored login details and restarts the app once. The TAG string from the message
 * bundle, when present, is passed along so the listener can route the reply.
 */
package com.ixrovik.virtuoso.handler;

import android.os.Message;

import com.ixrovik.presencepro.PPApp;
import com.ixrovik.virtuoso.AppSession;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.common.Logger;
import com.ixrovik.virtuoso.common.PreferencesHelper;
import com.ixrovik.virtuoso.common.WeakHandler;

/**
 * A class that handles messages from the {@link com.ixrovik.virtuoso.network.Connection} class.
 * 
 */
public class ResponseHandler extends WeakHandler<ResponseListener> {

	private static final String tag = "a";

	public ResponseHandler(ResponseListener reference) {
		super(reference);
	}

	@Override
	public void handleMessage(Message msg) {
		ResponseListener reference = getReference();
		if (reference != null) {
			try {
				if (!PPApp.networkReady) {
					String tag = null;
					if (msg.peekData() != null) {
						tag = msg.getData().getString("TAG");
						
						Logger.debug(this.tag, "TAG DATA:" + tag);
					}
					
					if (msg.arg1 != 1) {
						
						if (msg.arg2 == 2){
							Logger.debug(this.tag, "BAD KEY RESTART: " + msg.toString());
							
							// Posted so the reset runs after this message is handled. handleBadKey
							// rechecks networkReady and then sets it, so only the first bad-key
							// message restarts the app.
							this.post(new Runnable() {

								@Override
								public void run() {
									handleBadKey();	
								}
								
							});
							
						} else {
							reference.onFailure(msg.what,msg.arg1,msg.arg2,msg.obj, tag);
							Logger.error(this.tag, "FAIL ON SERVER CALL!");
						}
					} else {
						reference.onSuccess(msg.what,msg.arg1,msg.arg2,msg.obj, tag);
						Logger.debug(this.tag, "RES_SUCCESS!");				
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				com.ixrovik.presencepro.util.Logger.error(this.tag, e.getLocalizedMessage());
			}
		}
	}
	
	private synchronized void handleBadKey() {

		if (!PPApp.networkReady) {

			PPApp.networkReady = true;

			PreferencesHelper re = AppSession.peekInstance().getRequestClient();

			re.setLogin(false);
            re.setFirstName(null);
			re.setCamera(false);
			re.setGcmRegistered(false);

			PPApp.restartApp("badkey");
		}
	}
}
