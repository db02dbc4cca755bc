/*
 * Pairs a NodeConversation with a ChatMessage in public mutable fields, so any holder can read or
 * replace either without getters.
 */
package com.alrerel.android.events;

import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.pubnub.json.NodeConversation;

public class NotifyIncomingMessageEvent {
    public NodeConversation conversation;
    public ChatMessage newMessage;

    public NotifyIncomingMessageEvent(NodeConversation conversation, ChatMessage newMessage) {
        this.conversation = conversation;
        this.newMessage = newMessage;
    }
}
