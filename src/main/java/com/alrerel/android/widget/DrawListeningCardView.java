/*
 * A CardView that calls an optional listener each time its own onDraw finishes.
 */
package com.alrerel.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;

/**
 * Notifies a listener whenever draw happens.
 */
public class DrawListeningCardView extends CardView {
    private OnDrawListener listener;

    public DrawListeningCardView(Context context) {
        super(context);
    }

    public DrawListeningCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawListeningCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Passing null stops the notifications.
     */
    public void setListener(OnDrawListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The listener runs after super.onDraw, so the card's own drawing is already done.
        if(listener != null) {
            listener.onDrawFinish();
        }
    }

    public interface OnDrawListener {
        public void onDrawFinish();
    }
}
