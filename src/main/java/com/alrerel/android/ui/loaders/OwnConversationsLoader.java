/*
 * Builds a sync status list. It starts with two rows for the stored group-admin and own-groups
 * sync states, then adds one numbered row per conversation with creator_id 0 that is not deleted.
 * Any exception is printed and the rows gathered so far are returned.
 */
package com.alrerel.android.ui.loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.utils.PrefHelper;
import com.google.common.collect.Lists;

import java.util.List;

import timber.log.Timber;

public class OwnConversationsLoader extends SyncStatDetailsProviderTask {

    public OwnConversationsLoader(Context context) {
        super(context);
    }

    @Override
    public List<Entry> loadInBackground() {
        List<Entry> items = Lists.newArrayList();
        try {
            Timber.d("Fetching own conversations");

        /*Add last sync state of Group Admin*/
            items.add(new Entry("Group Admin sync", PrefHelper.getGroupAdminSyncState()));
        /*Add last sync state of Own Group Convs*/
            items.add(new Entry("Own groups sync", PrefHelper.getOwnConversationsSyncState()));

            SQLiteDatabase db = DBHelper.getReadableDatabase();
            String query = "SELECT convName FROM conversations WHERE creator_id = 0 and deleted = 0";
            int count = 0;
            Cursor cursor = db.rawQuery(query, new String[]{});
            while (cursor.moveToNext()) {
                count++;
                String convName = cursor.getString(0);
                // Rows are keyed "1", "2" and so on in cursor order. String.valueOf turns a null
                // name into the text null.
                items.add(new Entry("" + count, String.valueOf(convName)));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }
}
