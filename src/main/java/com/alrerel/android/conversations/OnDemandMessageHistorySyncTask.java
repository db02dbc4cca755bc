/*
 * Loads message history for a single conversation, asking the API by group uuid or server
 * conversation uuid. onBeforeStart and onComplete bracket the run by setting the conversation's
 * history-syncing flag on and off, and onComplete also sends the historySynced broadcast and posts
 * a HistorySynced event. Each saved page either marks the conversation fully synced or stores the
 * next page number, then refreshes the conversation's last-message columns. getLoopCount returns
 * 1, and a save failure is rethrown so nothing after it is written.
 */
package com.alrerel.android.conversations;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.common.PaginatedSync;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.response.model.MessageHistoryResponse;
import com.alrerel.android.response.model.PaginatedResponse;
import com.alrerel.android.utils.Ui;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;

import retrofit.RetrofitError;

import timber.log.Timber;

public class OnDemandMessageHistorySyncTask extends PaginatedSync {

    private Conversation mConversation;
    /**
     * Running total of messages saved by this instance, read through getItemCount; it grows only
     * after a save succeeds.
     */
    private int itemCount = 0;

    public OnDemandMessageHistorySyncTask(Conversation conversation) {
        mConversation = conversation;
    }

    @Override
    public <T extends PaginatedResponse> T perform(int page, int perPage) throws RetrofitError {
        Timber.d("0=> About to make API request");

        // The page comes from the caller; the next page stored in onPageProcessed is not read
        // here.
        return (T) AlrerelApp.getApi().getMessages(getUuid(), page, perPage);
    }

    private String getUuid() {
        // Group conversations are keyed by their own uuid, others by the server conversation uuid.
        return mConversation.isGroup() ? mConversation.getUuid() : mConversation.getServerConvUuid();
    }

    @Override
    public void onBeforeStart(int totalEntries) {
        try {
            // The SQLException is only printed, so the sync proceeds even if the flag was not set.
            ConversationManager.getInstance().updateHistorySyncingStatus(mConversation.getId(), true);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a single page of data is loaded per run.
     */
    @Override
    public int getLoopCount(int totalEntries, int perPage) {
        return 1;
    }

    @Override
    public void onPageProcessed(PaginatedResponse response) {
        MessageHistoryResponse data = (MessageHistoryResponse) response;
        ConversationManager convManager = ConversationManager.getInstance();
        try {
            MessageHistoryManager.getInstance().saveMessageHistory(data);
            itemCount += data.getMessages().size();
        } catch (Throwable t) {
            timber.log.Timber.e(t, "Error while saving message history");
            logException(t);
            // Ends the sync before the conversation is marked synced or a later page is saved.
            throw new RuntimeException(t);
        }

        // Mark the conversation as synced once the last page is reached, otherwise remember the next page.
        try {
            // Example: 45 entries, 20 per page, page 2 gives 40 < 45, so page 3 is stored; on page
            // 3, 60 >= 45 marks it synced. With 0 entries the first page marks it synced.
            if (data.getTotalEntries() <= data.getPerPage() * data.getCurrentPage()) {
                convManager.updateMessageSyncedStatus(mConversation.getId(), true);
            } else {
                Timber.e("##### Updating Next Page: %s / %s", mConversation.getUuid(), (data.getCurrentPage() + 1));
                convManager.updateNextPage(mConversation.getId(), data.getCurrentPage() + 1);
            }

            // Runs in both branches; if it throws, the synced flag or next page already written
            // stays.
            updateLastMessageDetails();

        } catch (Throwable t) {
            timber.log.Timber.e(t, "Error while saving message history");
            logException(t);
        }
    }

    /**
     * Copies the latest ordered message's uuid, sender id and time-fixed creation time onto this
     * conversation's row; columns are set only when such a message exists.
     */
    protected void updateLastMessageDetails() throws SQLException {
        ChatMessage latestMessage = mConversation.getLatestMessageOrdered();
        Dao<Conversation, ?> dao = DBHelper.getDao(Conversation.class);
        UpdateBuilder<Conversation, ?> cb = dao.updateBuilder();
        if (latestMessage != null) {
            cb.updateColumnValue("lastMsgUuid", latestMessage.getUuid());
            if (latestMessage.getContact() != null) {
                cb.updateColumnValue("lastMsgBy_id", latestMessage.getContact().getId());
            } else {
                // A message without a contact clears the sender column instead of keeping the
                // previous sender.
                cb.updateColumnValue("lastMsgBy_id", null);
            }
            cb.updateColumnValue("lastMsgTime", latestMessage.getCreated_at_withTimeFix());
        }
        cb.where().eq("id", mConversation.getId());
        Timber.e("##### Update Query: %s", cb.prepareStatementString());
        cb.update();
    }

    @Override
    public void onComplete(int totalProcessed, int totalEntries) {
        try {
            ConversationManager.getInstance().updateHistorySyncingStatus(mConversation.getId(), false);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        Ui.sendBroadcast(getContext(), IntentFactory.historySynced());
        // The cast narrows the conversation id to int for the event.
        EventBus.getDefault().post(new HistorySynced((int) mConversation.getId()));
    }

    private void logException(Throwable t) {
    }

    public int getItemCount() {
        return itemCount;
    }

    /**
     * Non-static inner class, so each event holds a reference to the task that posted it.
     */
    public class HistorySynced {
        int id;

        public HistorySynced(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }
}
