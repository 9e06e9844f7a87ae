package com.ixrovik.virtuoso.callbacks;

/**
 * Receives responses from ResponseHandler; TAG is the "TAG" value from the message data, or null
 * when the message carries no data.
 */
public interface ResponseListener {

	
	/**
	 * Called when a server request succeeds.
	 * 
	 * @param what message code
	 * @param arg1 message level
	 * @param arg2 message mode
	 * @param argObj null or Object
	 */
	void onSuccess(int what, int arg1, int arg2, Object argObj, String TAG);
	
	/**
	 * Called when a server request fails.
	 * 
	 * @param what message code
	 * @param arg1 message level
	 * @param arg2 message mode
	 * @param argObj null or Object
	 */
	void onFailure(int what, int arg1, int arg2, Object argObj, String TAG);
}
