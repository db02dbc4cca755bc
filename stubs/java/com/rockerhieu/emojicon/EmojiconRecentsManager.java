// Replacement for emojicon 1.3.1's EmojiconRecentsManager, whose saveRecents() is private: the recently used
// emojicons, newest first, kept in SharedPreferences by saveRecents(). It takes the served class's name, so the
// build must leave the served EmojiconRecentsManager.class out of the unpacked AAR classes.
package com.rockerhieu.emojicon;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.rockerhieu.emojicon.emoji.Emojicon;

import java.util.ArrayList;

public class EmojiconRecentsManager extends ArrayList<Emojicon> {
    private static final int MAX_SIZE = 40;
    private static EmojiconRecentsManager sInstance;
    private final SharedPreferences mPrefs;

    private EmojiconRecentsManager(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences("emojicon_recents", Context.MODE_PRIVATE);
        for (String emoji : TextUtils.split(mPrefs.getString("recents", ""), "\n")) {
            if (!emoji.isEmpty()) {
                add(Emojicon.fromChars(emoji));
            }
        }
    }

    public static synchronized EmojiconRecentsManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EmojiconRecentsManager(context);
        }
        return sInstance;
    }

    public void push(Emojicon emojicon) {
        remove(emojicon);
        add(0, emojicon);
        while (size() > MAX_SIZE) {
            remove(size() - 1);
        }
    }

    public void saveRecents() {
        StringBuilder recents = new StringBuilder();
        for (Emojicon emojicon : this) {
            recents.append(emojicon.getEmoji()).append('\n');
        }
        mPrefs.edit().putString("recents", recents.toString()).apply();
    }
}
