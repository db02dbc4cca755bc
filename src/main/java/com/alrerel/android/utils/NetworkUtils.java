/*
 * Two connectivity checks for a given Context, each passed straight to Connectivity, whose code
 * gives the answer.
 */
package com.alrerel.android.utils;

import android.content.Context;

public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        return Connectivity.isConnected(context);
    }

    public static boolean isWIFIAvailable(Context context) {
        return Connectivity.isConnectedWifi(context);
    }
}
