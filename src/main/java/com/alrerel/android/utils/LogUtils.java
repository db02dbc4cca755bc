/*
 * Wraps logging: d discards its arguments, while the crashlyticsLog overloads forward messages and
 * exceptions to Crashlytics.
 */
package com.alrerel.android.utils;

import com.crashlytics.android.Crashlytics;

public class LogUtils {
    public static void d(String tag, String message) {
    }

    public static void crashlyticsLog(String message) {
        Crashlytics.log(message);
    }

    public static void crashlyticsLog(String tag, String message) {
        Crashlytics.log(0, tag, message);
    }

    public static void crashlyticsLog(Throwable e) {
        Crashlytics.logException(e);
    }
}
