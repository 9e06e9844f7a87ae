/*
 * Wraps Android logging with a global on/off switch. debug and error pass the message through
 * String.format only when arguments are given, and d and e forward to them.
 */
package com.ixrovik.presencepro.util;

import android.util.Log;

import java.util.IllegalFormatException;

public class Logger {
	
	public static boolean enabled = true;
	
	public static void setEnabled(boolean enabled) {
		
		Logger.enabled = enabled;
	}
	
	public static void debug(final String tag, final String message, Object... args) {
		if(!enabled) return;
		
		try {
			// With no args the message is logged as is, so a literal "%" is never read as a format
			// code. A bad format with args prints a stack trace instead of logging.
			Log.d(tag, message != null && args.length > 0 ? String.format(message, args) : message);
		}
		catch(IllegalFormatException ife) {
			ife.printStackTrace();
		}
	}
	
	public static void error(final String tag, final String message, Object... args) {
		if(!enabled) return;
		
		try {
			Log.e(tag, message != null && args.length > 0 ? String.format(message, args) : message);
		}
		catch(IllegalFormatException ife) {
			ife.printStackTrace();
		}
	}

	public static void d(final String tag, final String message) {
		debug(tag, message);
	}

	public static void e(final String tag, final String message) {
		error(tag, message);
	}
}
