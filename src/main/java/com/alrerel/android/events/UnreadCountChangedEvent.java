/*
 * Reports an unread count for one conversation id; the constructor takes the id first and the
 * count second, with no setters.
 */
package com.alrerel.android.events;

public class UnreadCountChangedEvent {
    private int unreadCount;
    private String convId;
    public UnreadCountChangedEvent(String convId, int unreadCount) {
        this.convId = convId;
        this.unreadCount = unreadCount;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public String getConvId() {
        return convId;
    }
}
