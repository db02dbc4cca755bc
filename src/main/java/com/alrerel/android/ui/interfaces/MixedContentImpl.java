/*
 * Describes an item by one of two type codes, an always-on-top flag and a long comparison value.
 */
package com.alrerel.android.ui.interfaces;

public interface MixedContentImpl {
    public static final int TYPE_BROADCAST_SENDER = 0;
    public static final int TYPE_CONVERSATION = 1;
    /**
     * Equals the number of type codes above, 0 and 1.
     */
    public static final int TYPE_COUNT = 2;

    public int getObjectType();

    public boolean alwaysOnTop();

    public long getCompareValue();
}
