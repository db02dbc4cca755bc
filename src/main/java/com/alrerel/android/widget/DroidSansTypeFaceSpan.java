/*
 * Sets the span's typeface, plus subpixel text positioning, on the paint both when text is
 * measured and when it is drawn, so layout widths match the drawn glyphs.
 */
package com.alrerel.android.widget;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws the spanned text in the given typeface.
 */
public class DroidSansTypeFaceSpan extends MetricAffectingSpan {

    private final Typeface mTypeface;

    public DroidSansTypeFaceSpan(Typeface typeface) {
        mTypeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    private void apply(Paint paint) {
        paint.setTypeface(mTypeface);
        // ORing keeps the paint's other flags.
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
