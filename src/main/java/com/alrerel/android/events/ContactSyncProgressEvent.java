package com.alrerel.android.events;

/**
 * Progress of the contact sync during the first sync: current out of total.
 */
public class ContactSyncProgressEvent {
    private final int mCurrent;
    private final int mTotal;

    public ContactSyncProgressEvent(int current, int total) {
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
