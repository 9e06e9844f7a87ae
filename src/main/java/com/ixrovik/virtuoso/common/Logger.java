package com.ixrovik.virtuoso.common;

import android.util.Log;

import java.util.IllegalFormatException;

public class Logger {
    /**
     * Public and static, and checked first in every method. Setting it false drops all output from
     * this class.
     */
    public static boolean enabled = true;

    public static void setEnabled(boolean p_enabled) {
		enabled = p_enabled;
	}

    /**
     * Display a debug message
     *
     * @param className   Class name
     * @param message     Message to display
     * @param extraParams Parameters to inject in message
     */
	public static void debug(String className, String message, Object... extraParams) {
		if (!enabled)
			return;

		try {
			// Only format when there are parameters to inject
			String logString = message != null && extraParams.length > 0 ? String.format(message, extraParams) : message;
			Log.d(className, logString);
		} catch (IllegalFormatException e) {
			// If the placeholders don't match extraParams, nothing is logged; only the stack trace
			// is printed.
			e.printStackTrace();
		}
	}

    /**
     * Display an error message
     *
     * @param className   Class name
     * @param message     Message to display
     * @param extraParams Parameters to inject in message
     */
    public static void error(String className, String message, Object... extraParams) {
		if (!enabled)
			return;

			try {
				// If there's no parameters to inject, just keep the string as is :
				// it won't need to be formatted, and some strings might contain "%" which would lead to line drop
				String logString = message != null && extraParams.length > 0 ? String.format(message, extraParams) : message;
				Log.e(className, logString);
			} catch (IllegalFormatException e) {
				// Same as debug: a format mismatch prints the stack trace instead of logging.
				e.printStackTrace();
			}
	}

    /**
     * Log an error coming from Throwable object
     *
     * @param className Class name
     * @param message   Message to display
     * @param t         Throwable to log
     */
    public static void logThrowable(String className, String message, Throwable t) {
		if (!enabled)
			return;

		// The message is never formatted here, so a "%" in it is kept as is.
		Log.e(className, message, t);
	}
}
