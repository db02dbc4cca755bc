/*
 * Inflates a fixed layout of eight emoji slots and binds a page of emoji data to them; a click on
 * a slot sends that emoji's id to the EmojiListener.
 */
package com.alrerel.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alrerel.android.R;
import com.alrerel.android.model.Emoji;

import java.util.List;

/**
 * Show a emoji grid.
 */
public class EmojiGrid extends LinearLayout {
    ImageView[] emojis;
    private List<Emoji.Data> emojiData;
    private EmojiView.EmojiListener listener;

    public EmojiGrid(Context context) {
        super(context);
        init();
    }

    public EmojiGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EmojiGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The inflated layout must contain views with ids emoji1 through emoji8; they are looked up by
     * name at runtime.
     */
    private void init() {
        View view = inflate(getContext(), R.layout.emoji_grid, null);
        emojis = new ImageView[8];
        for(int i = 0; i < 8; i++) {
            int resID = getContext().getResources().getIdentifier("emoji"+(i+1), "id", getContext().getPackageName());
            emojis[i] = (ImageView)view.findViewById(resID);
        }
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(view, params);
    }

    /**
     * pageItems may hold at most 8 entries, one per slot; a larger list indexes past the array.
     * Slots beyond the list size keep their previous image and click handler. Each click handler
     * captures its own entry.
     */
    public void setEmojis(final List<Emoji.Data> pageItems) {
        emojiData = pageItems;
        for(int i = 0; i < pageItems.size(); i++) {
            final Emoji.Data data = pageItems.get(i);
            emojis[i].setImageResource(data.getSmallResId());
            emojis[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    emojiSelected(data);
                }
            });
        }
    }

    /**
     * Clicks are ignored while no listener is set, and only the emoji id is passed on.
     */
    private void emojiSelected(Emoji.Data data) {
        if(listener != null) {
            listener.onEmojiSelected(data.getId());
        }
    }

    public void setEmojiListener(EmojiView.EmojiListener listener) {
        this.listener = listener;
    }
}
