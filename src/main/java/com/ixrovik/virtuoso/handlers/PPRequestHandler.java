package com.ixrovik.virtuoso.handlers;

import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.interfaces.PPRequestCallback;

/**
 * The ResponseHandler of a PPRequestCallback: the same filtering, and the callback's
 * onRequestSuccess / onRequestFailure get the replies.
 */
public class PPRequestHandler extends ResponseHandler {

	public PPRequestHandler(PPRequestCallback callback) {
		super(callback);
	}
}
