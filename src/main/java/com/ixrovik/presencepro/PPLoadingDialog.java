package com.ixrovik.presencepro;

import android.content.Context;

/**
 * The loading dialog under the name the modes screen uses; each call hands on to LoadingIndicator.
 */
public class PPLoadingDialog {

	public static void show(Context context, boolean cancelable) {
		LoadingIndicator.show(context, cancelable);
	}

	public static boolean isShowing() {
		return LoadingIndicator.isShowing();
	}

	public static void dismiss() {
		LoadingIndicator.dismiss();
	}
}
