/*
 * Lists the attachments of one conversation. loadInBackground selects the ids of non-deleted
 * attachments of nine types whose messages are not deleted, newest first. It then loads each
 * attachment by id through DBHelper and refreshes its message and, if there is one, its contact.
 * The list is cached and delivered again on restart. It is reloaded when the content has changed
 * or nothing is cached.
 */
package com.alrerel.android.ui.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;

import com.alrerel.android.common.MessageContentType;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Attachment;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * The files, media, contacts, locations, voice notes and forms shared in one conversation, newest
 * first, each with its message and sender read in.
 */
public class ConversationFilesLoader extends AsyncTaskLoader<List<Attachment>> {

    private final String mConversationId;
    private List<Attachment> mData;

    /**
     * The conversation id is the table id; the screen has already resolved it from the contact.
     */
    public ConversationFilesLoader(Context context, String conversationId, AlrerelContact contact) {
        super(context);
        mConversationId = conversationId;
    }

    @Override
    public List<Attachment> loadInBackground() {
        List<Attachment> attachments = new ArrayList<>();
        // The nine placeholders take the nine type values in order; voice notes are matched by the
        // plain string "Voice Memo".
        Cursor cursor = DBHelper.getReadableDatabase().rawQuery("SELECT a.id FROM attachments a"
                + " JOIN messages m ON a.message_id = m.id WHERE m.conversation_id = ? AND m.deleted = 0"
                + " AND a.deleted = 0 AND a.attachmentType IN (?, ?, ?, ?, ?, ?, ?, ?, ?) ORDER BY a.createdAt DESC",
                new String[]{mConversationId, MessageContentType.IMAGE.value(), MessageContentType.PHOTO.value(),
                        MessageContentType.VIDEO.value(), MessageContentType.AUDIO.value(), "Voice Memo",
                        MessageContentType.FILE.value(), MessageContentType.CONTACT.value(),
                        MessageContentType.LOCATION.value(), MessageContentType.FORM.value()});
        try {
            while (cursor.moveToNext()) {
                // There is one lookup per row, so a conversation with n attachments costs n + 1
                // queries, plus the refreshes.
                Attachment attachment = DBHelper.getById(cursor.getLong(0), Attachment.class);
                DBHelper.refresh(attachment.getMessage());
                if (attachment.getContact() != null) {
                    DBHelper.refresh(attachment.getContact());
                }
                attachments.add(attachment);
            }
        } catch (Exception e) {
            Timber.e(e, "Loading conversation files failed");
        } finally {
            cursor.close();
        }
        return attachments;
    }

    @Override
    public void deliverResult(List<Attachment> data) {
        mData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }
        // takeContentChanged reports a change that was flagged while the loader was stopped.
        if (takeContentChanged() || mData == null) {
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
        mData = null;
    }
}
