/*
 * Reports restore progress for one type; its type codes 1 and 2 match those declared in
 * HistoryRestoreEvent.
 */
package com.alrerel.android.events;

public class HistoryRestoreProgressEvent {
    public static final int TYPE_MESSAGES = 1;
    public static final int TYPE_BROADCAST_CARDS = 2;

    private int current;
    private int total;
    private int type;

    /**
     * The page argument becomes current and pageSize becomes total, so getCurrent and getTotal
     * return those two values as passed.
     */
    public HistoryRestoreProgressEvent(int page, int pageSize, int type) {
        this.current = page;
        this.total = pageSize;
        this.type = type;
    }

    public int getCurrent() {
        return current;
    }

    public int getTotal() {
        return total;
    }

    public int getType() {
        return type;
    }
}
