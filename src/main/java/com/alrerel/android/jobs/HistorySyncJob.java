/*
 * Restores full message history in two resumable passes, driven by a status number in
 * MessageHistorySyncPreferences and by rows in the history_sync table. onRun rebuilds the rows
 * through prepare when the status is 1, then the conversation pass walks type-1 rows and the
 * broadcast pass walks type-2 rows, syncing each undone row and saving it as done so a later run
 * skips finished work. Status 3, set by onPause and checked before each row, stops a pass early.
 * Results reach callers only as EventBus posts, and no failure leaves onRun.
 */
package com.alrerel.android.jobs;

import com.alrerel.android.conversations.BroadcastCardsSyncTask;
import com.alrerel.android.conversations.FullMessageHistorySyncTask;
import com.alrerel.android.events.HistoryPrepareEvent;
import com.alrerel.android.events.HistoryRestoreEvent;
import com.alrerel.android.events.HistoryRestoreProgressEvent;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.broadcasts.BroadcastSender;
import com.alrerel.android.persist.db.common.HistorySync;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.MessageHistorySyncPreferences;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.List;

public class HistorySyncJob extends AbstractDeviceInitJob {

    /**
     * Page size handed to FullMessageHistorySyncTask.doSync in the conversation pass; the
     * broadcast pass does not use it.
     */
    private static final int PER_PAGE = 500;
    /**
     * Created anew at the start of each onRun; isPaused, onPause and both passes read it, so they
     * must run only after that assignment.
     */
    private MessageHistorySyncPreferences preferences;


    public HistorySyncJob() {
        super("history_sync");
    }

    @Override
    public void onRun() throws Throwable {
        super.onRun();

        try {
            preferences = new MessageHistorySyncPreferences();
            // Status 1 rebuilds the rows before syncing and status 3 resumes on the existing rows;
            // any other value runs both passes over the existing rows without changing the status
            // first.
            if (preferences.getStatus() == 1) {
                preferences.setStatus(2);
                prepare();
            } else if (preferences.getStatus() == 3) {
                preferences.setStatus(2);
            }

            startConversationsSync();
            startBroadcastCardsSync();

            // A pause seen by either pass leaves the status at 3, so the run ends through onPause
            // instead of setting 4 and posting completion with -1 rather than a pass number.
            if (preferences.getStatus() != 3) {
                preferences.setStatus(4);
                onComplete(-1);
            } else {
                onPause();
            }
        } catch (Exception e) {
            LogUtils.crashlyticsLog(e);
            onFailed();
        }

    }


    private void onFailed() {
        EventBus.getDefault().post(new HistoryRestoreEvent(3, 2));
    }

    private void onStart(int what) {
        EventBus.getDefault().post(new HistoryRestoreEvent(1, what));
    }

    private void onProgress(int currentItem, int totalItem, int type) {
        EventBus.getDefault().post(new HistoryRestoreProgressEvent(currentItem, totalItem, type));
    }

    private void onComplete(int what) {
        EventBus.getDefault().post(new HistoryRestoreEvent(2, what));
    }

    private void onPrepare() {
        EventBus.getDefault().post(new HistoryRestoreEvent(0, -1));
    }

    private void onPause() {
        preferences.setStatus(3);
        EventBus.getDefault().post(new HistoryRestoreEvent(3, -1));
    }


    private boolean isPaused() {
        return preferences.getStatus() == 3;
     }

