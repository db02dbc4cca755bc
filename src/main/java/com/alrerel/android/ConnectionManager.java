/*
 * Reports whether the device is online by asking Connectivity, using the application context kept
 * from construction.
 */
package com.alrerel.android;

import android.content.Context;

import com.alrerel.android.utils.Connectivity;

public class ConnectionManager {

    private final Context mContext;

    public ConnectionManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public boolean isOnline() {
        return Connectivity.isConnected(mContext);
    }
}
