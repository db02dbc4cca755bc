// Addition to the served emojicon 1.3.1: the grid of recently used emojicons, kept by EmojiconRecentsManager. The
// emojicons argument is not shown: the grid always shows the recents.
package com.rockerhieu.emojicon;

import android.content.Context;

import com.rockerhieu.emojicon.emoji.Emojicon;

public class EmojiconRecentsGridView extends EmojiconGridView implements EmojiconRecents {
    private final EmojiAdapter mAdapter;

    public EmojiconRecentsGridView(Context context, Emojicon[] emojicons, OnEmojiconClickedListener listener) {
        this(context, new EmojiAdapter(context, EmojiconRecentsManager.getInstance(context)), listener);
    }

    private EmojiconRecentsGridView(Context context, EmojiAdapter adapter, OnEmojiconClickedListener listener) {
        super(context, adapter, null, listener);
        mAdapter = adapter;
    }

    @Override
    public void addRecentEmoji(Context context, Emojicon emojicon) {
        EmojiconRecentsManager.getInstance(context).push(emojicon);
        mAdapter.notifyDataSetChanged();
    }
}
