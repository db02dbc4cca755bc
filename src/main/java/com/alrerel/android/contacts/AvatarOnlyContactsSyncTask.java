/*
 * Fetches avatar-only contact data from the server page by page and copies it into stored
 * contacts. perform asks the API for one page, and onPageProcessed turns each entry into a SQL
 * UPDATE matched on layerId. All updates for a page run inside one batch call. onBeforeStart does
 * nothing, so no state is set before the first page.
 */
package com.alrerel.android.contacts;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.common.PaginatedSync;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.response.model.AvatarOnlyContactsResponse;
import com.alrerel.android.response.model.PaginatedResponse;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import retrofit.RetrofitError;

import timber.log.Timber;

public class AvatarOnlyContactsSyncTask extends PaginatedSync {

    @Override
    public <T extends PaginatedResponse> T perform(int page, int perPage) throws RetrofitError {
        // The unchecked cast relies on the response really being an AvatarOnlyContactsResponse,
        // since onPageProcessed casts it back to that type.
        return (T) AlrerelApp.getApi().fetchAvatarOnlyContacts(page, perPage);
    }

    @Override
    public void onBeforeStart(int perPage) {
        // no-op
    }

    @Override
    public void onPageProcessed(final PaginatedResponse response) {
        AvatarOnlyContactsResponse avatarOnlyContactsResponse = (AvatarOnlyContactsResponse) response;
        final List<AvatarOnlyContactsResponse.AvatarOnlyContactsEntry> entries = avatarOnlyContactsResponse.getEntries();
        try {
            Dao contactDao =
                    DBHelper.getDao(Conversation.class);
            // Grouping a page's updates in one callBatchTasks call lets ORMLite run them together
            // instead of committing each UPDATE on its own.
            contactDao.callBatchTasks(new Callable<Void>() {
                public Void call() throws Exception {
                    int totalRowsUpdated = 0;
                    for (AvatarOnlyContactsResponse.AvatarOnlyContactsEntry entry : entries) {
                        if (entry.isAvatar()) {
                        }
                        // Each entry overwrites three columns on every contact whose layerId
                        // equals the entry's layer id: none if nothing matches, several if layer
                        // ids repeat.
                        Dao<AlrerelContact, ?> dao = DBHelper.getDao(AlrerelContact.class);
                        UpdateBuilder<AlrerelContact, ?> updateBuilder = dao.updateBuilder();
                        updateBuilder.updateColumnValue("alrerelId", entry.getAlrerel_id());
                        updateBuilder.updateColumnValue("avatar", entry.isAvatar());
                        updateBuilder.updateColumnValue("dataVersion", entry.getAvatarUpdatedAt());
                        updateBuilder.where().eq("layerId", entry.getLayer_id());
                        Timber.d("String Update query---->" + updateBuilder.prepareStatementString());
                        int updated = dao.update(updateBuilder.prepare());
                        // This counts rows, not entries, so with 3 entries it can be 0, 3 or more.
                        totalRowsUpdated += updated;
                    }
                    Timber.d("Total entries: " + entries.size() + " TotalRowsUpdated: " + totalRowsUpdated);
                    return null;
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
