// Stand-in for Crashlytics Answers (not served): sends nothing; each event is logged through Timber.
package com.crashlytics.android.answers;

import timber.log.Timber;

public class Answers {
    private static final Answers sInstance = new Answers();

    public static Answers getInstance() {
        return sInstance;
    }

    public void logCustom(CustomEvent event) {
        Timber.d("Answers: %s", event);
    }
}
