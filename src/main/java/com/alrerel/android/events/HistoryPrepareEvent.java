/*
 * Reports a conversation count and a broadcast count, both set in the constructor with no setters;
 * the constructor takes conversations first.
 */
package com.alrerel.android.events;

public class HistoryPrepareEvent {
    private int conversationsCount;
    private int broadcastsCount;

    public HistoryPrepareEvent(int conversationsCount, int broadcastsCount) {
        this.conversationsCount = conversationsCount;
        this.broadcastsCount = broadcastsCount;
    }

    public int getBroadcastsCount() {
        return broadcastsCount;
    }

    public int getConversationsCount() {
        return conversationsCount;
    }
}
