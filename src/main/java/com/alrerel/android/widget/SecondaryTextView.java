/*
 * Emoji-capable text view whose first two constructors use the theme attribute
 * SecondaryTextViewStyle as the default style, while the three-argument one uses the style the
 * caller passes.
 */
package com.alrerel.android.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.alrerel.android.R;
import com.rockerhieu.emojicon.EmojiconTextView;

public class SecondaryTextView extends EmojiconTextView {
	public SecondaryTextView(Context context) {
		super(context, null, R.attr.SecondaryTextViewStyle);
	}

	public SecondaryTextView(Context context, AttributeSet attrs) {
		super(context, attrs, R.attr.SecondaryTextViewStyle);
	}

	public SecondaryTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
