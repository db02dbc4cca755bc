/*
 * Fetches the user's own conversations page by page and, for each entry whose isMode flag is set,
 * resets creator_id to 0 on the local conversations row with the same uuid. All updates for one
 * page run inside a single ORMLite callBatchTasks call. Errors are printed and swallowed, so one
 * bad page does not stop the sync.
 */
package com.alrerel.android.conversations;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.common.PaginatedSync;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.response.model.OwnConversationsResponse;
import com.alrerel.android.response.model.PaginatedResponse;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import retrofit.RetrofitError;

import timber.log.Timber;

/**
 * Fetch the group conversations user is in and update ownership information.
 */
public class OwnConversationsSyncTask extends PaginatedSync {

    @Override
    public <T extends PaginatedResponse> T perform(int page, int perPage) throws RetrofitError {
        // Unchecked cast to the caller's T.
        return (T) AlrerelApp.getApi().fetchOwnConversations(page, perPage);
    }

    @Override
    public void onBeforeStart(int totalEntries) {

    }

    @Override
    public void onPageProcessed(PaginatedResponse response) {

        OwnConversationsResponse ownConversationsResponse = (OwnConversationsResponse) response;

        // Final so the anonymous Callable below can read it.
        final List<OwnConversationsResponse.OwnConversationEntry> entries = ownConversationsResponse.getEntries();

        try {
            final Dao<Conversation, ?> contactDao = DBHelper.getDao(Conversation.class);
            contactDao.callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    int totalRowsUpdated = 0;
                    for (OwnConversationsResponse.OwnConversationEntry entry : entries) {
                        // Entries without the flag leave their row's creator_id untouched.
                        if (entry.isMode()) {
                            // The uuid is bound as a parameter; a uuid with no local row adds 0 to
                            // the total.
                            int updated = contactDao.updateRaw("update conversations SET creator_id=0 WHERE uuid =?", entry.getUuid());
                            totalRowsUpdated += updated;
                        }
                    }
                    // The row count is used only for this debug log.
                    Timber.d("TotalRowsUpdated: " + totalRowsUpdated);
                    return null;
                }
            });
        } catch (SQLException e) {
            // Printed and swallowed; the page is not retried.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

}
