/*
 * Draws a count or text badge over an image button. A bubble bitmap loaded once at init is copied,
 * tinted and lettered on every draw, then painted from the horizontal centre, 4dp from the top.
 * setBadge and setBadgeCount store their value and invalidate, which triggers onDraw. A non-null
 * text badge takes precedence over the count.
 */
package com.alrerel.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.alrerel.android.R;
import com.alrerel.android.utils.Ui;

import javax.annotation.Nonnull;

public class BadgeImageButton extends ImageButton {

    private int mBadgeCount = 0;
    private Bitmap mCircleOverlay;
    private String mBadge;
    private Paint mTextPaint;
    private Paint mBitmapPaint;

    public BadgeImageButton(Context context) {
        super(context);

        init(context);
    }

    public BadgeImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public BadgeImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    /**
     * Sets up a white, bold, centre-aligned text paint and loads the bubble bitmap once. The
     * drawable must be a BitmapDrawable, or the cast fails.
     */
    private void init(Context context) {
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));

        mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        mCircleOverlay = ((BitmapDrawable)getDrawable(R.drawable.message_bubble_tab)).getBitmap();
    }

    private Drawable getDrawable(int id) {
        return getResources().getDrawable(id);
    }

    public void setBadgeCount(int mBadgeCount) {
        this.mBadgeCount = mBadgeCount;
        invalidate();
    }

    public void setBadge(String mBadge) {
        this.mBadge = mBadge;
        invalidate();
    }

    @Override
    protected void onDraw(@Nonnull Canvas canvas) {
        super.onDraw(canvas);

        // A badge is drawn when the count is non-zero, negative counts included, or when a text
        // badge is set. A count of 0 with null text draws nothing.
        if (mBadgeCount != 0 || mBadge != null) {
            int x = canvas.getWidth()/2;
            int y = (int) Ui.dp2px(4, getContext());
            canvas.drawBitmap(getOverlayBitmap(), x, y, mBitmapPaint);
        }
    }

    /**
     * Makes a fresh mutable copy on each call, so the cached bubble bitmap is never painted over.
     */
    private Bitmap getOverlayBitmap() {
        String valueToDraw = mBadge != null ? mBadge : String.valueOf(mBadgeCount);

        Bitmap.Config bitmapConfig = mCircleOverlay.getConfig();
        Bitmap bitmap = mCircleOverlay.copy(bitmapConfig, true);

        Canvas newCanvas = new Canvas(bitmap);
        int badgeColor = getResources().getColor(R.color.badge_color);

        // SRC_IN fills the bubble's shape with the badge colour.
        newCanvas.drawColor(badgeColor, PorterDuff.Mode.SRC_IN);

        // One-character values use size 27 and longer values use 23, so "7" is drawn larger than
        // "12".
        mTextPaint.setTextSize(valueToDraw.length() == 1 ? 27 : 23);

        RectF newRect = new RectF(0, 0, newCanvas.getWidth(), newCanvas.getHeight());
        PointF p = getTextCenterToDraw(valueToDraw, newRect, mTextPaint);

        newCanvas.drawText(valueToDraw, p.x, p.y, mTextPaint);

        return bitmap;
    }

    /**
     * Returns the baseline point that centres the text in the container when the paint is
     * centre-aligned. y adds 0.4 of the text bounds' height to the centre: a container 40 high
     * with bounds 20 high gives y = 20 + 8 = 28.
     */
    public static PointF getTextCenterToDraw(String textToCenter, RectF container,
                                             Paint paint) {
        Rect bounds = new Rect();

        paint.getTextBounds(textToCenter, 0, textToCenter.length(), bounds);

        float x = container.centerX();
        float y = container.centerY() + bounds.height() * 0.4f;

        return new PointF(x, y);
    }
}
