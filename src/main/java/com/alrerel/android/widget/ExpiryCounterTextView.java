/*
 * A text view that counts down to an absolute expiry timestamp and refreshes once a second,
 * putting hours:minutes:seconds into the localized "expires in" phrase. Each setExpiryDate call
 * cancels any running timer and starts a new one. Detaching cancels the timer and sets a flag so
 * onAttachedToWindow restarts it from the stored timestamp, which recomputes the remaining time
 * from the clock. When the countdown ends, a zeroed time is shown and a broadcast asking to remove
 * secret messages is handed to the debounce executor with a 2000 ms argument.
 */
package com.alrerel.android.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.TextView;

import com.alrerel.android.R;
import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.utils.DebounceExecutor;
import com.squareup.phrase.Phrase;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class ExpiryCounterTextView extends TextView {
    private CountDownTimer mCountDownTimer;
    private Phrase mPhrase;
    private long mExpiresAt;
    private boolean mResumeOnAttach;
    DebounceExecutor mExecutor = new DebounceExecutor();
    public ExpiryCounterTextView(Context context) {
        super(context);
        init();
    }

    public ExpiryCounterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExpiryCounterTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    private void init() {
        mPhrase = Phrase.from(getContext(), R.string.expires_in);
    }
    public void setExpiryDate(long expiresAt) {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        mExpiresAt = expiresAt;
        // A new date replaces any pending resume from an earlier detach.
        mResumeOnAttach = false;
        long now = new Date().getTime();
        // If the timestamp is already past, totalTime is zero or negative, and CountDownTimer then
        // goes straight to onFinish when started.
        long totalTime = expiresAt - now;
        mCountDownTimer = new CountDownTimer(totalTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Example: 3,725,500 ms gives 1 hour, leaving 125,500; 2 minutes, leaving 5,500; 5
                // seconds. With %2d, this shows as " 1: 2: 5", padded with spaces rather than
                // zeros.
                long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
                millisUntilFinished -= TimeUnit.HOURS.toMillis(hours);

                long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
                millisUntilFinished -= TimeUnit.MINUTES.toMillis(minutes);

                long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
                ExpiryCounterTextView.this.setText(mPhrase.put("time", String.format("%2d:%2d:%2d", hours,minutes, seconds)).format());
            }

            @Override
            public void onFinish() {
                ExpiryCounterTextView.this.setText(mPhrase.put("time", String.format("%2d:%2d:%2d", 0,0,0)).format());
                mCountDownTimer.cancel();
                // Clearing the field means a later detach does not set the resume flag, so a
                // finished countdown is not restarted when the view is reattached.
                mCountDownTimer = null;
                handleTimerFinish();
            }
        };
        mCountDownTimer.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mResumeOnAttach) {
            setExpiryDate(mExpiresAt);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
            mResumeOnAttach = true;
        }
        // The timer is cancelled before the superclass detaches, so no tick updates text on a view
        // that is leaving the window.
        super.onDetachedFromWindow();
    }

    private void handleTimerFinish() {
        mExecutor.debounce(2000, new Runnable() {
            @Override
                public void run() {
                    fireMessageRemoveIntent();
            }
        });
    }

    private void fireMessageRemoveIntent() {
        Timber.e("007 Timer finished..., firing message remove handler");
        getContext().sendBroadcast(IntentFactory.removeSecretMessages());
    }
    /**
     * A running timer overwrites this text on its next tick.
     */
    public void setDefaultText(CharSequence text) {
        setText(text);
    }
}
