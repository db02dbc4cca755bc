/*
 * Couples a ChatMessage with a status String in public final fields, so readers access them
 * directly without getters.
 */
package com.alrerel.android.events;

import com.alrerel.android.persist.db.conversations.ChatMessage;

public class ChatMessageStageChanged {
    public final ChatMessage message;
    public final String status;

    public ChatMessageStageChanged(ChatMessage message, String status) {
        this.message = message;
        this.status = status;
    }
}
