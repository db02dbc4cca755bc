/*
 * Wraps one ChatMessage given at construction and returns it through getMessage; there is no
 * setter.
 */
package com.alrerel.android.events;

import com.alrerel.android.persist.db.conversations.ChatMessage;

public class ReceiveComposingEvent {
    ChatMessage mMessage;

    public ReceiveComposingEvent(ChatMessage message) {
        mMessage = message;
    }

    public ChatMessage getMessage() {
        return mMessage;
    }
}
