/*
 * Collects avatar statistics from the local database as a flat list of label/value entries.
 * loadInBackground queries broadcast_senders, alrerel_contacts and conversations in turn. For each
 * table it counts the rows with avatar = 1 that are not deleted and splits them by whether the
 * file path or image URI is set. Each total becomes a named entry, and each row still missing an
 * image follows as a numbered entry holding its name. Every Cursor is added to one list as soon as
 * it opens, so the finally block closes all of them.
 */
package com.alrerel.android.ui.loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.broadcasts.BroadcastSender;
import com.alrerel.android.utils.PrefHelper;
import com.google.common.collect.Lists;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.List;

import timber.log.Timber;

public class AvatarsLoader extends StatDetailsProviderTask{

    public AvatarsLoader(Context context) {
        super(context);
    }

    /**
     * The order of entries is fixed: sender totals, then missing sender names, then the contact
     * total and all contact names, then the loaded contact count, missing contact names, group
     * totals, missing group names and finally the sync state.
     */
    @Override
    public List<StatDetailsProviderTask.Entry> loadInBackground() {
        final List<StatDetailsProviderTask.Entry> items = Lists.newArrayList();
        final List<Cursor> cursors = Lists.newArrayList();
        try {
            Dao<BroadcastSender, ?> dao = DBHelper.getDao(BroadcastSender.class);
            // Only the row count is used, but getResults reads every matching row into a list to
            // obtain it.
            GenericRawResults<String[]> rawResults = dao.queryRaw("SELECT id FROM broadcast_senders WHERE avatar = 1 and deleted = 0");
            int broadcastSender = 0;
            if (rawResults != null) {
                broadcastSender = rawResults.getResults().size();
            }
            items.add(new Entry("BroadcastAvatar",String.valueOf(broadcastSender)));

            GenericRawResults<String[]> rawLoadedResults = dao.queryRaw("SELECT id FROM broadcast_senders WHERE avatar = 1 and avatar_file_path is not null and deleted = 0");
            int broadcastSenderLoaded = 0;
            if (rawLoadedResults != null) {
                broadcastSenderLoaded = rawLoadedResults.getResults().size();
                Timber.d("BroadcastAvatarLoaded @: " + broadcastSenderLoaded);
            }
            items.add(new Entry("BroadcastAvatarLoaded",String.valueOf(broadcastSenderLoaded)));

             // The remaining queries use the raw SQLiteDatabase. Each cursor is registered in
             // cursors on the line after it opens, so it is closed even if a later query fails.
             SQLiteDatabase db = DBHelper.getReadableDatabase();
             String bsNotLoadedQuery = "SELECT id,display_name FROM broadcast_senders WHERE avatar = 1 and avatar_file_path is null and deleted = 0 ORDER BY display_name";
            Cursor cursorBSNotLoaded = db.rawQuery(bsNotLoadedQuery, new String[]{});
            cursors.add(cursorBSNotLoaded);

            int bsNotLoadedCount = 0;
            // Numbering restarts at 1 in every name list, so keys repeat across sections. For
            // example, two missing senders give entries 1 and 2, and the first contact name that
            // follows is again 1.
            while(cursorBSNotLoaded.moveToNext()){
                bsNotLoadedCount++;
                items.add(new Entry(""+bsNotLoadedCount,cursorBSNotLoaded.getString(1)));
            }

            String userAvatarQuery = "SELECT id,displayName FROM alrerel_contacts WHERE avatar = 1 and deleted = 0 ORDER BY displayName";
            Cursor cursor = db.rawQuery(userAvatarQuery,new String[]{});
            cursors.add(cursor);
            int userAvatarCount = 0;
            // This first pass only counts, so the UserAvatar total can precede the names. The
            // cursor is then walked again from the start.
            while(cursor.moveToNext()){
                userAvatarCount++;
            }
            Timber.d("UserAvatarCount: "+userAvatarCount);

            items.add(new Entry("UserAvatar",String.valueOf(userAvatarCount)));

            // moveToFirst returns false on an empty result, which skips the do-while so no name is
            // read from an empty cursor. For example, three contacts yield UserAvatar=3 and then
            // entries 1 to 3.
            boolean ret = cursor.moveToFirst();
            if(ret) {
                userAvatarCount = 0;
                do {
                    userAvatarCount++;
                    items.add(new Entry("" + userAvatarCount, cursor.getString(1)));
                } while (cursor.moveToNext());
            }

            // Adds no row; it only logs contacts that have a negative alrerelId but a layerId.
            String alrerelIdNull = "select * from alrerel_contacts where alrerelId<0 and layerId is not null";
            Cursor cursorAlrerelId = db.rawQuery(alrerelIdNull,new String[]{});
            cursors.add(cursorAlrerelId);
            // dumpCursorToString walks every row of the cursor into one string for the debug log.
            if(cursorAlrerelId != null) {
                Timber.d(""+ DatabaseUtils.dumpCursorToString(cursorAlrerelId));
            }

            String userAvatarLoadedQuery = "SELECT id FROM alrerel_contacts WHERE avatar = 1 and photoUri is not null and deleted = 0";
            Cursor cursorLoaded = db.rawQuery(userAvatarLoadedQuery, new String[]{});
            cursors.add(cursorLoaded);
            int userAvatarLoadedCount = 0;
            while (cursorLoaded.moveToNext()){
                userAvatarLoadedCount++;
            }

            Timber.d("UserAvatarLoadedCount: "+userAvatarLoadedCount);
            items.add(new Entry("UserAvatarLoaded",String.valueOf(userAvatarLoadedCount)));

            String userAvatarNotLoadedQuery = "SELECT id,displayName FROM alrerel_contacts WHERE avatar = 1 and photoUri is null and deleted = 0 ORDER BY displayName";
            Cursor cursorNotLoaded = db.rawQuery(userAvatarNotLoadedQuery,new String[]{});
            cursors.add(cursorNotLoaded);
            int userAvatarNotLoadedCount = 0;
            while(cursorNotLoaded.moveToNext()){
                userAvatarNotLoadedCount++;
                items.add(new Entry(""+userAvatarNotLoadedCount,cursorNotLoaded.getString(1)));
            }


            // Group rows come from conversations and count as loaded when groupImageUri is set.
            // Their missing-name query has no ORDER BY, unlike the sender and contact lists.
            String groupAvatarQuery = "SELECT id FROM conversations WHERE avatar = 1 and deleted = 0";
             Cursor groupAvatarcursor = db.rawQuery(groupAvatarQuery,new String[]{});
            cursors.add(groupAvatarcursor);
            int groupAvatarCount  = 0;
            while (groupAvatarcursor.moveToNext()){
                groupAvatarCount++;
            }

            Timber.d("GroupAvatarCount: "+groupAvatarCount);

            items.add(new Entry("GroupAvatar",String.valueOf(groupAvatarCount)));

            String groupAvatarLoadedQuery= "SELECT id FROM conversations WHERE avatar = 1 and groupImageUri is not null and deleted = 0";
             Cursor groupAvatarLoadedcursor = db.rawQuery(groupAvatarLoadedQuery,new String[]{});
            cursors.add(groupAvatarLoadedcursor);
            int groupAvatarLoadedCount  = 0;
            while (groupAvatarLoadedcursor.moveToNext()){
                groupAvatarLoadedCount++;
            }

            Timber.d("GroupAvatarLoadedCount: "+groupAvatarLoadedCount);

            items.add(new Entry("GroupAvatarLoaded",String.valueOf(groupAvatarLoadedCount)));


            String groupAvatarNotLoadedQuery = "SELECT id,convName FROM conversations WHERE avatar = 1 and groupImageUri is null and deleted = 0";
             Cursor groupAvatarNotLoadedcursor = db.rawQuery(groupAvatarNotLoadedQuery,new String[]{});
            cursors.add(groupAvatarNotLoadedcursor);
            int groupAvatarNotLoadedCount  = 0;
            while (groupAvatarNotLoadedcursor.moveToNext()){
                groupAvatarNotLoadedCount++;
                items.add(new Entry(""+groupAvatarNotLoadedCount,groupAvatarNotLoadedcursor.getString(1)));
            }

            // The last entry holds the value PrefHelper returns for the avatar-only contacts sync,
            // not a count.
            items.add(new Entry("AvatarOnly contacts sync",PrefHelper.getAvatarOnlyContactsSyncState()));

        } catch (SQLException e) {
            // On SQLException the trace is printed and the entries gathered up to that point are
            // still returned.
            e.printStackTrace();
        } finally {
            // This runs on every exit path, so cursors opened before a failure are closed as well.
            for (Cursor c : cursors) {
                if (c != null) {
                    c.close();
                }
            }
        }
        return items;
    }
}
