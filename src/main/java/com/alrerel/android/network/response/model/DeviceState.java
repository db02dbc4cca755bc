/*
 * Device sync state: a conversation count and the timetoken of the last message. Fields are
 * package-private with no setters, so the same-package parcel wrapper fills them directly.
 */
package com.alrerel.android.network.response.model;

import com.google.common.base.MoreObjects;

import org.parceler.Parcel;

@Parcel
public class DeviceState {
    int conversationCount;
    long lastMessageTimetoken;

    public int getConversationCount() {
        return conversationCount;
    }

    public long getLastMessageTimetoken() {
        return lastMessageTimetoken;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("conversationCount", conversationCount)
                .add("lastMessageTimetoken", lastMessageTimetoken)
                .toString();
    }
}
