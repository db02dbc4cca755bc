/*
 * Keeps at most one progress dialog in a static field: showProgress first closes any open one,
 * then builds a title-less, non-cancelable dialog around a BubbleProgressView showing the given
 * string resource, and hideProgress dismisses it and forgets it.
 */
package com.alrerel.android.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

/**
 * Shows one blocking progress bubble at a time.
 */
public class ProgressManager {

    private static Dialog sDialog;

    public static void showProgress(Context context, int messageResId) {
        // Closing the previous dialog first keeps one bubble on screen and drops the only
        // reference to it.
        hideProgress();
        sDialog = new Dialog(context);
        sDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside taps cannot close it; only hideProgress does.
        sDialog.setCancelable(false);
        sDialog.setContentView(new BubbleProgressView(context, new Bubble(-1, -1, context.getString(messageResId))));
        // A transparent window background lets only the bubble view show, not the default dialog
        // frame.
        sDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        sDialog.show();
    }

    public static void hideProgress() {
        if (sDialog != null) {
            if (sDialog.isShowing()) {
                sDialog.dismiss();
            }
            // The field is cleared even when the dialog is not showing, so a dialog already
            // dismissed elsewhere is not kept.
            sDialog = null;
        }
    }

    /**
     * What the bubble shows; -1 leaves the background as it is and hides the image.
     */
    public static class Bubble {
        private final int mBackgroundColorResId;
        private final int mImageResourceId;
        private final String mTextMessage;

        public Bubble(int backgroundColorResId, int imageResourceId, String textMessage) {
            mBackgroundColorResId = backgroundColorResId;
            mImageResourceId = imageResourceId;
            mTextMessage = textMessage;
        }

        public int getBackgroundColorResId() {
            return mBackgroundColorResId;
        }

        public int getImageResourceId() {
            return mImageResourceId;
        }

        public String getTextMessage() {
            return mTextMessage;
        }
    }
}
