/*
 * An Android Handler base that holds its target only through a WeakReference; getReference returns
 * null once the target is collected.
 */
package com.ixrovik.virtuoso.common;

import android.os.Handler;

import java.lang.ref.WeakReference;

public abstract class WeakHandler<T> extends Handler {

    private WeakReference<T> reference;

    public WeakHandler(T reference) {
        this.reference = new WeakReference<T>(reference);
    }

    public T getReference() {
        return reference.get();
    }
}
