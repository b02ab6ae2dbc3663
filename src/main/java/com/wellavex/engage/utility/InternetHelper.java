/*
 * Reports whether the device has a usable network by asking the system connectivity service for
 * its active network.
 */
package com.wellavex.engage.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class InternetHelper {

    /**
     * True when the active network is connected or connecting.
     */
    public static boolean hasSomeConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network the NetworkInfo is null, which counts as no connection.
        return network != null && network.isConnectedOrConnecting();
    }
}
