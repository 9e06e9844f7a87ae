/*
 * Handler base that holds its referent only weakly, so getReference returns null once the referent
 * has been collected.
 */
package com.ixrovik.presencepro.util;

import android.os.Handler;

import java.lang.ref.WeakReference;

public abstract class WeakHandler<T> extends Handler {

	private WeakReference<T> reference;
	
	public WeakHandler(T referent) {
		reference = new WeakReference<T>(referent);
	}
	
	public T getReference() {
		return reference.get();
	}
}
