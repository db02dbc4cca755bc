/*
 * Maps the sync_stats table, which holds counters and a message sync timetoken. It keeps a pair of
 * "to sync" and "synced" counts for each of contacts, company contacts, broadcasts, conversations
 * and messages, plus a count of messages whose conversation is missing. The class has only getters
 * and no setters, so values reach it only through ORMLite loading a row. Column names all come
 * from the nested Columns interface, so the field annotations and the schema share one set of
 * strings.
 */
package com.alrerel.android.persist.db.common;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * SyncStats holds stats related to contacts, conversations etc, along with the timetoken used to sync
 *
 */
@DatabaseTable(tableName = "sync_stats")
public class SyncStats {

    @DatabaseField(generatedId = true, columnName = Columns.ID)
    protected long mId;

    /**
     * A long rather than an int, unlike the counters; it is stored in the message_sync_timetoken
     * column.
     */
    @DatabaseField(columnName = Columns.MESSAGES_SYNC_TIMETOKEN)
    protected long mMessagesSyncTimetoken;

    @DatabaseField(columnName = Columns.CONTACTS_TO_SYNC)
    protected int mContactsToSync;

    @DatabaseField(columnName = Columns.CONTACTS_SYNCED)
    protected int mContactsSynced;

    @DatabaseField(columnName = Columns.BROADCASTS_TO_SYNC)
    protected int mBroadcastsToSync;

    @DatabaseField(columnName = Columns.BROADCASTS_SYNCED)
    protected int mBroadcastsSynced;

    @DatabaseField(columnName = Columns.COMPANY_CONTACTS_TO_SYNC)
    protected int mCompanyContactsToSync;

    @DatabaseField(columnName = Columns.COMPANY_CONTACTS_SYNCED)
    protected int mCompanyContactsSynced;

    /**
     * Its constant is named CONVERSIONS_TO_SYNC but its value is "conversations_to_sync"; the
     * column follows the value.
     */
    @DatabaseField(columnName = Columns.CONVERSIONS_TO_SYNC)
    protected int mConversationsToSync;

    /**
     * Read by getConversationSynced, which is singular while its column, conversations_synced, is
     * plural.
     */
    @DatabaseField(columnName = Columns.CONVERSATIONS_SYNCED)
    protected int mConversationSynced;

    @DatabaseField(columnName = Columns.MESSAGES_TO_SYNC)
    protected int mMessagesToSync;

    @DatabaseField(columnName = Columns.MESSAGES_SYNCED)
    protected int mMessagesSynced;

    /**
     * The column value is "missing_conversation_for_message", singular, even though the constant
     * name says conversations.
     */
    @DatabaseField(columnName = Columns.MISSING_CONVERSATIONS_FOR_MESSAGE)
    protected int mMissingConversationForMessage;

    /**
     * Each counter reads as 0 until a row that holds a value for it is loaded.
     */
    public int getContactsToSync() {
        return mContactsToSync;
    }

    public int getContactsSynced() {
        return mContactsSynced;
    }

    public int getCompanyContactsToSync() {
        return mCompanyContactsToSync;
    }

    public int getCompanyContactsSynced() {
        return mCompanyContactsSynced;
    }

    public int getConversationsToSync() {
        return mConversationsToSync;
    }

    public int getConversationSynced() {
        return mConversationSynced;
    }

    public long getMessagesSyncTimetoken() {
        return mMessagesSyncTimetoken;
    }

    public int getMessagesToSync() {
        return mMessagesToSync;
    }

    public int getMessagesSynced() {
        return mMessagesSynced;
    }

    public int getMissingConversationForMessage() {
        return mMissingConversationForMessage;
    }

    public int getBroadcastsToSync() {
        return mBroadcastsToSync;
    }

    public int getBroadcastsSynced() {
        return mBroadcastsSynced;
    }

    /**
     * These strings are the stored column names; editing a value renames the column for new tables
     * and breaks reads of existing ones.
     */
    public interface Columns {

        String ID = "id";

        String CONTACTS_TO_SYNC = "contacts_to_sync";

        String CONTACTS_SYNCED = "contacts_synced";

        String BROADCASTS_TO_SYNC = "broadcasts_to_sync";

        String BROADCASTS_SYNCED = "broadcasts_synced";

        String COMPANY_CONTACTS_TO_SYNC = "company_contacts_to_sync";

        String COMPANY_CONTACTS_SYNCED = "company_contacts_synced";

        String CONVERSATIONS_SYNCED = "conversations_synced";

        String CONVERSIONS_TO_SYNC = "conversations_to_sync";

        String MESSAGES_TO_SYNC = "messages_to_sync";

        String MESSAGES_SYNCED = "messages_synced";

        String MISSING_CONVERSATIONS_FOR_MESSAGE = "missing_conversation_for_message";

        String MESSAGES_SYNC_TIMETOKEN = "message_sync_timetoken";
    }
}
