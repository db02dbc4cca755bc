/*
 * Draws a CharSequence centred in its bounds with a TextPaint; each setter changes the text,
 * colour or size and calls invalidateSelf so the host redraws, and the intrinsic width and height
 * are measured from the current text and font.
 */
package com.alrerel.android.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.TypedValue;

/**
 * A drawable that draws one line of text, sized to the text.
 */
public class TextDrawable extends Drawable {

    private final Context mContext;
    private final TextPaint mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private CharSequence mText = "";

    public TextDrawable(Context context) {
        mContext = context;
        mPaint.setTextAlign(Paint.Align.CENTER);
        // 15sp is the default size; like any later setTextSize call, it is turned into pixels with
        // the screen's display metrics.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    }

    public void setText(CharSequence text) {
        // Null is stored as an empty string, so draw and measure never get null.
        mText = text == null ? "" : text;
        invalidateSelf();
    }

    public void setTextColor(int color) {
        mPaint.setColor(color);
        invalidateSelf();
    }

    public void setTextSize(int unit, float size) {
        mPaint.setTextSize(TypedValue.applyDimension(unit, size, mContext.getResources().getDisplayMetrics()));
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Paint.FontMetrics metrics = mPaint.getFontMetrics();
        // Ascent is negative, so subtracting half of ascent plus descent centres the glyph box: an
        // ascent of -30 and a descent of 8 put the baseline 11px below the centre.
        float baseline = getBounds().exactCenterY() - (metrics.ascent + metrics.descent) / 2;
        canvas.drawText(mText, 0, mText.length(), getBounds().exactCenterX(), baseline, mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) Math.ceil(mPaint.measureText(mText, 0, mText.length()));
    }

    @Override
    public int getIntrinsicHeight() {
        return mPaint.getFontMetricsInt(null);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
