// Stand-in for Crashlytics (Fabric's repository, not served): sends nothing; each call is logged through Timber.
package com.crashlytics.android;

import timber.log.Timber;

public class Crashlytics {
    public static void log(String msg) {
        Timber.d("Crashlytics: %s", msg);
    }

    public static void log(int priority, String tag, String msg) {
        Timber.tag(tag).d("Crashlytics(%d): %s", priority, msg);
    }

    public static void logException(Throwable throwable) {
        Timber.e(throwable, "Crashlytics: exception");
    }

    public static void setUserIdentifier(String identifier) {
        Timber.d("Crashlytics user: %s", identifier);
    }

    public static void setString(String key, String value) {
        Timber.d("Crashlytics %s = %s", key, value);
    }
}
