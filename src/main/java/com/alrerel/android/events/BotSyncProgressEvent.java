package com.alrerel.android.events;

/**
 * Progress of the bot sync during the first sync: current out of total.
 */
public class BotSyncProgressEvent {
    private final int mCurrent;
    private final int mTotal;

    public BotSyncProgressEvent(int current, int total) {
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
