package com.alrerel.android.events;

/**
 * Progress of the company sync during the first sync: current out of total.
 */
public class CompanySyncProgressEvent {
    private final int mCurrent;
    private final int mTotal;

    public CompanySyncProgressEvent(int current, int total) {
        mCurrent = current;
        mTotal = total;
    }

    public int getCurrent() {
        return mCurrent;
    }

    public int getTotal() {
        return mTotal;
    }
}
