/*
 * Reports a failed conversation creation. It carries the conversation that was attempted, a
 * numeric error code and a message, each stored as given.
 */
package com.alrerel.android.events.conversation;

import com.alrerel.android.persist.db.conversations.Conversation;

public class ConversationCreateFailureEvent {
    private Conversation conversation;
    /**
     * Numeric code whose meaning is set by whoever builds the event.
     */
    int error;
    String errorMessage;

    public ConversationCreateFailureEvent(Conversation conversation, int error, String errorMessage) {
        this.conversation = conversation;
        this.error = error;
        this.errorMessage = errorMessage;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public int getError() { return error; }

    public String getErrorMessage() {
        return errorMessage;
    }
}
