/*
 * Reads and updates sync and content statistics, shown as label/value Entry rows. getCurrentStats
 * runs one SQL query of counts over local tables; getSyncStats combines counters from the
 * SyncStats row with id 1 with sync start and end times from PrefHelper; getConversationSyncedStat
 * returns one of those counters. updateSyncStats adds to a SyncStats column in the database
 * through a SyncOperation that is created on first use and reuses one ORMLite UpdateBuilder. The
 * single instance comes from getInstance through a holder class.
 */
package com.alrerel.android.stats;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.common.SyncStats;
import com.alrerel.android.ui.loaders.StatDetailsProviderTask.Entry;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Utils;
import com.google.common.collect.Lists;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.List;

import timber.log.Timber;

public class StatsManager {
    private Context mContext;
    /**
     * Created on the first updateSyncStats call and kept for every later call.
     */
    private SyncOperation mSyncOperation;

    /**
     * The holder idiom builds the instance only when Holder is first loaded, which the JVM's class
     * initialisation does once.
     */
    public static StatsManager getInstance() {
        return StatsManager.Holder.INSTANCE;
    }

    private StatsManager() {
        mContext = AlrerelApp.getContext();
    }

    /**
     * The query holds only scalar subselects, so it returns exactly one row; each column becomes
     * an Entry whose label is the column alias, e.g. Conversations paired with its count as a
     * string.
     */
    public List<Entry> getCurrentStats() throws SQLException {
        List<Entry> items = Lists.newArrayList();
        Cursor c = null;
        long start = Utils.startTime();
        try {
            c = DBHelper.getReadableDatabase().rawQuery(Query.CURRENT_STATS, null);
            // moveToFirst is needed before reading, because a new cursor sits before the first
            // row.
            c.moveToFirst();
            for (String columnName : c.getColumnNames()) {
                Entry item = new Entry(columnName, c.getString(c.getColumnIndex(columnName)));
                items.add(item);
            }
        } finally {
            // The cursor is closed even when the query or a read throws, and the SQLException
            // still reaches the caller.
            if (c != null)
                c.close();
        }
        // The load time is logged at error level on every call.
        Timber.e("### Stats Load Time: %s ms", Utils.timeElapsed(start));

        return items;
    }

    /**
     * Builds three sections, for contacts, company contacts and conversations, each opened by an
     * Entry pairing the start time with the end time and separated by blank Entry rows. Returns an
     * empty list when there is no SyncStats row, and a partial list if the lookup throws.
     */
    public List<Entry> getSyncStats() {
        List<Entry> items = Lists.newArrayList();
        long start = Utils.startTime();
        try {
            // All counters live in one SyncStats row, looked up by id 1.
            SyncStats stats = DBHelper.getByFieldValue("id", 1, SyncStats.class);
            if (stats == null)
                return items;
            /**
             * Contacts Sync Stats
             */
            // Sync Time
            String syncTime = PrefHelper.getSyncTime("CONTACTS_SYNC_START_TIME");
            String completed = PrefHelper.getSyncTime("CONTACTS_SYNC_END_TIME");

            // This row uses the start time as its label and the end time as its value.
            items.add(new Entry(syncTime, completed));

            items.add(new Entry("Total Contacts to Sync", longToString(stats.getContactsToSync())));
            items.add(new Entry("Total Contacts Synced", longToString(stats.getContactsSynced())));

            // An empty Entry acts as a visual gap between sections.
            items.add(new Entry("", ""));
            /**
             * Company Contacts Sync Stats
             */
            // Sync Time
            syncTime = PrefHelper.getSyncTime("COMPANY_CONTACTS_SYNC_START_TIME");
            completed = PrefHelper.getSyncTime("COMPANY_CONTACTS_SYNC_END_TIME");

            items.add(new Entry(syncTime, completed));

            items.add(new Entry("Total Company Contacts to Sync", longToString(stats.getCompanyContactsToSync())));
            items.add(new Entry("Total Company Contacts Synced", longToString(stats.getCompanyContactsSynced())));

            items.add(new Entry("", ""));

            /**
             * Conversation Sync Stats
             */
            // Sync Time
            syncTime = PrefHelper.getSyncTime("CONVERSATION_SYNC_START_TIME");
            completed = PrefHelper.getSyncTime("CONVERSATION_SYNC_END_TIME");

            items.add(new Entry(syncTime, completed));

            items.add(new Entry("Total Conversations to Sync", longToString(stats.getConversationsToSync())));
            items.add(new Entry("Total Conversations Synced", longToString(stats.getConversationSynced())));
            items.add(new Entry("Total Broadcasts to Sync", longToString(stats.getBroadcastsToSync())));
            items.add(new Entry("Total Broadcasts Synced", longToString(stats.getBroadcastsSynced())));

        } catch (SQLException e) {
            // The exception is printed and swallowed, so whatever entries were added before the
            // failure are still returned.
            e.printStackTrace();
        }
        Timber.e("### Stats Load Time: %s ms", Utils.timeElapsed(start));
        return items;
    }

