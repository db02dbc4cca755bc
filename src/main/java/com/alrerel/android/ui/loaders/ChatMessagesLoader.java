/*
 * Reads one conversation's messages from SQLite on a background thread and hands them to the
 * loader's client. loadInBackground runs the joined COLUMNS query, turns each row into a
 * ChatMessage and reverses the newest-first rows. It then runs a second query for the stored
 * message count and the conversation's synced flag. The last result is cached and delivered again
 * on restart. A local broadcast of a removed message marks the content as changed, so the loader
 * reloads. setChatCount and incrementChatCount only change the window for the next load.
 */
package com.alrerel.android.ui.loaders;

import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.conversations.ChatMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * Loads the newest messages of one conversation, oldest first: the last mChatCount of them, or,
 * when opened from a search, everything from the searched message on.
 */
public class ChatMessagesLoader extends AsyncTaskLoader<ChatMessagesLoader.MessagesLoaderResult> {

    /**
     * Window size until a caller or a search changes it.
     */
    private static final int DEFAULT_COUNT = 20;
    // Column order is the one ChatMessage(Cursor) reads.
    private static final String COLUMNS = "SELECT m.id, m.uuid, m.content, m.contentType, m.created_at, m.sentAt, "
            + "m.expiresAt, m.seen, m.sent, m.attachment, c.uuid, c.convName, c.type, ac.uuid, ac.layerId, "
            + "ac.displayName, ac.firstName, ac.lastName, ac.status, ac.statusUpdatedAt, a.localUri, a.serverUri, "
            + "a.attachmentName, a.attachmentType, a.size, a.mimeType, a.progress, a.createdAt, a.info, "
            + "a.videoImageServerUri, a.videoImageLocalUri, a.videoLocalUri, a.width, a.id, m.expiresIn, c.isSecret, "
            + "ac.avatar, ac.photoUri, ac.alrerelId, ac.dataVersion, c.draft_msg, a.uuid, a.link_url, "
            + "a.link_show_case_url, a.description, m.message_type, a.inputs, a.height "
            + "FROM messages m JOIN conversations c ON m.conversation_id = c.id "
            + "LEFT JOIN alrerel_contacts ac ON m.contact_id = ac.id "
            // Files uploaded with a card response are marked "no_ui"; the row shows the response.
            + "LEFT JOIN attachments a ON a.id = (SELECT MAX(id) FROM attachments WHERE message_id = m.id "
            + "AND (inputs IS NULL OR inputs <> 'no_ui')) ";

