/*
 * Maps one membership row for ORMLite, linking one contact to one conversation and carrying a
 * per-member deleted flag and muted flag. Other code reads and writes the row through its getters
 * and setters.
 */
package com.alrerel.android.persist.db.conversations;

import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.google.common.base.MoreObjects;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One contact taking part in a conversation. Deleted members stay as rows so old messages and acks
 * keep their sender.
 */
@DatabaseTable(tableName = "members")
public class Member {

    /**
     * ORMLite sets this key when it creates the row, so a Member built with either constructor
     * holds 0 until it is created.
     */
    @DatabaseField(generatedId = true)
    protected long id;

    /**
     * foreignAutoRefresh makes ORMLite load the whole contact row whenever a member is read, so
     * getContact returns a filled contact and not one holding only its id.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, index = true)
    protected AlrerelContact contact;

    /**
     * This link is not auto-refreshed, so a member read back holds a Conversation with only its id
     * set until it is refreshed.
     */
    @DatabaseField(foreign = true, index = true)
    protected Conversation conversation;

    @DatabaseField(defaultValue = "false")
    protected boolean deleted;

    @DatabaseField(defaultValue = "false")
    protected boolean muted;

    public Member() {
    }

    /**
     * Leaves id at 0 and both flags false.
     */
    public Member(Conversation conversation, AlrerelContact contact) {
        this.conversation = conversation;
        this.contact = contact;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public AlrerelContact getContact() {
        return contact;
    }

    public void setContact(AlrerelContact contact) {
        this.contact = contact;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    @Override
    public String toString() {
        // Prints the contact through its own toString and leaves out the conversation.
        return MoreObjects.toStringHelper(this).add("id", id).add("contact", contact)
                .add("deleted", deleted).add("muted", muted).toString();
    }
}
