/*
 * Builds the rows of a failed-messages status list. A single join of failed_transactions, messages
 * and conversations yields one entry per message whose sent state is 2 or 3. Entries for non-text
 * messages are then refined from their attachment row. A count of pending type-0 transactions is
 * appended, and a placeholder row is added when nothing was found. Any exception is logged and the
 * list is returned with whatever was gathered up to that point.
 */
package com.alrerel.android.ui.loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class FailedMessagesLoader extends StatDetailsProviderTask {

    public FailedMessagesLoader(Context context) {
        super(context);
    }

    @Override
    public List<Entry> loadInBackground() {
        List<Entry> list = new ArrayList<>();

        try {
            // Both join conditions compare ft.payload with a conversation id, so every qualifying
            // message in a conversation that has a failed transaction row becomes a row; a
            // conversation with three such messages yields three entries.
            String query =
                    "SELECT ft.retry_count, m.content, m.contentType, m.conversation_id, c.convName, m.sent, m.id FROM failed_transactions as ft, messages as m, conversations as c where " +
                            "ft.payload = m.conversation_id " +
                            " AND ft.payload = c.id" +
                            " AND (m.sent = 2 OR m.sent = 3)";
            String[] selectionArgs = new String[]{};

            SQLiteDatabase sqLiteDatabase = DBHelper.getReadableDatabase();

            Cursor cursor = sqLiteDatabase.rawQuery(query, selectionArgs);
            try {
            while (cursor.moveToNext()) {
                String message = cursor.getString(1);
                String type = cursor.getString(2);
                // The value holds the upper-cased content type, which the attachment pass below
                // compares against TEXT.
                Entry e = new Entry(message, type.toUpperCase());
                e.setId(cursor.getInt(6));
                e.setObject("failed_transactions");

                int sentStatus = cursor.getInt(5);
                // Sent state 2 means the message will be retried; the only other state the query
                // admits is 3, shown as failed.
                if (sentStatus == 2)
                    e.setExtra1("Will Retry");
                else
                    e.setExtra1("Failed");
                list.add(e);
            }
            } finally {
                // Closing in finally frees the cursor even when reading a row throws.
                cursor.close();
            }

            for (Entry e : list) {
                // Only non-text messages have their key replaced with the upload retry count from
                // the first matching attachment row.
                if (!e.getValue().equalsIgnoreCase("TEXT")) {
                    String attachmentQuery = "SELECT progress, tryCount from attachments where message_id = " + e.getId();
                    String[] attachmentSelectionArgs = new String[]{};
                    SQLiteDatabase db = DBHelper.getReadableDatabase();
                    Cursor c = db.rawQuery(attachmentQuery, attachmentSelectionArgs);
                    if (c.moveToFirst()) {
                        e.setKey("Upload retries: " + c.getInt(1));
                        // A try count of exactly 3 overrides the earlier status, for example
                        // turning Will Retry into Failed. Won't Retry.
                        if (c.getInt(1) == 3) {
                            e.setExtra1("Failed. Won't Retry.");
                        }
                    }
                    c.close();
                }
            }

        /*Fetch read acks pending*/
            String readAckQuery = "select count(*) from failed_transactions where type = 0";
            Cursor readAckCursor = sqLiteDatabase.rawQuery(readAckQuery, null);
            int pendingReadAcks = 0;
            if (readAckCursor.moveToFirst()) {
                pendingReadAcks = readAckCursor.getInt(0);
            }
            readAckCursor.close();
            // A zero count adds no row, so the ack line appears only when acks are pending.
            if (pendingReadAcks > 0) {
                Entry readAckEntry = new Entry("Pending Acks", pendingReadAcks + "");
                list.add(readAckEntry);
            }

            // The placeholder appears only when there are no failed messages and no pending acks.
            if (list.size() == 0) {
                Entry emptyEntry = new Entry("No pending messages", "-");
                list.add(emptyEntry);
            }
        } catch (Exception e) {
            // The exception is logged and not rethrown, so the caller receives a partial list.
            LogUtils.crashlyticsLog(e);
        }
        return list;
    }

}
