/*
 * Pairs a notification option's label with its on/off state and the preference key it is saved
 * under. toggle flips the state and writes it to the app preferences, while setEnabled changes
 * only the value held in memory.
 */
package com.alrerel.android.model;

import android.text.TextUtils;

import com.alrerel.android.AlrerelApp;

public class NotificationSettings {

    private String mLabel;
    private String mPrefKey;
    private boolean mEnabled;

    public NotificationSettings(String label, String prefKey, boolean enabled) {
        mLabel = label;
        mPrefKey = prefKey;
        mEnabled = enabled;
    }

    public String getLabel() {
        return mLabel;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /**
     * With a null or empty key nothing changes, not even the state in memory; apply() writes the
     * preference asynchronously.
     */
    public void toggle() {
        if (!TextUtils.isEmpty(mPrefKey)) {
            if (mEnabled) {
                mEnabled = false;
            } else {
                mEnabled = true;
            }
            AlrerelApp.getPrefs().edit().putBoolean(mPrefKey, mEnabled).apply();
        }
    }
}
