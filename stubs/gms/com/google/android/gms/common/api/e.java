// Stand-in for Google Play services (the Play services app is missing here); it lets the project's code run on this machine.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The Play services API client. Connecting always works here (every API is at hand), so no
 * failure listener is ever told; b() (connect) tells the connection callbacks on the main looper,
 * as the real client answers asynchronously.
 */
public class e {
    /** Connection callbacks: a(Bundle) on connect, a(int) when the connection is suspended. */
    public interface b {
        void a(Bundle connectionHint);

        void a(int cause);
    }

    /** Told when a connection fails. */
    public interface c {
        void a(ConnectionResult result);
    }

    /** Builds a client. */
    public static class a {
        private final Context context;
        private final List<b> callbacks = new ArrayList<b>();

        public a(Context context) {
            this.context = context;
        }

        /** Lets the activity manage the client, with a listener for failures. */
        public a a(FragmentActivity activity, c failedListener) {
            return this;
        }

        /** Adds connection callbacks. */
        public a a(b connectionCallbacks) {
            callbacks.add(connectionCallbacks);
            return this;
        }

        /** Asks for an API. */
        public a a(Api api) {
            return this;
        }

        /** Builds the client. */
        public e b() {
            return new e(context, callbacks);
        }
    }

    private final Context context;
    private final List<b> callbacks;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected;

    e(Context context, List<b> callbacks) {
        this.context = context;
        this.callbacks = new ArrayList<b>(callbacks);
    }

    /** Connects: the connection callbacks hear a(Bundle) on the main looper. */
    public void b() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (connected) return;
                connected = true;
                for (b callback : callbacks) callback.a((Bundle) null);
            }
        });
    }

    /** The context the client was built with. */
    public Context getContext() {
        return context;
    }
}
