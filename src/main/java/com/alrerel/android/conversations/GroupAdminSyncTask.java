/*
 * Fetches paginated group admin data from the API and updates local group conversations. For each
 * entry whose mode is 1 and that has a stored conversation, it sets the creator contact, avatar
 * flag and avatar timestamp, then writes the row back. Each page runs inside one ORMLite
 * callBatchTasks callable, which first logs every local group row to Crashlytics. The processed
 * counter accumulates across pages. onComplete stores the "Done" sync state and, outside debug
 * builds, logs an Answers event with the user's id and display name.
 */
package com.alrerel.android.conversations;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.BuildConfig;
import com.alrerel.android.common.PaginatedSync;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.core.account.ProfileManager;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.response.model.DeviceInitializationResponse;
import com.alrerel.android.response.model.PaginatedResponse;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Utils;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import retrofit.RetrofitError;

import timber.log.Timber;

public class GroupAdminSyncTask extends PaginatedSync {
    /**
     * Counts conversations written across all pages handled by this instance.
     */
    int processed = 0;

    @Override
    public <T extends PaginatedResponse> T perform (int page, int perPage)
            throws RetrofitError {
        // The last two arguments are fixed for every page; the result is cast unchecked to the
        // caller's T.
        return (T) AlrerelApp.getApi ().getGroupAdmins (page, perPage
                       , true, "group") ;
    }

    /**
     * No setup is needed before the first page.
     */
    @Override
    public void onBeforeStart (int perPage) {
    }

    @Override
    public void onPageProcessed (PaginatedResponse response) {
        // Outside the try, so a response of another type throws here instead of being logged
        // below.
        final DeviceInitializationResponse ownConversationsResponse = (DeviceInitializationResponse) response;
        final List<DeviceInitializationResponse.Entry> entries = ownConversationsResponse.getEntries () ;

        try {
            Dao contactDao = DBHelper.getDao (Conversation.class) ;
            // The whole page's updates run as one batch through the conversation DAO.
            contactDao.callBatchTasks (new Callable () {
                @Override
                public Object call() throws Exception {

                    int totalRowsUpdated = 0 ;
                    SQLiteDatabase db = DBHelper.getReadableDatabase () ;
                    // These rows are only dumped to the log and never feed the updates below.
                    String groupQuery = "SELECT id,convName,creator_id FROM conversations WHERE type = 'group'" ;
                    Cursor groupcursor = db.rawQuery (groupQuery, new String [] {}) ;

                    int groupCount = 0 ;
                    // Each row is logged with a running index, e.g. the third group row is
                    // prefixed with "3 ".
                    while (groupcursor.moveToNext()) {
                        groupCount++ ;
                        LogUtils.crashlyticsLog (groupCount + " " + DatabaseUtils.dumpCurrentRowToString (groupcursor)) ;
                    }
                    groupcursor.close () ;

                    for (DeviceInitializationResponse.Entry entry : entries) {
                        Timber.d (""+entry.toString ()) ;
                        // Mode is rewritten through Utils.parseBooleanToOneZero before parseInt; a
                        // value that won't parse throws and ends the rest of this page's batch,
                        // which the catch blocks below then log.
                        entry.setMode (Utils.parseBooleanToOneZero (entry.getMode ())) ;
                        // Only entries with mode 1 are applied; all others are skipped.
                        if (Integer.parseInt (entry.getMode ()) == 1) {
                            DeviceInitializationResponse.User creator = entry.getUser () ;
                            Conversation conversation = ConversationManager.getInstance ().getConversation (entry.getUuid ()) ;
                            // Entries with no local conversation are skipped, and no conversation
                            // is created for them.
                            if (conversation != null) {
                                // Without a user on the entry, the stored creator is left as it
                                // was.
                                if (creator != null) {
                                    AlrerelContact conversationCreator = ContactsManager.getInstance ().createAlrerelContact (creator) ;
                                    conversation.setCreator (conversationCreator) ;
                                }
                                conversation.setAvatar (entry.isAvatar ()) ;
                                conversation.setAvatar_updated_at (entry.getAvatarUpdatedAt ()) ;
                                int updated = DBHelper.update (conversation) ;
                                totalRowsUpdated += updated ;
                                // Incremented for each conversation written, whatever row count
                                // update reported.
                                processed++ ;
                                Timber.d ("Total records processed: " + processed) ;
                            }
                        }
                    }
                    return null;
                }
            }) ;
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
            LogUtils.crashlyticsLog(e);
        } catch (Exception e2) {
            e2.printStackTrace();
            LogUtils.crashlyticsLog(e2);
        }
    }

    @Override
    public void onComplete (int page, int total) {
        // Base completion handling runs before the state is saved.
        super.onComplete (page, total);
        // Save the preference as Done if the sync is successful
        PrefHelper.setGroupAdminSyncState ("Done");
        // The display name comes from getCurrentUserForMessaging(false) and is attached to the
        // analytics event.
        String displayName = ProfileManager.getInstance ().getCurrentUserForMessaging (false).getDisplayableName () ;
        CustomEvent customEvent = new CustomEvent ("GroupAdminSync") ;
        customEvent.putCustomAttribute ("user_id", PrefHelper.getUserId ()) ;
        customEvent.putCustomAttribute ("user_name", displayName) ;
        // Debug builds skip the Answers event, though the state above is still saved.
        if(!BuildConfig.BUILD_TYPE.equals ("debug")) {
            Answers.getInstance ().logCustom (customEvent) ;
        }
    }
}
