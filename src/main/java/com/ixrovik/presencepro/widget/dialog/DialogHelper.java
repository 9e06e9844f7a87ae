package com.ixrovik.presencepro.widget.dialog;

import android.content.Context;

/**
 * Dialog helper of the friend sharing screen, which only creates it.
 */
public class DialogHelper {

	public DialogHelper(Context context) {
	}
}
