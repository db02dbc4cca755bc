/*
 * Pulls the user's message history from the API page by page, passing mLastMessageTimeToken with
 * each request, and hands every page to MessageHistoryManager for storage. mSaveFailed is shared
 * across pages: any page whose save throws sets it, and onComplete then skips recording the
 * completion time and the bulk messages_synced update. Only an instance built with a null token
 * counts as a full restore and posts HistoryRestoreEvent notices around the run.
 */
package com.alrerel.android.conversations;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.common.PaginatedSync;
import com.alrerel.android.events.HistoryRestoreEvent;
import com.alrerel.android.events.HistoryRestoreProgressEvent;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.response.model.MessageHistoryResponse;
import com.alrerel.android.response.model.PaginatedResponse;
import com.alrerel.android.stats.StatsManager;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.MessageHistorySyncPreferences;
import com.j256.ormlite.dao.Dao;

import de.greenrobot.event.EventBus;

import retrofit.RetrofitError;

import timber.log.Timber;

public class MessageHistorySyncTask extends PaginatedSync {

    /**
     * True only when the one-argument constructor gets null; the no-argument constructor also
     * leaves the token null but keeps this false, so that run posts no restore events and never
     * marks conversations synced.
     */
    private boolean isFullHistoryRestore;
    private Long mLastMessageTimeToken = null;
    /**
     * Sticky for the whole run: one failed page keeps it true even if later pages save.
     */
    private boolean mSaveFailed = false;

    public MessageHistorySyncTask() {
    }

    public MessageHistorySyncTask(Long timeToken) {
        mLastMessageTimeToken = timeToken;
        if (mLastMessageTimeToken == null) isFullHistoryRestore = true;
    }

    @Override
    public <T extends PaginatedResponse> T perform(int page, int perPage) throws RetrofitError {
        Timber.d("0=> About to make API request");

        // Progress is posted before the request, so listeners see the page even if the call
        // throws.
        EventBus.getDefault().post(new HistoryRestoreProgressEvent(page, perPage, 1));

        // Unchecked cast to the caller's T; a null token is passed through as is.
        return (T) AlrerelApp.getApi().getMessages(page, perPage, mLastMessageTimeToken);
    }

    @Override
    public void onBeforeStart(int totalEntries) {
        if (isFullHistoryRestore) EventBus.getDefault().post(new HistoryRestoreEvent(1, 1));
        if (mLastMessageTimeToken != null) StatsManager.getInstance().updateSyncStats("message_sync_timetoken",mLastMessageTimeToken);
    }

    @Override
    public void onPageProcessed(PaginatedResponse response) {
        MessageHistoryResponse data = (MessageHistoryResponse) response;
        // Counted before saving, so the stat reflects the page even when the save fails.
        StatsManager.getInstance().updateSyncStats("messages_to_sync", data.getMessages().size());
        // Catching Throwable keeps later pages coming; the failure survives only as mSaveFailed.
        try {
            MessageHistoryManager.getInstance().saveMessageHistory(data);
        } catch (Throwable t) {
            timber.log.Timber.e(t, "Error while saving message history");
            mSaveFailed = true;
            logException(t);
        }

    }

    @Override
    public void onComplete(int totalProcessed, int totalEntries) {
        // Only a full restore with every page saved marks conversations as synced, and the raw
        // update touches every row, not just those seen in the responses.
        if (isFullHistoryRestore) {
            MessageHistorySyncPreferences pref = new MessageHistorySyncPreferences();
            if (!mSaveFailed) pref.setConvCompleteTime();
            // Posted before the early return, so listeners hear the restore ended even when a page
            // failed.
            EventBus.getDefault().post(new HistoryRestoreEvent(2, 1));
            if (mSaveFailed) return;
            try {
                Dao<Conversation, ?> cDao = DBHelper.getDao(Conversation.class);
                cDao.updateRaw("update conversations set messages_synced = 1;");
            } catch (Exception e) {
                // A database error here is only logged; the completion time saved above stays.
                LogUtils.crashlyticsLog(e);
            }
        }
    }

    private void logException(Throwable t) {
    }
}
