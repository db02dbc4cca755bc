/*
 * Reads and writes three unread counters kept in the app's preferences under fixed keys; each
 * getter returns 0 until its setter has run, and the setters write with apply(), so the new value
 * reads back at once while the disk write happens later.
 */
package com.alrerel.android.utils;

import com.alrerel.android.AlrerelApp;

/**
 * Unread counts behind the tab badges: all chats, secret chats and broadcasts.
 */
public class TabCountPrefHelper {

    /**
     * Renaming a key loses the count stored under the old one.
     */
    private static final String TOTAL_UNREAD_COUNT = "tab_total_unread_count";
    private static final String SECRET_UNREAD_COUNT = "tab_secret_unread_count";
    private static final String BROADCAST_UNREAD_COUNT = "tab_broadcast_unread_count";

    public static int getTotalUnreadCount() {
        return AlrerelApp.getPrefs().getInt(TOTAL_UNREAD_COUNT, 0);
    }

    public static void setTotalUnreadCount(int count) {
        AlrerelApp.getPrefs().edit().putInt(TOTAL_UNREAD_COUNT, count).apply();
    }

    public static int getSecretUnreadCount() {
        return AlrerelApp.getPrefs().getInt(SECRET_UNREAD_COUNT, 0);
    }

    public static void setSecretUnreadCount(int count) {
        AlrerelApp.getPrefs().edit().putInt(SECRET_UNREAD_COUNT, count).apply();
    }

    public static int getBroadcastUnreadCount() {
        return AlrerelApp.getPrefs().getInt(BROADCAST_UNREAD_COUNT, 0);
    }

    public static void setBroadcastUnreadCount(int count) {
        AlrerelApp.getPrefs().edit().putInt(BROADCAST_UNREAD_COUNT, count).apply();
    }
}
