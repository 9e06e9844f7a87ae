package com.ixrovik.presencepro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.widget.Toast;

import com.ixrovik.protectedpro.R;

/**
 * The app's one loading dialog, plus alerts that show a message. An int argument is a message
 * code (see AppUtils.getErrorMessage; 40 asks to delete a device, 42 to delete a named gateway
 * with its sensors). Where the context is not an activity (a service or a receiver), which cannot
 * hold a dialog, the text is shown as a toast instead.
 */
public class LoadingIndicator {

	/**
	 * The loading dialog on screen, or null. Showing a new one replaces it.
	 */
	private static ProgressDialog dialog = null;

	// The loading dialog

	public static void show(Context context, boolean cancelable) {
		show(context, context.getString(R.string.loading), cancelable);
	}

	/**
	 * The loading dialog with the message for code.
	 */
	public static void show(Context context, int code) {
		show(context, messageFor(context, code), true);
	}

	/**
	 * The loading dialog with message.
	 */
	public static void show(Context context, String message, boolean cancelable) {
		if (!(context instanceof Activity)) {
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			return;
		}
		dismiss();
		dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		dialog.setCancelable(cancelable);
		dialog.show();
	}

	public static void showLoading(Context context, boolean cancelable) {
		show(context, cancelable);
	}

	public static void showProgress(Context context, boolean cancelable) {
		show(context, cancelable);
	}

	public static boolean isShowing() {
		return dialog != null && dialog.isShowing();
	}

	public static void dismiss() {
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = null;
		}
	}

	public static void dismissLoading() {
		dismiss();
	}

	public static void hide() {
		dismiss();
	}

	// Alerts by code

	/**
	 * An alert with the message for code and an OK button.
	 */
	public static void showAlert(Context context, int code) {
		showMessage(context, messageFor(context, code));
	}

	public static void showAlertType(Context context, int code) {
		showAlert(context, code);
	}

	public static void showDialog(Context context, int code) {
		showAlert(context, code);
	}

	public static void showMessage(Context context, int code) {
		showAlert(context, code);
	}

	public static void showNetworkError(Context context, int code) {
		showAlert(context, code);
	}

	public static void showErrorType(Context context, int code) {
		showAlert(context, code);
	}

	// Questions: buttons[0] is the positive button and buttons[1] the negative; both report to
	// listener.

	public static void showDialog(Context context, int code, DialogInterface.OnClickListener listener, String[] buttons) {
		showQuestion(context, messageFor(context, code), listener, buttons);
	}

	public static void showConfirmDialog(Context context, int code, DialogInterface.OnClickListener listener, String[] buttons) {
		showDialog(context, code, listener, buttons);
	}

	public static void show(Context context, int code, DialogInterface.OnClickListener listener, String[] buttons) {
		showDialog(context, code, listener, buttons);
	}

	/**
	 * A question about the item called name, e.g. "Deleting Hall Gateway will also delete all
	 * sensors paired with it. Continue?" for code 42.
	 */
	public static void showNamedDialog(Context context, int code, String name, DialogInterface.OnClickListener listener, String[] buttons) {
		String message;
		if (code == 42) {
			message = context.getString(R.string.delete_gateway_message) + " " + name + " " + context.getString(R.string.paired_sensor_delete);
		} else {
			message = name + ": " + messageFor(context, code);
		}
		showQuestion(context, message, listener, buttons);
	}

	// Alerts with text

	/**
	 * The error text the cloud sent in msg.obj, or the message for its code msg.arg2 when it sent
	 * none.
	 */
	public static void showResponseError(Context context, Message msg) {
		if (msg.obj instanceof String && ((String) msg.obj).length() > 0) {
			showMessage(context, (String) msg.obj);
		} else {
			showMessage(context, AppUtils.getErrorMessage(msg.arg2));
		}
	}

	public static void showErrorMessage(Context context, Message msg) {
		showResponseError(context, msg);
	}

	public static void showAlertMessage(Context context, Message msg) {
		showResponseError(context, msg);
	}

	/**
	 * An alert with message and an OK button.
	 */
	public static void showMessage(Context context, String message) {
		if (!(context instanceof Activity)) {
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			return;
		}
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(R.string.alert_common_okay, null)
				.show();
	}

	public static void showError(Context context, String message) {
		showMessage(context, message);
	}

	public static void showErrorText(Context context, String message) {
		showMessage(context, message);
	}

	private static void showQuestion(Context context, String message, DialogInterface.OnClickListener listener, String[] buttons) {
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(buttons[0], listener)
				.setNegativeButton(buttons[1], listener)
				.show();
	}

	private static String messageFor(Context context, int code) {
		if (code == 40) {
			return context.getString(R.string.delete_device_confirmation);
		}
		return AppUtils.getErrorMessage(code);
	}
}
