package com.alrerel.android.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.alrerel.android.R;
import com.alrerel.android.common.NotificationDisplayManager;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.ui.ChatActivity;
import com.alrerel.android.utils.BundleBuilder;

import java.io.FileNotFoundException;
import java.io.InputStream;

import timber.log.Timber;

/**
 * Shows a notification for the conversation whose uuid arrives in the "conUuid" extra.
 */
public class ConversationNotificationReceiver extends BroadcastReceiver {

    private ConversationManager mConversationManager;

    @Override
    public void onReceive(Context context, Intent intent) {

        /*
            => Fetch conversation uuid from Intent
            => Fetch conversation mentioned using uuid
            => Validate the Fetched conversation
            => Display the notification
         */

        mConversationManager = ConversationManager.getInstance();
        String convUUId = intent.getStringExtra("conUuid");
        // No notification is shown when no conversation is found or the conversation is muted.
        Conversation conv = mConversationManager.getConversation(convUUId);

        // Validate conversation mute
        if (conv == null || conv.isMuted()) {
            return;
        }
        displayNotification(context, conv);

    }


    /**
     * This method handles all the processing involved in creating notification with appropriate
     * conversation objects/details
     *
     * @param context
     * @param conv
     */
    private void displayNotification(Context context, Conversation conv) {

        Uri defaultSoundUri = RingtoneManager.getDefaultUri
                (RingtoneManager.TYPE_NOTIFICATION);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so a tap opens the most recently notified conversation.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0,
                getPendingIntent(context, conv), PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notify = new NotificationCompat.Builder(context, NotificationDisplayManager.getChannelId())
                .setContentTitle(conv.getConvName())
                .setContentText(getContentMessage(context, conv))
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pIntent)
                .setSound(defaultSoundUri)
                .build();

        // Vibration is added to the defaults after build; sound was already set explicitly above.
        notify.defaults |= Notification.DEFAULT_VIBRATE;

        // Auto-cancel removes the notification once it is tapped.
        notify.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id means each new notification replaces the previous one instead of stacking.
        notificationManager.notify(2111101274, notify);

    }


    /**
     * Returns the intent to be wrapped in the notification's pending intent, with
     * information related to Conversation uuid and other fields
     *
     * @param context The Context
     * @param conv    The conversation
     * @return Intent
     */
    private Intent getPendingIntent(Context context, Conversation conv) {

        // Extras for ChatActivity: mode 102, uuid, title, and the numeric id passed as a string.
        Intent i = new Intent(context, ChatActivity.class);
        i.putExtras(new BundleBuilder()
                .putInt("mode", 102)
                .putString("uuid", conv.getUuid())
                .putString("title", conv.getConvName())
                .putString("convId", String.valueOf(conv.getId()))
                .build());

        return i;

    }


    /**
     * Returns the appropriate content message as applicable for the given conversation
     * If this conversation has no last message/content, we return the default response message for
     * this a conversation.
     *
     * @param context The context
     * @param conv    The conversation
     * @return String
     */
    private String getContentMessage(Context context, Conversation conv) {

        // Falls back to the default text when there is no last message or its content is null;
        // empty content is still shown as is.
        String defaultMessage = context.getString(R.string.conversation_notification_default_message);
        ChatMessage chatMsg = conv.getLastMessage();
        if (chatMsg != null && chatMsg.getContent() != null) {
            defaultMessage = chatMsg.getContent();
        }
        return defaultMessage;

    }


    /**
     * Returns null when the uri cannot be opened or the stream does not decode to a bitmap.
     */
    private static Bitmap getContactBitmapFromURI(Context context, Uri uri) {
        InputStream input = null;
        try {
            input = context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException fnfe) {
            Timber.e(fnfe, "fnfe");
        }
        if (input == null) {
            return null;
        }
        return BitmapFactory.decodeStream(input);
    }
}
