// Addition to the served emojicon 1.3.1 (which has grids only as support Fragments): a page of emojicons as a plain
// view, rootView, made from the library's emojicon_grid layout and EmojiAdapter. A tap goes to the listener and
// into the recents grid.
package com.rockerhieu.emojicon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.rockerhieu.emojicon.emoji.Emojicon;

public class EmojiconGridView {
    public View rootView;
    private final EmojiconRecentsGridView mRecents;
    private final OnEmojiconClickedListener mListener;

    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }

    public EmojiconGridView(Context context, Emojicon[] emojicons, EmojiconRecentsGridView recents, OnEmojiconClickedListener listener) {
        this(context, new EmojiAdapter(context, emojicons), recents, listener);
    }

    EmojiconGridView(Context context, ArrayAdapter<Emojicon> adapter, EmojiconRecentsGridView recents, OnEmojiconClickedListener listener) {
        mRecents = recents;
        mListener = listener;
        GridView grid = (GridView) LayoutInflater.from(context).inflate(R.layout.emojicon_grid, null);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Emojicon emojicon = (Emojicon) parent.getItemAtPosition(position);
                if (mListener != null) {
                    mListener.onEmojiconClicked(emojicon);
                }
                if (mRecents != null) {
                    mRecents.addRecentEmoji(view.getContext(), emojicon);
                }
            }
        });
        rootView = grid;
    }
}