    /**
     * Clears history_sync, then creates one undone row per conversation and one per broadcast
     * sender. Errors are passed up to the caller, which reports the failure and skips both passes,
     * and the status goes back to 1 so a later run rebuilds the rows.
     */
    private void prepare() {
        preferences.setStatus(2);
        onPrepare();
        try {
            Dao<HistorySync, ?> historySyncDao = DBHelper.getDao(HistorySync.class);
            // Emptying the table first keeps a rebuild from adding second rows for items queued by
            // an earlier prepare that failed partway.
            historySyncDao.updateRaw("delete from history_sync;");



            int conversationCount = prepareConversations();
            LogUtils.d(getClass().getName(), "Conversations to sync: " + conversationCount);
            int broadcastCount = prepareBroadcasts();
            LogUtils.d(getClass().getName(), "Broadcasts to sync: " + broadcastCount);
            EventBus.getDefault().post(new HistoryPrepareEvent(conversationCount, broadcastCount));
        } catch (Exception e) {
            preferences.setStatus(1);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the number of rows created, one per conversation; only the four selected columns are
     * loaded, which is enough to choose the uuid.
     */
    private int prepareConversations() throws SQLException {
        int conversationCount = 0;
        Dao<Conversation, ?> conversationDao = DBHelper.getDao(Conversation.class);
        QueryBuilder<Conversation, ?> queryBuilderConversation = conversationDao.queryBuilder();
        queryBuilderConversation.selectColumns("id", "uuid", "serverConvUuid", "type");
        List<Conversation> conversations = queryBuilderConversation.query();
        for (Conversation conversation : conversations) {
            conversationCount++;
            HistorySync item = new HistorySync();
            item.setType(1);
            // one-on-one conversations are synced by their server uuid
            if ( conversation.getType().equals("1-0-1")) {
                item.setUuid(conversation.getServerConvUuid());
            } else {
                item.setUuid(conversation.getUuid());
            }

            item.setDone(false);

            DBHelper.create(item);
        }
        return conversationCount;
    }

    /**
     * Same as prepareConversations for broadcast senders, always keyed by the sender uuid.
     */
    private int prepareBroadcasts() throws SQLException {
        int broadcastCount = 0;
        Dao<BroadcastSender, ?> bcSenderDao = DBHelper.getDao(BroadcastSender.class);
        QueryBuilder<BroadcastSender, ?> senderQueryBuilder = bcSenderDao.queryBuilder();
        senderQueryBuilder.selectColumns("id", "uuid");
        List<BroadcastSender> senders = senderQueryBuilder.query();
        for (BroadcastSender sender : senders) {
            broadcastCount++;
            HistorySync item = new HistorySync();
            item.setType(2);
            item.setDone(false);
            item.setUuid(sender.getUuid());
            DBHelper.create(item);
        }
        return broadcastCount;
    }



    private void startConversationsSync() throws Exception {
        // The start time is stamped only when none is stored yet, so a paused and resumed pass
        // keeps its first start time.
        if (preferences.getConvStartTime() == 0) {
            preferences.setConvStartTime();
        }
        onStart(1);
        Dao<HistorySync, ?> bcSenderDao = DBHelper.getDao(HistorySync.class);
        QueryBuilder<HistorySync, ?> senderQueryBuilder = bcSenderDao.queryBuilder();
        senderQueryBuilder.where().eq("type", 1);
        List<HistorySync> senders = senderQueryBuilder.query();
        int itemCount = 0;
        int totalItemCount = senders.size();
        // Progress counts every row, done or not: a resumed run over 10 rows with 6 already done
        // still posts 1 of 10 through 10 of 10.
        for (HistorySync sender : senders) {
            if (isPaused()) {
               return;
            }
            itemCount++;
            onProgress(itemCount, totalItemCount, 1);
            if (!sender.isDone()) {
                Dao<Conversation, ?> conversationDao = DBHelper.getDao(Conversation.class);
                QueryBuilder<Conversation, ?> queryBuilderConversation = conversationDao.queryBuilder();
                // Matches either column because prepareConversations stored the server uuid for
                // some conversations and the local uuid for the rest.
                queryBuilderConversation.where().eq("uuid", sender.getUuid()).or().eq("serverConvUuid", sender.getUuid());
                Conversation conversation = queryBuilderConversation.queryForFirst();

                FullMessageHistorySyncTask task = new FullMessageHistorySyncTask(conversation);
                task.doSync(PER_PAGE);
                int count = task.getItemCount();
                sender.setItemCount(count);
                sender.setDone(true);

                // Each row is saved as done right after its task finishes, so a pause or an
                // exception later in the loop does not repeat this conversation.
                DBHelper.update(sender);
            }
        }
        // Reached only when the loop ends without a pause; a paused return skips the completion
        // time and the completion event.
        preferences.setConvCompleteTime();
        onComplete(1);
    }

    private void startBroadcastCardsSync() throws Exception {

        if (preferences.getBCStartTime() == 0) {
            preferences.setBCStartTime();
        }
        onStart(2);
        Dao<HistorySync, ?> bcSenderDao = DBHelper.getDao(HistorySync.class);
        QueryBuilder<HistorySync, ?> senderQueryBuilder = bcSenderDao.queryBuilder();
        senderQueryBuilder.where().eq("type", 2);
        List<HistorySync> senders = senderQueryBuilder.query();
        int itemCount = 0;
        int totalItemCount = senders.size();
        for (HistorySync sender : senders) {
            if (isPaused()) {
                return;
            }
            itemCount++;
            onProgress(itemCount, totalItemCount, 2);
            if (!sender.isDone()) {
                BroadcastCardsSyncTask task = new BroadcastCardsSyncTask();
                // The broadcast task returns its count directly, while the conversation pass reads
                // it from getItemCount after doSync.
                int count = task.doSyncWithCount(sender.getUuid());
                sender.setDone(true);
                sender.setItemCount(count);

                DBHelper.update(sender);
            }
        }
        preferences.setBCEndTime();
        onComplete(2);
    }
}
