/*
 * Opens the app's SQLite database through ORMLite and keeps its schema at DB_VERSION. On a fresh
 * install, onCreate builds the tables from the entity classes, adds indexes and a trigger, and
 * then runs chosen asset SQL scripts so a new database matches an upgraded one. On upgrade, asset
 * scripts for every version after the stored one run first, followed by code steps, each guarded
 * by the version that introduced it. Most upgrade failures are printed or logged and the upgrade
 * continues, whereas a table creation failure in onCreate is rethrown.
 */
package com.alrerel.android.persist.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.persist.db.bots.Bot;
import com.alrerel.android.persist.db.broadcasts.BroadcastCard;
import com.alrerel.android.persist.db.broadcasts.BroadcastCardAttachment;
import com.alrerel.android.persist.db.broadcasts.BroadcastReplyToUser;
import com.alrerel.android.persist.db.broadcasts.BroadcastSender;
import com.alrerel.android.persist.db.common.FailedTransaction;
import com.alrerel.android.persist.db.common.HistorySync;
import com.alrerel.android.persist.db.common.SyncStats;
import com.alrerel.android.persist.db.common.TempAck;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.contacts.ContactEmail;
import com.alrerel.android.persist.db.contacts.ContactPhone;
import com.alrerel.android.persist.db.conversations.Attachment;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.persist.db.conversations.Member;
import com.alrerel.android.persist.db.conversations.MessageAck;
import com.alrerel.android.request.model.DeliveryAckRequest;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.TabCountPrefHelper;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.TimeZone;

import timber.log.Timber;

public class DBUtil extends OrmLiteSqliteOpenHelper {

    private static final String TAG = DBUtil.class.getSimpleName();
    private static final String DB_NAME = "com.alrerel.android.db";
    /**
     * The helper calls onCreate when no database exists and onUpgrade when the stored version is
     * lower than this number, so any new migration step needs this value raised.
     */
    private static final int DB_VERSION = 131;
    private static final String CREATE_INDEX_CONVERSATIONS_UUID_ISSECRET = "CREATE INDEX IF NOT EXISTS `conversations_uuid_issecret_idx` ON `conversations` (`uuid`, `isSecret`);";
    private static final String MESSAGE_UUID_INDEX = "CREATE INDEX IF NOT EXISTS `message_uuid_index` ON messages(`uuid`);";

    /**
     * Every time a row's seen value changes, this sets expiresAt to that moment plus expiresIn, in
     * milliseconds. For example, with expiresIn 60 and the current epoch time 1000 seconds, the
     * value is (60 + 1000) * 1000 = 1,060,000.
     */
    private static final String UPDATE_MESSAGE_EXPIRES_AT_TRIGGER = "CREATE TRIGGER update_message_expires_at " +
        "AFTER UPDATE ON messages " +
        "FOR EACH ROW " +
        "WHEN OLD.seen <> NEW.seen " +
        "BEGIN " +
        "UPDATE messages " +
        "SET expiresAt = ((NEW.expiresIn +  (select strftime('%s', 'now'))) * 1000) " +
        "WHERE id = NEW.id; " +
        "END;";

    public DBUtil(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Entity tables must exist before the scripts below run, because those scripts alter or fill
     * tables that createTable has just made.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, AlrerelContact.class);
            TableUtils.createTable(connectionSource, ContactEmail.class);
            TableUtils.createTable(connectionSource, ContactPhone.class);

            TableUtils.createTable(connectionSource, Conversation.class);
            TableUtils.createTable(connectionSource, Member.class);
            TableUtils.createTable(connectionSource, ChatMessage.class);
            TableUtils.createTable(connectionSource, Attachment.class);
            TableUtils.createTable(connectionSource, MessageAck.class);
            TableUtils.createTable(connectionSource, FailedTransaction.class);
            TableUtils.createTable(connectionSource, BroadcastSender.class);
            TableUtils.createTable(connectionSource, BroadcastCard.class);
            TableUtils.createTable(connectionSource, BroadcastCardAttachment.class);
            TableUtils.createTable(connectionSource, BroadcastReplyToUser.class);
            TableUtils.createTable(connectionSource, SyncStats.class);

            database.execSQL(CREATE_INDEX_CONVERSATIONS_UUID_ISSECRET);
            database.execSQL(UPDATE_MESSAGE_EXPIRES_AT_TRIGGER);
            database.execSQL(MESSAGE_UUID_INDEX);

            // execSingleMigration handles its own errors, so a failing script here is printed and
            // creation moves on to the next one.
            MigrationHelper mh = new MigrationHelper(AlrerelApp.getContext());

            mh.execSingleMigration(database, "db/v_78/02_populate_default_stats_values.sql");
            // The index statement uses IF NOT EXISTS, so running it again leaves the schema as it
            // is.
            database.execSQL(CREATE_INDEX_CONVERSATIONS_UUID_ISSECRET);
            mh.execSingleMigration(database, "db/v_81/01_create_table_no_admin_groups.sql");
            mh.execSingleMigration(database, "db/v_84/01_add_column_notification_uri.sql");
            mh.execSingleMigration(database, "db/v_86/01_add_column_notification_uri.sql");
            mh.execSingleMigration(database, "db/v_87/01_add_column_expires_at.sql");
            mh.execSingleMigration(database, "db/v_88/01_add_column_inserted_at.sql");
            mh.execSingleMigration(database, "db/v_90/18_create_table_unread_notification.sql");
            mh.execSingleMigration(database, "db/v_90/19_update_table_unread_notification.sql");

