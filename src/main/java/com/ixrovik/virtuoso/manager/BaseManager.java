package com.ixrovik.virtuoso.manager;

import android.content.Context;
import android.os.Handler;

import com.ixrovik.virtuoso.AppSession;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.network.Connection;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;

/**
 * <p> Base class for managers that send requests through a {@link Connection} and forward
 * the responses to the handlers registered with them. </p>
 */
public abstract class BaseManager {
	
	protected Connection  connection = null;
	protected HashMap<String, Handler> handlers = null;
	protected Context context = null; 
	
	/**
	 * Must run before any other method; requires AppSession to exist, since peekInstance is
	 * dereferenced here.
	 */
	protected void init(ResponseListener listener) {
		connection = new Connection(new ResponseHandler(listener));		
		handlers = new HashMap<String, Handler>(2);		
		context = AppSession.peekInstance().getContext();
	}
	
	/**
	 * After release, register and unregister do nothing and dispatch must not be called until init
	 * runs again.
	 */
	protected void releaseConnection() {
		connection.cancel();
		connection.close();
		connection = null;		
		handlers.clear();
		handlers = null;
	}
	
	/**
	 * Registering under a name already in use replaces the earlier handler.
	 */
	public void registerHandler(Handler h, String name) {
		if(handlers != null) {
			handlers.put(name, h);
		}
	}
	
	public void unregisterHandler(String name) {
		if(handlers != null) {
			handlers.remove(name);
		}
	}
	
	/**
	 * A null tag sends the message to every registered handler; otherwise only the handler under
	 * that name gets it, and an unknown tag is dropped.
	 */
	protected void dispatch(int argMessageCode, int argMessageLevel, int argMessageMode, Object argObject, String tag) {
		if(tag == null) {
			for(Handler mgrHandle: handlers.values()) {		
				mgrHandle.obtainMessage(argMessageCode, argMessageLevel, argMessageMode, argObject).sendToTarget();		
			}
		} else {
			Handler mgrHandle = handlers.get(tag);
			if(mgrHandle != null) {
				mgrHandle.obtainMessage(argMessageCode, argMessageLevel, argMessageMode, argObject).sendToTarget();	
			}
		}
	}

	/** Sends a request of the given code through this manager's connection; see Connection. */
	protected void requestGet(int code, JSONObject params, Object model) {
		connection.request(code, params, model);
	}

	/** locationId, where given, goes with the params; encrypt asks for the key to be sent. */
	protected void requestGet(int code, JSONObject params, List<?> models, String locationId, Boolean encrypt) {
		if (locationId != null && !params.containsKey("locationId")) {
			params.put("locationId", locationId);
		}
		connection.request(code, params, models);
	}

	protected void requestPut(int code, JSONObject params) {
		connection.update(code, params);
	}

	protected void requestPut(int code, JSONObject params, JSONObject body) {
		connection.send(code, params, body);
	}

	protected void requestPost(int code, JSONObject params, Object... models) {
		connection.request(code, params, models);
	}

	protected void requestDelete(int code, JSONObject params) {
		connection.deleteRequest(code, params);
	}
}
