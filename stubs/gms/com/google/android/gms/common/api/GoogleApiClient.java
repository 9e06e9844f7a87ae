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
 * failure listener is ever told; connect() tells the connection callbacks on the main looper,
 * as the real client answers asynchronously.
 */
public class GoogleApiClient {
    /** Connection callbacks: told on connect, and when the connection is suspended. */
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    /** Told when a connection fails. */
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    /** Builds a client. */
    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();

        public Builder(Context context) {
            this.context = context;
        }

        /** Lets the activity manage the client, with a listener for failures. */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener failedListener) {
            return this;
        }

        /** Adds connection callbacks. */
        public Builder addConnectionCallbacks(ConnectionCallbacks connectionCallbacks) {
            callbacks.add(connectionCallbacks);
            return this;
        }

        /** Asks for an API. */
        public Builder addApi(Api api) {
            return this;
        }

        /** Builds the client. */
        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected;

    GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        this.context = context;
        this.callbacks = new ArrayList<ConnectionCallbacks>(callbacks);
    }

    /** Connects: the connection callbacks hear onConnected on the main looper. */
    public void connect() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (connected) return;
                connected = true;
                for (ConnectionCallbacks callback : callbacks) callback.onConnected(null);
            }
        });
    }

    /** Disconnects: a connect() not yet answered is then not answered. */
    public void disconnect() {
        mainHandler.removeCallbacksAndMessages(null);
        connected = false;
    }

    /** The context the client was built with. */
    public Context getContext() {
        return context;
    }
}
