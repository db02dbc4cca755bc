/*
 * Draws the 26 letters of ALPHABET_STR in a column, each centred horizontally and placed in its
 * own slice of getHeight()/26 pixels.
 */
package com.alrerel.android.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The A-Z index bar beside the contacts list: one letter per equal slice of its height.
 */
public class SideSelector extends View {

    public static final String ALPHABET_STR = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SideSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.GRAY);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(Ui.dp(11));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float slice = getHeight() / (float) ALPHABET_STR.length();
        for (int i = 0; i < ALPHABET_STR.length(); i++) {
            // The baseline sits at the bottom of the slice minus half the spare space: with a 20px
            // slice and 14px text, the baseline is 20 - 3 = 17 for A and 37 for B.
            canvas.drawText(ALPHABET_STR, i, i + 1, getWidth() / 2f, slice * (i + 1) - (slice - mPaint.getTextSize()) / 2, mPaint);
        }
    }
}
