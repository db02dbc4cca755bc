package com.alrerel.android.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Full-screen media overlay laid over a screen's content. While it is up, back closes it first.
 */
public class MediaViewer {

    private static MediaViewer sInstance;
    private View mOverlay;

    public static synchronized MediaViewer instance() {
        if (sInstance == null) {
            sInstance = new MediaViewer();
        }
        return sInstance;
    }

    public boolean isVisible() {
        return mOverlay != null && mOverlay.getParent() != null;
    }

    /**
     * @return true when the back press closed the overlay
     */
    public boolean onBackPressed(Activity activity) {
        if (!isVisible()) {
            return false;
        }
        ((ViewGroup) mOverlay.getParent()).removeView(mOverlay);
        mOverlay = null;
        return true;
    }
}