    private final String mConvUuid;
    private final String mLayerId;
    private final boolean mIsSecret;
    /**
     * Set only for the first load after the chat is opened from a search; loadInBackground clears
     * it.
     */
    private String mSearchedMsgId;
    private int mChatCount = DEFAULT_COUNT;
    /**
     * Last delivered result, kept so a restart shows it at once; cleared on reset.
     */
    private MessagesLoaderResult mResult;
    // Messages removed elsewhere (expired or cleared secret ones) leave the open chat.
    private final BroadcastReceiver mRemovedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // onContentChanged forces a load if the loader is started; otherwise it flags the
            // change for onStartLoading.
            onContentChanged();
        }
    };

    public ChatMessagesLoader(Context context, String convUuid, String layerId, boolean isSecret, String searchedMsgId) {
        super(context);
        mConvUuid = convUuid;
        mLayerId = layerId;
        mIsSecret = isSecret;
        mSearchedMsgId = searchedMsgId;
        // Registered for the loader's whole lifetime; onReset unregisters it.
        LocalBroadcastManager.getInstance(context).registerReceiver(mRemovedReceiver,
                new IntentFilter(IntentFactory.Intents.ACTION_MESSAGE_REMOVED));
    }

    public void setChatCount(int count) {
        mChatCount = count;
    }

    public void incrementChatCount(int count) {
        mChatCount += count;
    }

    @Override
    public MessagesLoaderResult loadInBackground() {
        SQLiteDatabase db = DBHelper.getReadableDatabase();
        // The conversation is the one with this uuid, or with this layer id when the uuid is not
        // known.
        String where = "WHERE " + (mConvUuid != null ? "c.uuid = ?" : "c.layerId = ?") + " AND c.isSecret = ? AND m.deleted = 0";
        // The bound key matches the column the where clause picked: the uuid when known, the layer
        // id otherwise.
        String key = mConvUuid != null ? mConvUuid : mLayerId;
        String secret = mIsSecret ? "1" : "0";
        List<ChatMessage> messages = new ArrayList<>();
        Cursor cursor;
        if (mSearchedMsgId != null) {
            // There is no limit here: every message created at or after the searched one comes
            // back, including ties on created_at. If the searched message is the 50th newest,
            // about 50 rows are returned.
            cursor = db.rawQuery(COLUMNS + where + " AND m.created_at >= (SELECT created_at FROM messages WHERE id = ?)"
                    + " ORDER BY m.created_at DESC, m.id DESC", new String[]{key, secret, mSearchedMsgId});
        } else {
            // Newest first, so LIMIT keeps the latest mChatCount messages; m.id breaks ties on
            // equal created_at.
            cursor = db.rawQuery(COLUMNS + where + " ORDER BY m.created_at DESC, m.id DESC LIMIT ?",
                    new String[]{key, secret, String.valueOf(mChatCount)});
        }
        try {
            while (cursor.moveToNext()) {
                messages.add(new ChatMessage(cursor));
            }
        } finally {
            cursor.close();
        }
        // Reversing turns the newest-first rows into oldest first for the chat.
        Collections.reverse(messages);
        if (mSearchedMsgId != null) {
            // Later loads keep at least what the search showed.
            mSearchedMsgId = null;
            // E.g. a window of 20 and a search returning 57 rows gives 57, so the next reload does
            // not drop the searched message off the top.
            mChatCount = Math.max(mChatCount, messages.size());
        }

        long total = 0;
        boolean synced = true;
        // The count covers every non-deleted message of the conversation, not only the loaded
        // window.
        Cursor info = db.rawQuery("SELECT (SELECT COUNT(*) FROM messages m WHERE m.conversation_id = c.id AND m.deleted = 0),"
                + " c.messages_synced FROM conversations c WHERE " + (mConvUuid != null ? "c.uuid = ?" : "c.layerId = ?")
                + " AND c.isSecret = ?", new String[]{key, secret});
        try {
            // When no conversation row matches, total stays 0 and synced stays true.
            if (info.moveToFirst()) {
                total = info.getLong(0);
                synced = info.getInt(1) == 1;
            }
        } finally {
            info.close();
        }
        Timber.d("Loaded %d of %d messages", messages.size(), total);
        // E.g. with 35 stored and 20 loaded, more local messages is true; with 20 stored it is
        // false.
        return new MessagesLoaderResult(messages, total > messages.size(), synced);
    }

    @Override
    public void deliverResult(MessagesLoaderResult result) {
        // A result that finishes after reset is dropped and not cached.
        if (isReset()) {
            return;
        }
        mResult = result;
        if (isStarted()) {
            super.deliverResult(result);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mResult != null) {
            deliverResult(mResult);
        }
        // Reloads when a change arrived while the loader was stopped, or when nothing is cached
        // yet.
        if (takeContentChanged() || mResult == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        mResult = null;
        // Reset ends the loader's use, so the receiver registered in the constructor is removed
        // here.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mRemovedReceiver);
    }

    public static class MessagesLoaderResult {
        private final List<ChatMessage> mMessages;
        private final boolean mMoreLocalMessages;
        private final boolean mDownloadedAllMessages;

        public MessagesLoaderResult(List<ChatMessage> messages, boolean moreLocalMessages, boolean downloadedAllMessages) {
            mMessages = messages;
            mMoreLocalMessages = moreLocalMessages;
            mDownloadedAllMessages = downloadedAllMessages;
        }

        public List<ChatMessage> getMessages() {
            return mMessages;
        }

        /**
         * Older messages are stored than were loaded.
         */
        public boolean hasMoreLocalMessages() {
            return mMoreLocalMessages;
        }

        /**
         * The conversation's whole history is on the device.
         */
        public boolean hasDownloadedAllMessages() {
            return mDownloadedAllMessages;
        }
    }
}
