/*
 * Wraps one Conversation given at construction; the getter is named getReceivedConversation rather
 * than getConversation.
 */
package com.alrerel.android.events;

import com.alrerel.android.persist.db.conversations.Conversation;

public class ReceiveConversationEvent {
    private Conversation conversation;

    public ReceiveConversationEvent(Conversation conversation) {
        this.conversation = conversation;
    }

    public Conversation getReceivedConversation() {
        return conversation;
    }
}
