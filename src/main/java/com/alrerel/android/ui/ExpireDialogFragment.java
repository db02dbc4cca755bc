/*
 * Dialog for choosing an expiry time from a fixed table of durations in seconds, shown as a
 * SeekBar whose positions are indexes into that table. When the activity is created, the time
 * stored in PrefHelper picks the starting position. Every progress change reads the table entry,
 * shows it as minutes or hours, saves it back to PrefHelper and passes it to the listener set by
 * setExpiryListener. Views are bound in onCreateView and released in onDestroyView.
 */
package com.alrerel.android.ui;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.alrerel.android.R;
import com.alrerel.android.utils.PrefHelper;

import java.util.concurrent.TimeUnit;

/**
 * Fragment for dialog allowing to set the expiry timer
 * and notifying a listener of SeekBar changes.
 */
public class ExpireDialogFragment extends DialogFragment {

    // Seek Bar times in seconds
    private static final int SEEKBAR_VALUES[] = {60, 900, 1800, 2700, 3600, 7200, 10800, 14400,
            18000, 21600, 25200, 28800, 32400, 36000, 39600, 43200, 86400};
    @BindView(R.id.counter_text)
    TextView mCounterText;
    @BindView(R.id.seekbar)
    SeekBar mSeekBar;
    /**
     * Optional receiver of each new time; while it is null, changes are only saved and displayed.
     */
    private OnExpiryTimerChangeListener mListener;
    private Unbinder unbinder;

    /**
     * Fires on every progress change, whether it comes from the user or from setProgress.
     */
    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress is a table index, kept in range because onActivityCreated sets the max to
            // the last index; e.g. progress 4 gives 3600 seconds.
            int time = SEEKBAR_VALUES[progress];
            mCounterText.setText(formatExpiryTime(time));
            // Each change is saved at once, so there is no separate confirm step.
            rememberExpiryTime(time);
            if (mListener != null) {
                mListener.onExpiryTimerChange(time);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(getString(R.string.expiry_dialog_title));
        View v = inflater.inflate(R.layout.expiry_settings_dialog, container, false);
        // The Unbinder is kept for onDestroyView.
        unbinder = ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after the views are bound; the max is set to the last table index, 16, so every
        // position maps to an entry.
        int time = PrefHelper.getExpiryTime();
        mSeekBar.setMax(SEEKBAR_VALUES.length - 1);
        // The listener is attached before setProgress, so a starting position other than 0 fires
        // onProgressChanged, which saves that table entry and notifies mListener. The counter text
        // is then set from the time read from PrefHelper.
        mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
        mSeekBar.setProgress(getProgressForTime(time));
        mCounterText.setText(formatExpiryTime(time));
    }

    /**
     * Finds the table index of a stored time by exact match; a time not in the table falls back to
     * index 6, which holds 10800 seconds.
     */
    private int getProgressForTime(int time) {
        for (int i = 0; i < SEEKBAR_VALUES.length; i++) {
            if (time == SEEKBAR_VALUES[i]) {
                return i;
            }
        }

        return 6;
    }

    public void setExpiryListener(OnExpiryTimerChangeListener listener) {
        mListener = listener;
    }

    private String formatExpiryTime(int time) {
        // Seconds become milliseconds in int arithmetic; the largest table entry, 86400, gives
        // 86,400,000, well within int range.
        long timeInMillis = time * 1000;
        // Below the threshold the time is shown as whole minutes, otherwise as whole hours.
        // toMinutes and toHours truncate, e.g. 900,000 ms gives 15 minutes, and the count also
        // picks the plural form.
        if (timeInMillis < 0x36ee80) {
            int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(timeInMillis);
            return getResources().getQuantityString(R.plurals.duration_minutes, minutes, minutes);
        }

        int hours = (int) TimeUnit.MILLISECONDS.toHours(timeInMillis);
        return getResources().getQuantityString(R.plurals.duration_hours, hours, hours);
    }

    private void rememberExpiryTime(int time) {
        PrefHelper.setExpiryTime(time);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound views when the dialog's view goes away; this relies on onCreateView
        // having set unbinder.
        unbinder.unbind();
    }

    /**
     * Receives the chosen time in seconds, as taken from SEEKBAR_VALUES.
     */
    public interface OnExpiryTimerChangeListener {
        void onExpiryTimerChange(int value);
    }


}
