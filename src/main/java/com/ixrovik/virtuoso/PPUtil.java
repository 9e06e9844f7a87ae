package com.ixrovik.virtuoso;

import android.content.Context;

/**
 * The location check under the name the modes screen uses; it hands on to NetworkUtils.
 */
public class PPUtil {

	public static boolean isLocationServiceEnabled(Context context) {
		return NetworkUtils.isLocationServiceEnabled(context);
	}
}
