/*
 * One row of a search list, holding a header title, contact, conversation, broadcast sender or
 * chat message, with the TYPE_ constants telling which. Each setter stores its value and also sets
 * type, so the last setter called decides getType. Values stored earlier are not cleared.
 */
package com.alrerel.android.model;

import com.alrerel.android.persist.db.broadcasts.BroadcastSender;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.persist.db.conversations.Conversation;

public class SearchResult {
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_CONTACT = 1;
    public static final int TYPE_CONVERSATION = 2;
    public static final int TYPE_BROADCAST = 3;
    public static final int TYPE_MESSAGE = 4;

    private AlrerelContact contact;
    private Conversation conversation;
    private BroadcastSender broadcast;
    private ChatMessage message;
    private String headerTitle;
    /**
     * Defaults to 0, which equals TYPE_HEADER, so an object with no setter called reports itself
     * as a header with a null title.
     */
    private int type;

    public String getHeaderTitle() {
        return headerTitle;
    }

    public void setHeaderTitle(String headerTitle) {
        this.headerTitle = headerTitle;
        this.type = TYPE_HEADER;
    }

    public int getType() {
        return type;
    }

    public AlrerelContact getContact() {
        return contact;
    }

    public void setContact(AlrerelContact contact) {
        this.contact = contact;
        this.type = TYPE_CONTACT;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
        this.type = TYPE_CONVERSATION;
    }

    public ChatMessage getMessage() {
        return message;
    }

    public void setMessage(ChatMessage message) {
        this.message = message;
        this.type = TYPE_MESSAGE;
    }

    public void setBroadcast(BroadcastSender broad) {
        this.broadcast = broad;
        this.type = SearchResult.TYPE_BROADCAST;
    }

    public BroadcastSender getBroadcast() {
        return broadcast;
    }
}
