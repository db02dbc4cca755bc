package com.alrerel.android.events;

/**
 * Progress of the conversation sync during the first sync: current out of total.
 */
public class ConversationSyncProgressEvent {
    private final int mCurrent;
    private final int mTotal;

    public ConversationSyncProgressEvent(int current, int total) {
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
