package com.alrerel.android.events;

/**
 * Progress of the broadcast sync during the first sync: current out of total.
 */
public class BroadcastSyncProgressEvent {
    private final int mCurrent;
    private final int mTotal;

    public BroadcastSyncProgressEvent(int current, int total) {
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
