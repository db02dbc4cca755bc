/*
 * Cleans up the conversations table on a background thread and then reports whether anything
 * changed. doInBackground first deletes one-to-one conversations that have no uuid. It then
 * handles each uuid shared by several non-secret conversations: it keeps the first matching row,
 * moves the other rows' messages and attachments onto it, deletes the other rows and refreshes its
 * last-message columns from its messages. Both steps add their deletions to recordsFixedCount,
 * which onPostExecute reads on the main thread to post a DuplicateRemoved event over EventBus that
 * asks for a reload only when the count is nonzero.
 */
package com.alrerel.android.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.alrerel.android.persist.db.DBHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class DuplicateConvRemoverTask extends AsyncTask<Void, Void, Void> {
    /**
     * Running total of conversation rows deleted by both cleanup steps; it starts at zero for each
     * task instance and is read only after the background work has finished.
     */
    private int  recordsFixedCount;

    @Override
    protected Void doInBackground(Void... params) {

        SQLiteDatabase db = DBHelper.getReadableDatabase();

        Timber.i("DBD", "Deleting invalid conversations");
        // Delete the one-to-one conversations which have a null uuid
        deleteInvalidConversations(db);
        Timber.i("DBD", "Processing other conversations");
        // Runs after the null-uuid delete, so one-to-one rows without a uuid are already gone
        // before the duplicate grouping is done.
        processGroupConversations(db);

        return null;
    }

    public void deleteInvalidConversations(SQLiteDatabase db) {
        // Only rows typed '1-0-1' match, so conversations of any other type keep their row even
        // with a null uuid.
        String whereClause = "uuid is NULL AND type = '1-0-1'";

        // The empty argument array fits a clause with no placeholders; the returned value is the
        // number of rows removed.
        int records = db.delete("conversations", whereClause, new String[]{});
        Timber.i("DBD", "Deleted " + records + " conversations with NULL uuid");
        recordsFixedCount += records;
    }

    public void processGroupConversations(SQLiteDatabase db) {
        // Each entry is a column used as the duplicate key, and the whole scan below repeats once
        // per entry; here only uuid is used.
        String[] fields = {"uuid"};

        String selectAllConv;

        Cursor cursor;
        List<String> duplicateIDs = new ArrayList<>();
        List<Integer> convIDs;

        for(String field : fields) {
            Timber.i("DBD", "Field = " + field);
            // Keeps key values shared by more than one row where every row has isSecret equal to
            // 0; the sum counts rows with any other isSecret value, so one secret row excludes the
            // whole group, e.g. three rows with isSecret 0, 0, 1 give a sum of 1 and are skipped.
            // Only column 0 is read back.
            selectAllConv = "SELECT " + field + ", convName, count(*) as count from conversations " +
                    " group by " + field + " having count(*) > 1 AND sum(case when isSecret = 0 then 0 else 1 end) = 0 order by count desc";
            cursor = db.rawQuery(selectAllConv, new String[]{});

            // All key values are read and the cursor closed before any row is changed, so the
            // updates and deletes below do not run while this result set is open.
            duplicateIDs = new ArrayList<>();
            while (cursor.moveToNext()) {
                duplicateIDs.add(cursor.getString(0));
                Timber.i("DBD", "Duplicate ID: " + duplicateIDs.get(duplicateIDs.size() - 1));
            }
            cursor.close();
            for (String id : duplicateIDs) {
                try {
                    String query1 = "SELECT id from conversations where " + field + " = ?";
                    Timber.i("DBD", "Field Value: " + id);
                    // A NULL key can never match "= ?" in SQL, so such a group cannot be merged
                    // and is skipped.
                    if(id == null) {
                        continue;
                    }
                    String[] selectionArgs1 = {id};
                    cursor = db.rawQuery(query1, selectionArgs1);
                    convIDs = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        convIDs.add(cursor.getInt(0));
                    }
                    // With only one row left for this key there is nothing to merge.
                    if (convIDs.size() == 1) {
                        continue;
                    }

                    // Get first, will keep the records of other conversation id with the first one
                    // and remove others
                    int convIdToKeep = convIDs.get(0);
                    cursor.close();

                    // Joins every id except the kept one, e.g. ids [4, 9, 12] keep 4 and give
                    // "9,12" for the IN list.
                    String commaSeperatedConvIds = "";
                    for (int i = 1; i < convIDs.size(); i++) {
                        commaSeperatedConvIds += convIDs.get(i);
                        // Avoid to append comma at the end
                        if (i != convIDs.size() - 1) {
                            commaSeperatedConvIds += ",";
                        }
                    }
                    // Move all messages and attachments related to these conversations to
                    // keeping

                    ContentValues cv = new ContentValues();
                    // The same values are applied to both messages and attachments, pointing them
                    // at the kept conversation.
                    cv.put("conversation_id", convIdToKeep + "");
                    String where = "conversation_id in (" + commaSeperatedConvIds + ")";
                    // Update message records
                    db.update(
                            "messages",
                            cv,
                            where,
                            new String[]{}
                    );
                    // Update attachment records
                    db.update(
                            "attachments",
                            cv,
                            where,
                            new String[]{}
                    );
                    // Removes every row with this key except the kept id, which are the same rows
                    // whose messages and attachments were just moved.
                    int records = db.delete(
                            "conversations",
                            field + " = ? AND id <> ?",
                            new String[]{id, convIdToKeep + ""}
                    );
                    Timber.i("DBD", "Deleted " + records + " conversations");
                    recordsFixedCount += records;
                    // Sorted by created_at descending, so the first row read is taken as the
                    // latest message of the merged conversation.
                    query1 = "select content, contentType, created_at, sentAt, contact_id, uuid from messages where conversation_id = ? order by case sentAt when null then 1 else 0 end desc, created_at desc";
                    String[] selectionArgs3 = { convIdToKeep + "" };
                    cursor = db.rawQuery(query1, selectionArgs3);
                    if (cursor.moveToFirst()) {
                        String lastMsgText = cursor.getString(0);
                        String lastMsgContentType = cursor.getString(1);
                        String lastMsgCreatedAt = cursor.getString(2);
                        String lastMsgSentAt = cursor.getString(3);
                        int lastMsgBy = cursor.getInt(4);
                        String lastMsgUuid = cursor.getString(5);
                        // Empty text falls back to the content type in parentheses, e.g.
                        // contentType "image" becomes "(image)".
                        if (lastMsgText == null || lastMsgText.isEmpty()) {
                            lastMsgText = "(" + lastMsgContentType + ")";
                        }
                        // A missing sentAt is replaced by created_at for lastMsgTime.
                        if (lastMsgSentAt == null || lastMsgSentAt.isEmpty()) {
                            lastMsgSentAt = lastMsgCreatedAt;
                        }

                        ContentValues contentValues = new ContentValues();
                        contentValues.put("lastMsg", lastMsgText);
                        contentValues.put("lastMsgTime", lastMsgSentAt);
                        contentValues.put("lastMsgBy_id", lastMsgBy);
                        contentValues.put("lastMsgUuid", lastMsgUuid);
                        // Update conversations record
                        db.update(
                                "conversations",
                                contentValues,
                                "id = ?",
                                new String[]{convIdToKeep + ""}
                        );
                    }
                    cursor.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    LogUtils.crashlyticsLog(ex);
                }
            }

            cursor.close();
        }
    }

    /**
     * Runs on the main thread once doInBackground returns, so recordsFixedCount already holds the
     * totals of both steps.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // If records were affected
        // notify that conversations should be reloaded
        EventBus.getDefault().post(new DuplicateRemoved(recordsFixedCount != 0));
    }

    /**
     * Event posted by onPostExecute; as a non-static inner class each instance also holds a
     * reference to the task that created it.
     */
    public class DuplicateRemoved {
        private boolean shouldReload;

        public DuplicateRemoved(boolean shouldReload) {
            this.shouldReload = shouldReload;
        }

        public boolean shouldReload() {
            return shouldReload;
        }
    }
}
