/*
 * Backs ITokenStore with the app-wide SharedPreferences returned by AlrerelApp.getPrefs, which it
 * looks up again on every get and set. Each value is stored as a string under its key.
 */
package com.alrerel.android;

import android.content.Context;
import android.content.SharedPreferences;

public class ReleaseTokenStore implements ITokenStore {
    private Context mContext;
    public ReleaseTokenStore(Context context) {
        mContext = context;
    }

    @Override
    public String get(String key) {
        SharedPreferences prefs = AlrerelApp.getPrefs();
        // A key that was never written yields null.
        String value = prefs.getString(key, null);
        return value;
    }

    @Override
    public void set(String key, String value) {
        SharedPreferences prefs = AlrerelApp.getPrefs();
        // commit writes to storage before returning, so a get after set sees the value; a null
        // value removes the key instead.
        prefs.edit().putString(key, value).commit();
    }
}
