package com.ixrovik.virtuoso.connection;

import android.os.Handler;

/**
 * The same connection as {@link com.ixrovik.virtuoso.network.Connection}, under the name that
 * UserSessionManager imports.
 */
public class Connection extends com.ixrovik.virtuoso.network.Connection {

	public Connection(Handler handler) {
		super(handler);
	}
}
