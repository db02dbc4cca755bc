/*
 * A WebView that, after its normal over-scroll handling, notifies every registered
 * OverScrollListener whenever the platform reports a vertically clamped over-scroll. Listeners can
 * only be added, never removed, and are called in the order they were added.
 */
package com.alrerel.android.custom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.alrerel.android.ui.listener.OverScrollListener;

import java.util.ArrayList;
import java.util.List;

/**
 * WebView that tells its listeners when the page is pulled past its top or bottom edge.
 */
public class CustomWebView extends WebView {

    private final List<OverScrollListener> mOverScrollListeners = new ArrayList<>();

    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addOverScrollListener(OverScrollListener listener) {
        mOverScrollListeners.add(listener);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // clampedY is true when the requested vertical position went past the scroll range, as
        // when the page is pulled down while already at the top; horizontal clamping alone
        // notifies no one.
        if (clampedY) {
            for (OverScrollListener listener : mOverScrollListeners) {
                listener.overScrolled();
            }
        }
    }
}
