/*
 * Carries the conversation that was created; the getter returns the same reference the constructor
 * received.
 */
package com.alrerel.android.events.conversation;

import com.alrerel.android.persist.db.conversations.Conversation;

public class ConversationCreateSuccessEvent {
    private Conversation conversation;

    public ConversationCreateSuccessEvent(Conversation conversation) {
        this.conversation = conversation;
    }

    public Conversation getConversation() {
        return conversation;
    }
}
