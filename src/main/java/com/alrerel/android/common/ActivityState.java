/*
 * Persists one Intent as a URI string in the app's private preferences file, and later restores or
 * removes it. saveCurrentState writes it, getSavedState parses it back and clearSavedState deletes
 * it; all three use INTENT_KEY and the file from getSharedPreferences.
 */
package com.alrerel.android.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.alrerel.android.utils.LogUtils;

import java.net.URISyntaxException;

public class ActivityState {

    public static final String INTENT_KEY = "the_saved_intent";

    public static SharedPreferences getSharedPreferences(Context ctx) {

        return ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }


    public static void saveCurrentState(Intent intent, Context ctx) {
        // The Intent is copied and its flags are zeroed before toUri, so the caller's Intent keeps
        // its flags and the stored URI has none. A null intent stores a null string, which removes
        // the key.
        Intent tmpIntent = null;
        if (intent != null)
            tmpIntent = new Intent(intent);

        if (tmpIntent != null)
            tmpIntent.setFlags(0);

        String intentUri = null;
        if (tmpIntent != null)
            intentUri = tmpIntent.toUri(0);
        SharedPreferences sp = getSharedPreferences(ctx);
        sp.edit().putString(INTENT_KEY, intentUri).commit();
    }

    public static Intent getSavedState(Context ctx) {
        Intent intent = null;
        SharedPreferences sp = getSharedPreferences(ctx);
        try {
            // A missing key or an unparsable value falls through to a catch and leaves intent
            // null, so callers must handle a null result.
            intent = Intent.parseUri(sp.getString(INTENT_KEY, null), 0);
        } catch (URISyntaxException use) {
            use.printStackTrace();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        } catch (Exception e) {
            LogUtils.crashlyticsLog("Activity State: ", "Exception while getting saved instance. MUST FIX.");
            LogUtils.crashlyticsLog(e);
        }
        return intent;
    }

    public static boolean clearSavedState(Context ctx) {

        SharedPreferences sp = getSharedPreferences(ctx);
        // commit writes synchronously, and its boolean tells whether the write succeeded.
        return sp.edit().remove(INTENT_KEY).commit();
    }

}
