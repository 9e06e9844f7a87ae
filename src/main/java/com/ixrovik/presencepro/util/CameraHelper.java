/*
 * Checks the package manager's system features for a back camera, a front camera and a flash, and
 * builds the default camera settings as a list of name/value JSON objects. buildCameraSettings
 * uses the camera checks to pick the selectedCamera code and the flash check to pick ppc.flashOn.
 * It then adds fixed defaults in a set order.
 */
package com.ixrovik.presencepro.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

/**
 * class provides some assistance when configuring cameras.
 */
public class CameraHelper {

	/**
	 * Determine if the device has a back-facing camera. 
	 */
	public static boolean hasBackCamera(Context ctx) {
		
        boolean isCamPresent = ctx.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA);

        if (isCamPresent) {
        	
            return true;
        } 
        
        return false;
    }
	
	/**
	 * Determine if the device has a front-facing camera. 
	 */
    public static boolean hasFrontCamera(Context ctx) {
    	
        boolean isFrontCamPresent = ctx.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        
        if (isFrontCamPresent) {
        	
            return true;
        } 
        
        return false;
    }
	
    /**
     * Determine if the device has a camera flash.
     */
	public static boolean hasFlash(Context ctx) {
		return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
	}

	/**
	 * Generate a collection of JSON objects that represent 
	 * the default camera settings.
	 * 
	 * @throws JSONException 
	 */
	public static ArrayList<JSONObject> buildCameraSettings(Context ctx) throws JSONException {
		
		// Entries follow the order of the add calls: selectedCamera first, then the streaming and
		// ppc defaults, with ppc.flashOn after ppc.blackoutScreenOn.
		ArrayList<JSONObject> settings = new ArrayList<JSONObject>();
		
		// The cases are tried in order: back only gives 2, back and front gives 1, front only
		// gives 3, and neither gives 4.
		if (hasBackCamera(ctx) && !hasFrontCamera(ctx)) {
			settings.add(createSetting("selectedCamera", String.valueOf(2)));
		} 
		else if (hasBackCamera(ctx)) {
			settings.add(createSetting("selectedCamera", String.valueOf(1)));
		} 
		else if (hasFrontCamera(ctx) && !hasBackCamera(ctx)) {
			settings.add(createSetting("selectedCamera", String.valueOf(3)));
		} 
		else if (hasFrontCamera(ctx)) {
			settings.add(createSetting("selectedCamera", String.valueOf(0)));
		} 
		else {
			settings.add(createSetting("selectedCamera", String.valueOf(4)));
		}
		
		// Every value is stored as a string; for example String.valueOf(1) adds "1".
		settings.add(createSetting("audioStreaming", String.valueOf(1)));
		
		settings.add(createSetting("videoStreaming", String.valueOf(1)));
		
		settings.add(createSetting("ppc.hdStatus", String
				.valueOf(1)));
		
		settings.add(createSetting("ppc.rapidMotionStatus",
				String.valueOf(1800)));
		
		settings.add(createSetting("ppc.blackoutScreenOn",
				String.valueOf(0)));
		
		// the flash value is -1 when the device has no flash
		if(hasFlash(ctx)) {
			settings.add(createSetting("ppc.flashOn",
					String.valueOf(0)));
		}
		else {
			settings.add(createSetting("ppc.flashOn",
					String.valueOf(-1)));
		}
		
		settings.add(createSetting("accessCameraSettings",
				String.valueOf(1)));
		
		settings.add(createSetting("ppc.motionCountDownTime",
				String.valueOf(30)));
		
		settings.add(createSetting("motionStatus", "0"));
		
		settings.add(createSetting("audioDetectionStatus", "0"));
		
		settings.add(createSetting("ppc.recordFullDuration", "0"));
		
		settings.add(createSetting("ppc.motionSensitivity", "0"));
		
		settings.add(createSetting("ppc.motionAlarm", "0"));
		
		settings.add(createSetting("ppc.alarm", "0"));
		
		return settings;
	}
	
	/**
	 * Builds an object with the two keys name and value; for example createSetting("ppc.alarm",
	 * "0") yields name ppc.alarm and value "0".
	 */
	public static JSONObject createSetting(final String name, final String value) throws JSONException {
		
		JSONObject json = new JSONObject();
		
		json.put("name", name);
		json.put("value", value);
		
		return json;
	}
}
