package com.alrerel.android.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root layout of the chat screen that reports the soft keyboard's height on every layout.
 */
public class SizeNotifierRelativeLayout extends RelativeLayout {

    public interface LayoutSizeChanged {
        void onSizeChanged(int keyboardHeight);
    }

    private final Rect mRect = new Rect();
    private LayoutSizeChanged mDelegate;

    public SizeNotifierRelativeLayout(Context context) {
        super(context);
    }

    public SizeNotifierRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SizeNotifierRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setLayoutSizeChangedDelagator(LayoutSizeChanged delegate) {
        mDelegate = delegate;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mDelegate != null) {
            // What the visible window frame leaves uncovered at the bottom of the root view is the
            // keyboard.
            getWindowVisibleDisplayFrame(mRect);
            mDelegate.onSizeChanged(Math.max(0, getRootView().getHeight() - mRect.bottom));
        }
    }
}
