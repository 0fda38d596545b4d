/*
 * Static connectivity checks backed by one stored application context. Both queries go through
 * activeNetwork, which gives null before init, without the service or without an active network,
 * and null reads as offline.
 */
package com.norvovex.kumpulanlaguultraman;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's current network connection, read from ConnectivityManager. The callers ask
 * without a context, so the app context is handed over once by AndromoActivity.onCreate;
 * before that no network is reported.
 */
public final class NetworkStatus {
    /**
     * volatile, so a context stored by init on one thread is seen by queries on any thread.
     */
    private static volatile Context appContext;

    private NetworkStatus() {
    }

    static void init(Context context) {
        // Keeps the application context, not the one passed in, so this static field holds on to
        // no Activity.
        appContext = context.getApplicationContext();
    }

    /** True when the active network is connected over Wi-Fi. */
    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** True when any network is connected. */
    public static boolean isOnline() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    private static NetworkInfo activeNetwork() {
        if (appContext == null) {
            return null;
        }
        ConnectivityManager manager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
