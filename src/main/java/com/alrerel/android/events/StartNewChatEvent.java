/*
 * Bundles recipient contacts with a MessageData payload, both stored as given and returned by
 * their getters; the recipient list is the caller's own list, not a copy.
 */
package com.alrerel.android.events;

import com.alrerel.android.model.MessageData;
import com.alrerel.android.persist.db.contacts.AlrerelContact;

import java.util.List;

public class StartNewChatEvent {
    List<AlrerelContact> mRecipients;

    MessageData mData;

    public StartNewChatEvent(List<AlrerelContact> recipients, MessageData data) {
        mRecipients = recipients;
        mData = data;
    }

    public List<AlrerelContact> getRecipients() {
        return mRecipients;
    }

    public MessageData getData() {
        return mData;
    }
}
