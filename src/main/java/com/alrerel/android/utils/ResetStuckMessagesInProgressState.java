package com.alrerel.android.utils;

import android.os.AsyncTask;

import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.j256.ormlite.stmt.UpdateBuilder;

import timber.log.Timber;

/**
 * A message left in the sending state (sent = 3) when the service stopped is marked failed
 * (sent = 2), so it can be retried.
 */
public class ResetStuckMessagesInProgressState extends AsyncTask<Void, Void, Integer> {

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            UpdateBuilder<ChatMessage, ?> builder = DBHelper.getDao(ChatMessage.class).updateBuilder();
            builder.updateColumnValue("sent", 2);
            builder.where().eq("sent", 3);
            return builder.update();
        } catch (Exception e) {
            Timber.e(e, "Unable to reset messages stuck in sending");
            return 0;
        }
    }

    @Override
    protected void onPostExecute(Integer count) {
        Timber.d("Messages reset from sending to failed: %s", count);
    }
}
