package com.ixrovik.presencepro;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;

import com.ixrovik.protectedpro.R;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * App-wide helpers: network state, this phone's identity, screen units, the parameters added to the
 * server's web page addresses, and the messages for error codes.
 */
public class AppUtils {

	/**
	 * Key under which a generated phone id is kept when the system has no ANDROID_ID.
	 */
	private static final String DEVICE_UUID_KEY = "DeviceUuid";

	// Stored values that PPApp hands to the AppSession at start.

	/**
	 * The push registration id stored for this phone.
	 */
	public static String getRegistrationId() {
		return PPApp.session.getPushToken();
	}

	/**
	 * The signed-in account: the email the user signs in with.
	 */
	public static String getAccountId(Context context) {
		return PPApp.session.getUserName();
	}

	/**
	 * The user's API key.
	 */
	public static String getToken(Context context) {
		return PPApp.session.getUserKey();
	}

	public static String getAppPackageName(Context context) {
		return context.getPackageName();
	}

	// Network

	/**
	 * True when the phone has a connected network.
	 */
	public static boolean isNetworkAvailable() {
		ConnectivityManager manager = (ConnectivityManager) PPApp.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isNetworkConnected() {
		return isNetworkAvailable();
	}

	public static boolean isOnline() {
		return isNetworkAvailable();
	}

	/**
	 * The ConnectivityManager type of the active network (1 is Wi-Fi), or -1 with none.
	 */
	public static int getNetworkType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return -1;
		}
		return info.getType();
	}

	// Screen units

	public static int dpToPx(Context context, double dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dp, context.getResources().getDisplayMetrics());
	}

	public static int dipToPixels(Context context, double dp) {
		return dpToPx(context, dp);
	}

	// This phone

	/**
	 * This phone's id, which the cloud sees as the first part of "id::user". It is the system's
	 * ANDROID_ID, or a random id made once and stored when the system gives none.
	 */
	public static String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null || id.length() == 0) {
			id = PPApp.session.readValue(DEVICE_UUID_KEY);
			if (id == null) {
				id = UUID.randomUUID().toString().replace("-", "");
				PPApp.session.saveKeyValue(DEVICE_UUID_KEY, id);
			}
		}
		return id;
	}

	public static String getUuid(Context context) {
		return getDeviceId(context);
	}

	public static String getHexCode(Context context) {
		return getDeviceId(context);
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	/**
	 * The name this phone is registered under in the cloud, e.g. "Google Pixel 7".
	 */
	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	/**
	 * The Android version, or fallback when the system reports none.
	 */
	public static String getOsVersion(String fallback) {
		return Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : fallback;
	}

	/**
	 * The app's version name, or "" when the package manager does not know it.
	 */
	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * The class name of the activity on top of this app's task, or null when there is none.
	 */
	public static String getTopActivityName(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> tasks = manager.getRunningTasks(1);
		if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
			return null;
		}
		return tasks.get(0).topActivity.getClassName();
	}

	// Text

	/**
	 * The digits of text in order, e.g. "v6.01" gives "601".
	 */
	public static String extractDigits(String text) {
		StringBuilder digits = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= '0' && c <= '9') {
				digits.append(c);
			}
		}
		return digits.toString();
	}

	// Web page addresses

	/**
	 * Adds the parameters every server page takes: the app version and the phone's language.
	 */
	public static void appendCommonParams(StringBuilder url) {
		url.append(url.indexOf("?") < 0 ? "?" : "&");
		url.append("appVersion=");
		url.append(Uri.encode(getAppVersion(PPApp.appContext)));
		url.append("&lang=");
		url.append(Locale.getDefault().getLanguage());
	}

	public static void appendUrlParameters(StringBuilder url) {
		appendCommonParams(url);
	}

	/**
	 * Adds what a device page needs to know about this phone, then the common parameters.
	 */
	public static void appendDeviceInfo(StringBuilder url) {
		url.append(url.indexOf("?") < 0 ? "?" : "&");
		url.append("version=4&deviceOs=Android&deviceModel=");
		url.append(Uri.encode(getDeviceModel()));
		appendCommonParams(url);
	}

	// Errors

	/**
	 * The message for an error code: 2 an expired or invalid key, 4 no network, -2 and -7 no
	 * connection to the server, anything else no reply from it.
	 */
	public static String getErrorMessage(int code) {
		Context context = PPApp.appContext;
		switch (code) {
		case 2:
			return context.getString(R.string.session_expired);
		case 4:
			return context.getString(R.string.intro_no_connection);
		case -2:
		case -7:
			return context.getString(R.string.communication_error);
		default:
			return context.getString(R.string.err_msg_server_response);
		}
	}

	/**
	 * Tells the user that a page could not be reached.
	 */
	public static void showError(Context context) {
		LoadingIndicator.showError(context, context.getString(R.string.communication_error));
	}
}
