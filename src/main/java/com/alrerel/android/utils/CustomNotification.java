/*
 * Reads and changes the notification tone for either one contact or one group conversation,
 * depending on which constructor built the object. The flag mIsGroup decides whether
 * ConversationManager or ContactsManager stores a new tone, and which entity supplies the current
 * one. The current tone URI falls back to the system default notification sound. It feeds both the
 * tone picker and the file-name lookup, which reads the media title through the content resolver.
 */
package com.alrerel.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.alrerel.android.R;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Conversation;

import timber.log.Timber;

public class CustomNotification {
    public static final int NOTIFICATION_TONE_REQUEST = 5;
    /**
     * Set only by the constructors. Only the manager matching this flag is assigned, so the other
     * one stays null.
     */
    boolean mIsGroup = false;
    private ContactsManager mContactsManager;
    private ConversationManager mConversationManager;
    private Context mContext;

    private AlrerelContact mContact;
    private Conversation mConversation;

    /**
     * Contact mode. The contact must not be null, because getExistingNotificationUri uses it
     * without a check.
     */
    public CustomNotification(Context context, AlrerelContact contact) {
        mContext = context;
        mContact = contact;
        mContactsManager = ContactsManager.getInstance();
        mIsGroup = false;
    }

    public CustomNotification(Context context, Conversation conversation) {
        mContext = context;
        mConversation = conversation;
        mConversationManager = ConversationManager.getInstance();
        mIsGroup = true;
    }

    /**
     * A null tone is logged and ignored. Otherwise the tone's string form goes to the manager for
     * the current mode, and the returned row count is only logged.
     */
    public void setNotificationTone(Uri tone) {
        if (tone == null) {
            Timber.w("Did not get tone");
            return;
        }
        String toneUri = tone.toString();
        int rowsUpdated = 0;
        if (mIsGroup) {
            rowsUpdated = mConversationManager.changeNotificationSound(mConversation, toneUri);
        } else {
            rowsUpdated = mContactsManager.changeNotificationSound(mContact, toneUri);
        }
        Timber.d("Rows updated: " + rowsUpdated);
    }

    /**
     * Chains the two lookups: first the current tone URI, then that URI's media title.
     */
    public String getFileName() {
        Uri uri = getExistingNotificationUri();
        String filename = getFileName(uri);
        return filename;
    }

    /**
     * Get file name from uri
     */
    public String getFileName(Uri uri) {
        // Queries only the title column. Returns null if the provider gives no cursor, returns no
        // rows, or any exception is thrown, and closes the cursor in every case.
        Cursor cursor = null;
        String[] projection = new String[]{MediaStore.MediaColumns.TITLE};
        try {
            cursor = mContext.getContentResolver().query(uri, projection, null, null, null);
            if (cursor == null || cursor.getCount() == 0) {
                return null;
            }
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE);
            cursor.moveToFirst();
            String fileName = cursor.getString(column_index);
            Timber.d("filename: " + fileName);
            return fileName;
        } catch (Exception e) {
            Timber.e("Could not get file name from uri");
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public Uri getExistingNotificationUri() {
        String notificationString = null;
        if (mIsGroup) {
            // Only group mode guards against a null entity.
            notificationString = mConversation == null ? null : mConversation.getNotificationUri();
        } else {
            notificationString = mContact.getNotificationUri();
        }
        Uri notificationUri = null;
        // A null or empty stored string means no custom tone, so the system's default notification
        // tone is used instead.
        if (!TextUtils.isEmpty(notificationString)) {
            notificationUri = Uri.parse(notificationString);
        } else {
            notificationUri = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION);
        }
        return notificationUri;
    }

    public void showNotificationTonePicker(Activity activity) {
        // Opens the system tone picker limited to notification sounds, with the current tone
        // preselected. The choice comes back through the activity's result callback under request
        // code NOTIFICATION_TONE_REQUEST (5).
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, mContext.getString(R.string.tone_selector_title));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, getExistingNotificationUri());
        activity.startActivityForResult(intent, NOTIFICATION_TONE_REQUEST);
    }

}
