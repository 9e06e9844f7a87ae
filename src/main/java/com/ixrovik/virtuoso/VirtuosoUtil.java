package com.ixrovik.virtuoso;

import android.content.Context;
import android.net.ConnectivityManager;

import com.ixrovik.presencepro.AppUtils;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.virtuoso.common.StringUtils;

import java.util.Currency;
import java.util.Locale;

/**
 * Helpers of the device list: the user's currency, the refresh checks and the default token.
 */
public class VirtuosoUtil {

	public static boolean isNetworkAvailable() {
		return AppUtils.isNetworkAvailable();
	}

	/**
	 * True when the phone is on Wi-Fi, where local cameras and gateways can be reached.
	 */
	public static boolean isLocalNetworkAvailable(Context context) {
		return AppUtils.getNetworkType(context) == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * A silent refresh runs while silent updating is on (the stored state) and the phone is online.
	 */
	public static boolean canSilentUpdate(boolean silentUpdating) {
		return silentUpdating && isNetworkAvailable();
	}

	/**
	 * A failed device list request is sent again only while the phone is online.
	 */
	public static boolean isRetryAllowed() {
		return isNetworkAvailable();
	}

	/**
	 * True unless the activity on top belongs to packageName (matched against its class name, so
	 * the Java package of the screens is given).
	 */
	public static boolean isAppInBackground(Context context, String packageName) {
		String top = AppUtils.getTopActivityName(context);
		return top == null || !top.startsWith(packageName);
	}

	/**
	 * The token for device requests when the session has none: the user's API key.
	 */
	public static String getDefaultToken() {
		return PPApp.session.getApiKey();
	}

	/**
	 * The user's currency code (ISO 4217, e.g. "USD"), as stored by setCurrencyCode.
	 */
	public static String getCurrencyCode() {
		return PPApp.session.getUserCurrencyCode();
	}

	public static void setCurrencyCode(String code) {
		PPApp.session.setCurrencyCode(code);
	}

	/**
	 * The symbol of the user's currency, or of the phone's locale when none is stored; null when
	 * neither names a known currency.
	 */
	public static String getCurrencySymbol() {
		String code = getCurrencyCode();
		try {
			Currency currency = StringUtils.isEmpty(code) ? Currency.getInstance(Locale.getDefault()) : Currency.getInstance(code);
			return currency != null ? currency.getSymbol() : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
