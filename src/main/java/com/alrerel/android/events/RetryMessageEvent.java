/*
 * Wraps one ChatMessage given at construction and returns it through getChatMessage; there is no
 * setter.
 */
package com.alrerel.android.events;

import com.alrerel.android.persist.db.conversations.ChatMessage;

public class RetryMessageEvent {
    ChatMessage chatMessage;

    public RetryMessageEvent(ChatMessage chatMessage) {
        this.chatMessage = chatMessage;
    }

    public ChatMessage getChatMessage() {
        return chatMessage;
    }
}
