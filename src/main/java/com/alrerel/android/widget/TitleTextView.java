/*
 * Emoji-capable title view whose three constructors each end in init(), so every instance, whether
 * built in code or inflated from XML, gets the bold style applied on top of the typeface the
 * superclass set up.
 */
package com.alrerel.android.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.rockerhieu.emojicon.EmojiconTextView;

/**
 * Emoji-capable text view for row titles (names), drawn bold.
 */
public class TitleTextView extends EmojiconTextView {

    public TitleTextView(Context context) {
        super(context);
        init();
    }

    public TitleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TitleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setTypeface(getTypeface(), Typeface.BOLD);
    }
}
