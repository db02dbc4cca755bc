/*
 * Draws a full track circle in one colour and, over it, an arc in another whose sweep is the
 * progress times 3.6 degrees; setProgress clamps the value and requests a redraw.
 */
package com.alrerel.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.alrerel.android.R;
import com.alrerel.android.utils.Ui;

/**
 * Ring that fills clockwise from the top with a 0-100 progress.
 */
public class DonutProgressView extends View {

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mProgress;

    public DonutProgressView(Context context) {
        this(context, null);
    }

    public DonutProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DonutProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float stroke = Ui.dp2px(3, context);
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(stroke);
        mTrackPaint.setColor(getResources().getColor(R.color.light_gray_2));
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(stroke);
        mProgressPaint.setColor(getResources().getColor(R.color.alrerel_theme_color));
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        // Clamped to 0-100: 150 becomes 100 and -5 becomes 0.
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on its path, so insetting the oval by half the stroke width keeps
        // the ring inside the padding instead of clipped.
        float inset = mProgressPaint.getStrokeWidth() / 2;
        // mOval is reused on each draw rather than allocated.
        mOval.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawArc(mOval, 0, 360, false, mTrackPaint);
        // Angle -90 is twelve o'clock and sweeps run clockwise; a progress of 25 sweeps 90
        // degrees, a quarter ring.
        canvas.drawArc(mOval, -90, mProgress * 3.6f, false, mProgressPaint);
    }
}
