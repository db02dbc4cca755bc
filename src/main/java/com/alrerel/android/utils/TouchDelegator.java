package com.alrerel.android.utils;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

/**
 * Widens a small view's touch area inside its parent, by dp on each side.
 */
public class TouchDelegator {

    public static void delegate(View view, int dp) {
        delegate(view, dp, dp, dp, dp);
    }

    public static void delegate(final View view, final int top, final int bottom, final int left, final int right) {
        final View parent = (View) view.getParent();
        // The bounds are known only after layout.
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect area = new Rect();
                view.getHitRect(area);
                area.top -= Ui.dp(top);
                area.bottom += Ui.dp(bottom);
                area.left -= Ui.dp(left);
                area.right += Ui.dp(right);
                parent.setTouchDelegate(new TouchDelegate(area, view));
            }
        });
    }
}
