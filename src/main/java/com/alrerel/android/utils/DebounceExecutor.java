package com.alrerel.android.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs only the last of a burst of runnables, on the main thread, once delay milliseconds have
 * passed without a newer one.
 */
public class DebounceExecutor {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mPending;

    public synchronized void debounce(long delay, Runnable runnable) {
        if (mPending != null) {
            mHandler.removeCallbacks(mPending);
        }
        mPending = runnable;
        mHandler.postDelayed(runnable, delay);
    }
}
