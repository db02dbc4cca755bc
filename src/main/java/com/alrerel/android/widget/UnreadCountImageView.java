/*
 * Draws a round count badge over the image view's own content. setBadgeCount stores the count,
 * copies it into the content description and invalidates, so the next onDraw repaints. onDraw
 * first lets ImageView draw, then adds the badge only for counts above zero.
 */
package com.alrerel.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.alrerel.android.R;

/**
 * Red bubble with the unread count; nothing is drawn for a count of 0 or less.
 */
public class UnreadCountImageView extends ImageView {

    private final Paint mBadgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mBadgeCount;

    public UnreadCountImageView(Context context) {
        this(context, null);
    }

    public UnreadCountImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UnreadCountImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The paints are configured once here; only the text size changes on each draw, because it
        // follows the view's current size.
        mBadgePaint.setColor(getResources().getColor(R.color.badge_color));
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
    }

    public void setBadgeCount(int count) {
        mBadgeCount = count;
        setContentDescription(String.valueOf(count));
        invalidate();
    }

    public int getBadgeCount() {
        return mBadgeCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBadgeCount <= 0) {
            return;
        }
        // Counts above 99 are capped: 150 shows "99+". Three-character text gets 0.8 of the radius
        // as its size so it fits the circle; one or two digits use the full radius.
        String text = mBadgeCount > 99 ? "99+" : String.valueOf(mBadgeCount);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        canvas.drawCircle(cx, cy, radius, mBadgePaint);
        mTextPaint.setTextSize(radius * (text.length() > 2 ? 0.8f : 1f));
        // Subtracting half of (descent + ascent), which is negative for normal fonts, moves the
        // baseline down so the glyphs sit centred on cy.
        canvas.drawText(text, cx, cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
    }
}
