/*
 * An image button that draws, centered over its normal image, a copy of a circular indicator
 * bitmap with an expiry-time label stamped in its middle. The time starts from a stored preference
 * and can be replaced through setExpireTime, which invalidates the view so that onDraw rebuilds
 * the labeled bitmap. Each draw makes a fresh copy of the indicator, so text drawn on one frame
 * never builds up on the shared source bitmap.
 */
package com.alrerel.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.alrerel.android.R;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Utils;

import javax.annotation.Nonnull;

public class ExpireImageButton extends ImageButton {
    private int mExpireTime;
    private Paint mTextPaint;
    private Paint mBitmapPaint;
    private Bitmap mCircleOverlay;

    public ExpireImageButton(Context context) {
        super(context);
        init(context);
    }

    public ExpireImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ExpireImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    private void init(Context context) {
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(getResources().getColor(R.color.alrerel_theme_color));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setShadowLayer(1,0,1, Color.BLACK);
        mTextPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));

        mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // The cast requires the indicator resource to be a BitmapDrawable; any other drawable type
        // throws ClassCastException here during construction.
        mCircleOverlay = ((BitmapDrawable) getDrawable(R.drawable.ui_time_indicator_secret)).getBitmap();

        mExpireTime = PrefHelper.getExpiryTime();
    }

    private Drawable getDrawable(int resId) {
        return getResources().getDrawable(resId);
    }

    /**
     * Replaces the time shown and requests a redraw; the value is passed unchanged to the text
     * formatter on the next draw.
     */
    public void setExpireTime(int time) {
        mExpireTime = time;
        invalidate();
    }

    @Override
    protected void onDraw(@Nonnull Canvas canvas) {
        super.onDraw(canvas);
        final Bitmap bitmap = getBitmapFrameWithText();
        // Integer centering: a 100-pixel-wide canvas and a 60-pixel bitmap give x = 20; a bitmap
        // larger than the view gives a negative offset and is clipped evenly on both sides.
        final int x = (canvas.getWidth() - bitmap.getWidth()) / 2;
        final int y = (canvas.getHeight() - bitmap.getHeight()) / 2;
        canvas.drawBitmap(bitmap, x, y, mBitmapPaint);
    }

    private Bitmap getBitmapFrameWithText() {
        final String text = Utils.getExpiresInText(getContext(),mExpireTime).toString();
        final Bitmap.Config config = mCircleOverlay.getConfig();
        // A mutable copy is needed because a Canvas can only draw into a mutable bitmap, and
        // because drawing on the source would stack labels from every redraw.
        final Bitmap result = mCircleOverlay.copy(config, true);
        final Canvas canvas = new Canvas(result);
        // The size is in pixels and is set on every call because the paint is kept across draws.
        mTextPaint.setTextSize(18);
        final RectF boundingRect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());

        PointF center = getTextCenterToDraw(text, boundingRect, mTextPaint);

        canvas.drawText(text, center.x,center.y, mTextPaint);

        return result;
    }

    /**
     * Provides the point on which the center of the dynamic text should be drawn.
     *
     * @brief To be used with {@link Canvas#drawText(String, float, float, Paint)}.
     *
     * @param text the dynamic text to be drawn.
     * @param boundingRect the area in which we are about to draw the text.
     * @param textState the already setup state of paint.
     * @return the point on which to draw the text.
     */
    public static PointF getTextCenterToDraw(String text, RectF boundingRect, Paint textState) {
        final Rect textBounds = new Rect();
        textState.getTextBounds(text, 0, text.length(), textBounds);

        final float centerX = boundingRect.centerX();
        // drawText treats y as the text baseline, so the baseline is pushed below the rectangle's
        // center by 0.4 of the text height to make the glyphs look vertically centered. For a
        // 60-pixel-tall rectangle and text 20 pixels tall, y = 30 + 8 = 38.
        final float centerY = boundingRect.centerY() + (float) textBounds.height() * 0.4f;

        return new PointF(centerX, centerY);
    }
}