            // These tables are created after the first group of scripts; the v_101 bot scripts
            // that follow need the Bot tables to exist first.
            TableUtils.createTable(connectionSource, TempAck.class);
            TableUtils.createTable(connectionSource, HistorySync.class);
            TableUtils.createTable(connectionSource, DeliveryAckRequest.DeliveryAckModel.class);
            TableUtils.createTable(connectionSource, Bot.class);
            TableUtils.createTable(connectionSource, Bot.BotAction.class);

            mh.execSingleMigration(database, "db/v_101/01_add_column_bot.sql");
            mh.execSingleMigration(database, "db/v_101/02_add_column_bot.sql");
            mh.execSingleMigration(database, "db/v_101/03_add_column_bot.sql");

            mh.execSingleMigration(database, "db/v_104/01_add_column_alrerel_contacts.sql");
            mh.execSingleMigration(database, "db/v_104/02_add_column_bots.sql");
            mh.execSingleMigration(database, "db/v_104/03_add_column_bots.sql");
            mh.execSingleMigration(database, "db/v_105/01_add_column_bots.sql");
            mh.execSingleMigration(database, "db/v_105/02_add_column_bots.sql");
            mh.execSingleMigration(database, "db/v_106/01_add_column_messages.sql");

            mh.execSingleMigration(database, "db/v_117/01_add_column_bots.sql");
            mh.execSingleMigration(database, "db/v_117/02_add_column_bots.sql");

            mh.execSingleMigration(database, "db/v_119/01_add_column_bots.sql");
            mh.execSingleMigration(database, "db/v_119/02_add_column_bots.sql");

