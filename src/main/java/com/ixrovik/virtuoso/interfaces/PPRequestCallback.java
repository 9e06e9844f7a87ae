package com.ixrovik.virtuoso.interfaces;

import com.ixrovik.virtuoso.callbacks.ResponseListener;

/**
 * The response callback under the names PPModesActivity implements. It is a ResponseListener
 * whose onSuccess and onFailure hand on to onRequestSuccess and onRequestFailure.
 */
public interface PPRequestCallback extends ResponseListener {

	void onRequestSuccess(int what, int arg1, int arg2, Object argObj, String TAG);

	void onRequestFailure(int what, int arg1, int arg2, Object argObj, String TAG);

	@Override
	default void onSuccess(int what, int arg1, int arg2, Object argObj, String TAG) {
		onRequestSuccess(what, arg1, arg2, argObj, TAG);
	}

	@Override
	default void onFailure(int what, int arg1, int arg2, Object argObj, String TAG) {
		onRequestFailure(what, arg1, arg2, argObj, TAG);
	}
}
