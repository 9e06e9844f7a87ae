package com.ixrovik.virtuoso;

import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.text.format.DateUtils;

import com.ixrovik.presencepro.AppUtils;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.NotificationStore;

import java.util.Date;

/**
 * Phone, network and session helpers for the cloud client and the screens. Where AppUtils or
 * VirtuosoUtil already holds a helper, the name here hands on to it.
 */
public class NetworkUtils {

	private static NotificationStore notificationStore = null;

	public static boolean isNetworkAvailable() {
		return AppUtils.isNetworkAvailable();
	}

	public static boolean isConnected() {
		return AppUtils.isNetworkAvailable();
	}

	public static int dpToPx(Context context, double dp) {
		return AppUtils.dpToPx(context, dp);
	}

	public static String getErrorMessage(int code) {
		return AppUtils.getErrorMessage(code);
	}

	public static String getCurrencySymbol() {
		return VirtuosoUtil.getCurrencySymbol();
	}

	/**
	 * This phone's id, the part before "::" in the id it registers under.
	 */
	public static String getDeviceIdPrefix(Context context) {
		return AppUtils.getDeviceId(context);
	}

	/**
	 * The Wi-Fi MAC address the system reports (recent Android versions report a fixed
	 * placeholder).
	 */
	public static String getMacAddress(Context context) {
		WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return manager.getConnectionInfo().getMacAddress();
	}

	/**
	 * True when GPS or network location is switched on.
	 */
	public static boolean isLocationServiceEnabled(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * A time relative to now, e.g. "5 minutes ago" or "Yesterday, 10:04".
	 */
	public static String formatDate(Date date, Context context) {
		return DateUtils.getRelativeDateTimeString(context, date.getTime(), DateUtils.MINUTE_IN_MILLIS,
				DateUtils.WEEK_IN_MILLIS, 0).toString();
	}

	public static String getVerbalDate(Date date, Context context) {
		return formatDate(date, context);
	}

	/**
	 * The one store of received notifications.
	 */
	public static synchronized NotificationStore getNotificationStore(Context context) {
		if (notificationStore == null) {
			notificationStore = new NotificationStore(context.getApplicationContext());
		}
		return notificationStore;
	}

	public static void clearNotifications() {
		getNotificationStore(PPApp.appContext).deleteAllMessages();
	}

	/**
	 * Forgets the signed-out user's stored details (see PPApp.clearUserData).
	 */
	public static void clearSession() {
		PPApp.clearUserData();
	}
}
