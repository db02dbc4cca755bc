/*
 * Keeps two running counters in the app's shared preferences. A key that was never written reads
 * as 0, so the first increase stores 1.
 */
package com.alrerel.android.pubnub;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.utils.Constants;

/**
 * Counts realtime connects and disconnects in preferences, for the stats screen.
 */
public class PubnubConfig {

    private static final String KEY_PHOENIX_DISCONNECT_COUNT = "pref_phoenix_disconnect_count";

    public static void increaseConnectCount() {
        increase(Constants.KEY_PHOENIX_CONNECT_COUNT);
    }

    public static void increaseDisconnectCount() {
        increase(KEY_PHOENIX_DISCONNECT_COUNT);
    }

    public static int getConnectCount() {
        return AlrerelApp.getPrefs().getInt(Constants.KEY_PHOENIX_CONNECT_COUNT, 0);
    }

    public static int getDisconnectCount() {
        return AlrerelApp.getPrefs().getInt(KEY_PHOENIX_DISCONNECT_COUNT, 0);
    }

    /**
     * Synchronized so that two threads can't both read the same old value and each write it plus
     * one, which would lose a count. apply updates the in-memory value at once and writes to disk
     * later.
     */
    private static synchronized void increase(String key) {
        AlrerelApp.getPrefs().edit().putInt(key, AlrerelApp.getPrefs().getInt(key, 0) + 1).apply();
    }
}
