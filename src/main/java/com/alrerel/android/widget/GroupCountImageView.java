/*
 * Draws a white filled circle, an optional border ring and the count centred in it; the setters
 * store values and invalidate, and the text colour follows the border colour. super.onDraw is not
 * called, so an image set on the view is not drawn.
 */
package com.alrerel.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Round badge in a group avatar showing the number of members.
 */
public class GroupCountImageView extends ImageView {

    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mBadgeCount;

    public GroupCountImageView(Context context) {
        this(context, null);
    }

    public GroupCountImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFillPaint.setColor(Color.WHITE);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
    }

    public void setBadgeCount(int count) {
        mBadgeCount = count;
        invalidate();
    }

    public void setBorderColor(int color) {
        mBorderPaint.setColor(color);
        mTextPaint.setColor(color);
        invalidate();
    }

    public void setBorderWidth(int width) {
        mBorderPaint.setStrokeWidth(width);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // Shrinking the radius by the stroke width keeps the ring inside the view: a 40px view
        // with a 2px border gives radius 18.
        float radius = Math.min(cx, cy) - mBorderPaint.getStrokeWidth();
        canvas.drawCircle(cx, cy, radius, mFillPaint);
        // A stroke width of 0 would still draw a hairline, so the border is skipped until a width
        // is set.
        if (mBorderPaint.getStrokeWidth() > 0) {
            canvas.drawCircle(cx, cy, radius, mBorderPaint);
        }
        String text = String.valueOf(mBadgeCount);
        // Three or more characters get smaller text: radius 18 gives 16.2px for 7 or 42 but 12.6px
        // for 120.
        mTextPaint.setTextSize(radius * (text.length() > 2 ? 0.7f : 0.9f));
        canvas.drawText(text, cx, cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
    }
}
