package com.beardedhen.common.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a network to send requests on.
 */
public class NetworkChecker {

    /**
     * True while a network is connected or connecting; this does not prove a host is reachable.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when there is no default network, e.g. in airplane mode, and that counts as
        // not connected.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Same as isConnected.
     */
    public static boolean isOnline(Context context) {
        return isConnected(context);
    }
}