            mh.execSingleMigration(database, "db/v_125/01_add_column_messages.sql");
            mh.execSingleMigration(database, "db/v_127/01_add_column_conversations.sql");
        } catch (SQLException sqle) {
            // A failed table creation is rethrown as unchecked, so opening the database fails
            // instead of leaving a partly built schema behind.
            Timber.e("Error in creating tables ", sqle);
            throw new RuntimeException(sqle);
        }
    }

    /**
     * Runs asset scripts first, then the code steps; for example, upgrading from 128 to 131 runs
     * db/v_129 through db/v_131 and then the steps guarded by 129 and 130.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Timber.d(">> Upgrade Database: %s to %s", oldVersion, newVersion);
        new MigrationHelper(AlrerelApp.getContext()).executePendingMigrations(database, oldVersion, newVersion);
        // Each step below runs when the stored version is older than the version that added it.
        if (oldVersion < 90) {
            try {
                // Copies the unread counters from the first row of tab_counts into preferences,
                // column 1 as the total and column 2 as the secret count, and sets the broadcast
                // count to 0. A missing table or empty result throws, and the error is only
                // logged.
                Cursor c = database.rawQuery("select * from tab_counts;", null);
                c.moveToFirst();
                int totalUnreadCount = c.getInt(1);
                int secretChatUnreadCount = c.getInt(2);
                TabCountPrefHelper.setTotalUnreadCount(totalUnreadCount);
                TabCountPrefHelper.setBroadcastUnreadCount(0);
                TabCountPrefHelper.setSecretUnreadCount(secretChatUnreadCount);
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.d(getClass().getName(), "Error while migrating: Version " + newVersion);
                LogUtils.crashlyticsLog(e);
            }
        }
        if (oldVersion < 95) {
            // Called with the database that is being upgraded, inside the same onUpgrade call.
            ContactsManager.fixDuplicates(database, false);
        }
        if (oldVersion < 96) {
            try {
                // If creation throws, for example because the table already exists, the error is
                // printed and the later steps still run.
                TableUtils.createTable(connectionSource, DeliveryAckRequest.DeliveryAckModel.class);
            } catch (SQLException sqlException) {
                sqlException.printStackTrace();
            }
        }

        if (oldVersion < 100) {
            // Runs only for databases older than version 100.
            runNotificationUriFix(database);
        }

        if (oldVersion < 103) {
            try {
                // Each bot table is created in its own try, so a failure on the first does not
                // skip the second.
                TableUtils.createTable(connectionSource, Bot.class);
            } catch (SQLException sqlException) {
                sqlException.printStackTrace();
            }
            try {
                TableUtils.createTable(connectionSource, Bot.BotAction.class);
            } catch (SQLException sqlException) {
                sqlException.printStackTrace();
            }
        }

        if (oldVersion < 112) {
            try {
                // The true flag ignores drop errors. Creation is in the finally block, so it is
                // tried even when the drop throws, and any rows already in the table are lost.
                TableUtils.dropTable(connectionSource, Bot.BotAction.class, true);
            } catch (SQLException sqlException) {
                sqlException.printStackTrace();
            } finally {
                try {
                    TableUtils.createTable(connectionSource, Bot.BotAction.class);
                } catch (SQLException sqlException) {
                    sqlException.printStackTrace();
                }
            }
        }

        if (oldVersion < 121) {
            try {
                // The FailedTransaction table is rebuilt the same way as the BotAction table
                // above, and its existing rows are discarded.
                TableUtils.dropTable(connectionSource, FailedTransaction.class, true);
            } catch (SQLException sqlException) {
                sqlException.printStackTrace();
            } finally {
                try {
                    TableUtils.createTable(connectionSource, FailedTransaction.class);
                } catch (SQLException sqlException) {
                    sqlException.printStackTrace();
                }
            }
        }

        if (oldVersion < 129) {
            try {
                //Shift the past month's timestamps by the user's timezone offset.
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                // The cutoff is one month before now. Only messages inserted after it, and acks
                // recorded after it, are shifted below.
                calendar.add(Calendar.MONTH, -1);
                // The user's time zone offset at the cutoff, in seconds; for example, UTC+5:30
                // gives 19800.
                long offset = AlrerelApp.getUserTimeZone().getOffset(calendar.getTimeInMillis()) / 1000;

                Dao<ChatMessage, ?> messageDao = DaoManager.createDao(connectionSource, ChatMessage.class);
                UpdateBuilder<ChatMessage, ?> messageUpdateBuilder = messageDao.updateBuilder();
                messageUpdateBuilder.where().gt("inserted_at", calendar.getTime());
                // strftime applies a '-19800 seconds' modifier to turn 10:00:00.000 into
                // 04:30:00.000. Its %f gives three fractional digits, and the appended '000'
                // brings that to six.
                messageUpdateBuilder.updateColumnExpression("created_at", "strftime('%Y-%m-%d %H:%M:%f', created_at, '" + -offset + " seconds') || '000'");
                messageUpdateBuilder.updateColumnExpression("sentAt", "strftime('%Y-%m-%d %H:%M:%f', sentAt, '" + -offset + " seconds') || '000'");
                messageDao.update(messageUpdateBuilder.prepare());

                Dao<Conversation, ?> conversationDao = DaoManager.createDao(connectionSource, Conversation.class);
                UpdateBuilder<Conversation, ?> conversationUpdateBuilder = conversationDao.updateBuilder();
                // Unlike messages and acks, every conversation with a lastMsgTime is shifted, with
                // no date cutoff.
                conversationUpdateBuilder.where().isNotNull("lastMsgTime");
                conversationUpdateBuilder.updateColumnExpression("lastMsgTime", "strftime('%Y-%m-%d %H:%M:%f', lastMsgTime, '" + -offset + " seconds') || '000'");
                conversationDao.update(conversationUpdateBuilder.prepare());

                Dao<MessageAck, ?> messageAckDao = DaoManager.createDao(connectionSource, MessageAck.class);
                UpdateBuilder<MessageAck, ?> ackUpdateBuilder = messageAckDao.updateBuilder();
                ackUpdateBuilder.where().isNotNull("ackAt").and().gt("ackAt", calendar.getTime());
                ackUpdateBuilder.updateColumnExpression("ackAt", "strftime('%Y-%m-%d %H:%M:%f', ackAt, '" + -offset + " seconds') || '000'");
                messageAckDao.update(ackUpdateBuilder.prepare());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 130) {
            try {
                // Recounts unreadCount from normal messages that are not yet seen, and
                // message_count from all normal messages in each conversation. All three
                // statements share one try, so a failure skips the ones after it.
                database.execSQL("update conversations set unreadCount = (select count(1) from messages mess where mess.conversation_id = conversations.id and mess.message_type='normal' and mess.seen = 0);");
                database.execSQL("update conversations set message_count = (select count(1) from messages mess where mess.conversation_id = conversations.id and mess.message_type='normal');");
                // When no contact matches lastMsgBy_id, the subquery yields NULL and lastMsgByName
                // is set to NULL.
                database.execSQL("update conversations set lastMsgByName = (select firstName from alrerel_contacts where id = conversations.lastMsgBy_id);");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each column is added in its own try, so a failure on one table, such as a column that is
     * already there, does not stop the other table.
     */
    private void runNotificationUriFix(SQLiteDatabase sqlDB) {
        try {
            String addQuery = "alter table alrerel_contacts add column notificationUri VARCHAR;";
            sqlDB.execSQL(addQuery);
        } catch (Exception ae) {
            LogUtils.crashlyticsLog(ae);
        }
        try {
            String addQuery = "alter table conversations add column notificationUri VARCHAR;";
            sqlDB.execSQL(addQuery);
        } catch (Exception ae) {
            LogUtils.crashlyticsLog(ae);
        }
        LogUtils.d(TAG, "Notification URI Fixed");
    }

    /**
     * An empty override replaces SQLiteOpenHelper's default, which throws on downgrade; the
     * database opens with its newer schema left as it is.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws SQLException {
        return super.getDao(clazz);
    }

}