    /**
     * Returns -1 when the row is missing or the lookup fails, so callers can tell that case from a
     * real zero.
     */
    public int getConversationSyncedStat() {
        int result = -1;
        try {
            SyncStats stats = DBHelper.getByFieldValue("id", 1, SyncStats.class);
            if (stats != null)
                result = stats.getConversationSynced();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    private String longToString(long v) {
        return String.valueOf(v);
    }

    /**
     * Column aliases become the labels in getCurrentStats. Attachments with serverUuid 0 or -1
     * count as sent and all others as received, so the two attachment counts together cover every
     * row.
     */
    public interface Query {
        String CURRENT_STATS =
                "SELECT\n" +
                    "(SELECT COUNT(*) from conversations) as 'Conversations',\n" +
                    "(SELECT COUNT(*) from messages WHERE contact_id IS NULL) as 'Messages Sent',\n" +
                    "(SELECT COUNT(*) from messages WHERE contact_id IS NOT NULL) as 'Messages Received',\n" +
                    "(SELECT COUNT(*) from broadcast_senders) as 'Broadcasts',\n" +
                    "(SELECT COUNT(*) from alrerel_contacts WHERE companyId IS NOT NULL) as 'Company Contacts',\n" +
                    "(SELECT COUNT(*) from alrerel_contacts WHERE layerId IS NOT NULL AND companyId IS NULL) as 'Personal Alrerel Contacts',\n" +
                    "(SELECT COUNT(*) from alrerel_contacts WHERE invitedOn IS NOT NULL) as 'Invitations',\n" +
                    "(SELECT COUNT(*) from conversations WHERE type = '1-0-1') as '1-0-1 Conversations',\n" +
                    "(SELECT COUNT(*) from conversations WHERE type = 'group') as 'Group Conversations',\n" +
                    "(SELECT COUNT(*) from attachments WHERE serverUuid == 0 or serverUuid == -1) as 'Attachments Sent',\n" +
                    "(SELECT COUNT(*) from attachments WHERE serverUuid <> 0 AND serverUuid <> -1) as 'Attachments Received';";
    }

    private static class Holder {
        static final StatsManager INSTANCE = new StatsManager();
    }

    /**
     * Adds count to the named column, creating the SyncOperation on first use, and returns the
     * number of rows updated, or 0 when nothing ran.
     */
    public int updateSyncStats(String column, int count) {
        if (mSyncOperation == null)
            mSyncOperation = new SyncOperation();
        return mSyncOperation.increment(column, count);
    }
    /**
     * Same as the int overload but for long counts; both reach the same long-based expression.
     */
    public int updateSyncStats(String column, long count) {
        if (mSyncOperation == null)
            mSyncOperation = new SyncOperation();
        return mSyncOperation.increment(column, count);
    }

    /**
     * Owns the reusable UpdateBuilder; every increment resets it, so only one column expression is
     * in force per update.
     */
    public final class SyncOperation {

        private UpdateBuilder<SyncStats, ?> mUpdateBuilder;

        public SyncOperation() {
            try {
                // If the DAO lookup fails, mUpdateBuilder stays null and every later update
                // returns 0 without touching the database.
                mUpdateBuilder = DBHelper.getDao(SyncStats.class).updateBuilder();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        /**
         * Sets column = escapeExpression with no where clause, so the change applies to every row
         * of the SyncStats table. Returns 0 when the builder is missing, the expression is empty
         * or the update throws.
         */
        private int update(String column, String escapeExpression) {
            int count = 0;
            if (mUpdateBuilder != null && !TextUtils.isEmpty(escapeExpression)) {
                // The builder is shared between calls, so the last call's column expression is
                // cleared first; otherwise it would apply again.
                mUpdateBuilder.reset();
                try {
                    mUpdateBuilder.updateColumnExpression(column, escapeExpression);

                    if (column.equals("messages_synced"))
                        Timber.d("090 SQL Statement: %s", mUpdateBuilder.prepareStatementString() );

                    count = mUpdateBuilder.update();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            return count;
        }
        /**
         * Builds an in-database addition such as the escaped column name followed by " + 5" for
         * val 5, so the increment happens in SQL without first reading the old value; a negative
         * val subtracts.
         */
        private String plusExp(String col, long val) {
            return mUpdateBuilder.escapeColumnName(col) + " + " + val;
        }

        public int increment(String column, int count) {
            return update(column, plusExp(column, count));
        }
        public int increment(String column, long count) {
            return update(column, plusExp(column, count));
        }
    }
}
