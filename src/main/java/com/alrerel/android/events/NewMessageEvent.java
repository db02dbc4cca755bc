/*
 * Wraps one ChatMessage given at construction; the field is package-private, so this package can
 * also reach it.
 */
package com.alrerel.android.events;

import com.alrerel.android.persist.db.conversations.ChatMessage;

public class NewMessageEvent {
    ChatMessage message;

    public NewMessageEvent(ChatMessage message) {
        this.message = message;
    }

    public ChatMessage getMessage() {
        return message;
    }
}
