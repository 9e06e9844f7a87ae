/*
 * Reads typed values from an Intent's extras. The caller's default is returned when there are no
 * extras, the key is absent, or the read throws.
 */
package com.ixrovik.presencepro.util;

import android.content.Intent;
import android.os.Bundle;

/**
 * class used get values out of our Intent extras bundles.
 */
public class IntentExtras {
	
	private static final String TAG = "d";
    
	public static int getIntExtra(Intent i, String key, int defaultValue) {
		
		int value = defaultValue;
		
		try {
			
			Bundle extras = i.getExtras();
			
			if(extras != null) {
				// The default also applies when the key holds a value of another type, since
				// Bundle returns the default in that case.
				value = extras.getInt(key, defaultValue);
			}
		}
		catch(Exception e) {
			
			e.printStackTrace();
		}
		
		return value;
	}

	public static boolean getBooleanExtra(Intent i, String key, boolean defaultValue) {
		
		boolean value = defaultValue;
		
		try {
			
			Bundle extras = i.getExtras();
			
			if(extras != null) {
				value = extras.getBoolean(key, defaultValue);
			}
		}
		catch(Exception e) {
			
			e.printStackTrace();
		}
		
		return value;
	}
}
