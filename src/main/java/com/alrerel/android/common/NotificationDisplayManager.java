package com.alrerel.android.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.gcm.GCMIntentService;
import com.alrerel.android.gcm.MessageTypeHandlers;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.common.UnreadNotification;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.pubnub.json.ModelBroadcast;
import com.alrerel.android.pubnub.json.ModelMessage;
import com.alrerel.android.pubnub.json.NodeConversation;
import com.alrerel.android.ui.TabActivity;
import com.alrerel.android.utils.TabCountPrefHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Shows the app's system notifications and keeps the unread message notifications that feed them.
 */
public class NotificationDisplayManager {

    private static final String CHANNEL_ID = "alrerel_messages";
    /**
     * Ids shared with the other notification code: messages and broadcasts replace each other,
     * generic ones (contact joined) stand apart, and the connectivity ones are cancelled when the
     * network returns.
     */
    private static final int MESSAGE_ID = 2111101276;
    private static final int GENERIC_ID = 2111101275;
    private static final int SIGNUP_VERIFIED_ID = 2111101277;
    private static final int CONNECTION_FAILED_ID = 2111101280;
    private static final int FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    private static NotificationDisplayManager sInstance;

    public static synchronized NotificationDisplayManager getInstance() {
        if (sInstance == null) {
            sInstance = new NotificationDisplayManager();
        }
        return sInstance;
    }

    /**
     * The channel all notifications are posted on; created on first use on O and later.
     */
    public static String getChannelId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context c = AlrerelApp.getContext();
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, c.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH);
            ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        return CHANNEL_ID;
    }

    public static NotificationCompat.Builder setNotificationIconStatic(Context context, NotificationCompat.Builder builder) {
        return builder.setSmallIcon(R.drawable.ic_launcher)
                .setColor(ContextCompat.getColor(context, R.color.pacific_blue));
    }

    /**
     * Keeps a message that is not read yet, so the notification can list it.
     */
    public void addUnreadNotification(String title, String summary, ModelMessage.PnNative pnNative) {
        UnreadNotification n = new UnreadNotification();
        n.setTitle(title);
        n.setSummary(summary);
        if (pnNative.conversation != null) {
            n.setConv_uuid(pnNative.conversation.uuid);
            n.setConv_mode(pnNative.conversation.mode);
        }
        if (pnNative.message != null) {
            n.setMsg_uuid(pnNative.message.uuid);
            n.setContent_type(pnNative.message.contentType);
            n.setSecret(pnNative.message.secret);
        }
        if (pnNative.user != null) {
            n.setUser_layer_id(pnNative.user.layerId);
        }
        n.setCreated_at(pnNative.createdAt);
        try {
            DBHelper.create(n);
        } catch (SQLException e) {
            Timber.e(e, "Unable to store unread notification");
        }
    }

    public List<UnreadNotification> getAllUnreadNotification() {
        try {
            return DBHelper.getAllByOrder(UnreadNotification.class, "id", false);
        } catch (SQLException e) {
            Timber.e(e, "Unable to load unread notifications");
            return new ArrayList<>();
        }
    }

    /**
     * Drops the unread notifications of messages seen since, then updates the tab counts and
     * removes the message notification when nothing is left unread.
     */
    public void refreshNotificationCounts() {
        try {
            DBHelper.getDao(UnreadNotification.class).updateRaw(
                    "DELETE FROM unread_notification WHERE msg_uuid IN (SELECT uuid FROM messages WHERE seen = 1)");
        } catch (SQLException e) {
            Timber.e(e, "Unable to refresh unread notifications");
        }
        ConversationManager.getInstance().updateTabCount();
        if (getAllUnreadNotification().isEmpty()) {
            cancel(MESSAGE_ID);
        }
    }

    /**
     * System notification for a chat message, with sound; opens the chat.
     */
    public void displayNotification(String title, String summary, ModelMessage message) {
        showMessage(title, summary, message, true);
    }

    /**
     * The same notification while the app is open, without sound or vibration.
     */
    public void displayInAppNotification(String title, String summary, ModelMessage message) {
        showMessage(title, summary, message, false);
    }

    /**
     * Nothing is shown for a muted conversation; one not stored yet opens the main screen.
     */
    private void showMessage(String title, String summary, ModelMessage message, boolean alert) {
        NodeConversation nc = message.getConversation();
        Conversation conv = null;
        if (nc != null) {
            conv = nc.mode ? ConversationManager.getInstance().getConversation(nc.uuid)
                    : ConversationManager.getInstance().getConversationByServerConvUUID(nc.uuid);
        }
        if (conv != null && conv.isMuted()) {
            return;
        }
        Intent intent = conv != null ? GCMIntentService.getPendingIntent(context(), conv)
                : new Intent(context(), TabActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        List<UnreadNotification> unread = getAllUnreadNotification();
        int unreadCount = TabCountPrefHelper.getTotalUnreadCount();
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle()
                .setSummaryText(context().getResources().getQuantityString(R.plurals.unread_sentence, unreadCount, unreadCount));
        for (int i = 0; i < unread.size() && i < 5; i++) {
            style.addLine(unread.get(i).getTitle() + ": " + unread.get(i).getSummary());
        }
        if (unread.isEmpty()) {
            style.addLine(summary);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context(), getChannelId())
                .setContentTitle(title)
                .setContentText(summary)
                .setContentIntent(TabActivity.class.getName().equals(intent.getComponent().getClassName())
                        ? PendingIntent.getActivity(context(), 0, intent, FLAGS)
                        : GCMIntentService.buildBackStackForChatScreens(context(), intent))
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setNumber(unreadCount)
                .setStyle(style);
        if (!alert) {
            builder.setOnlyAlertOnce(true);
        } else if (conv != null && !TextUtils.isEmpty(conv.getNotificationUri())) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                    .setSound(Uri.parse(conv.getNotificationUri()));
        } else {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH).setDefaults(NotificationCompat.DEFAULT_ALL);
        }
        notify(MESSAGE_ID, setNotificationIconStatic(context(), builder));
    }

    /**
     * Notification for a new broadcast card; opens the broadcasts tab.
     */
    public void displayNotification(ModelBroadcast broadcast) {
        ModelBroadcast.Card card = broadcast.getCard();
        Bundle data = new Bundle();
        String sender = card.getSender() != null && card.getSender().displayName != null ? card.getSender().displayName : "";
        data.putString("title", context().getString(R.string.broadcast_card_from) + " " + sender);
        data.putString("summary", card.headline);
        Intent intent = new Intent(context(), TabActivity.class).putExtra("tab_position", 0)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        MessageTypeHandlers.createBroadcastNotification(context(), data,
                PendingIntent.getActivity(context(), 3000, intent, FLAGS));
    }

    public void displayGenericNotification(String title, String text, PendingIntent intent) {
        notify(GENERIC_ID, setNotificationIconStatic(context(), new NotificationCompat.Builder(context(), getChannelId())
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)));
    }

    public void createAndDisplayConnectionFailedNotification() {
        Intent intent = new Intent(context(), TabActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notify(CONNECTION_FAILED_ID, setNotificationIconStatic(context(), new NotificationCompat.Builder(context(), getChannelId())
                .setContentTitle(context().getString(R.string.app_name))
                .setContentText(context().getString(R.string.no_connection))
                .setContentIntent(PendingIntent.getActivity(context(), 0, intent, FLAGS))
                .setAutoCancel(true)));
    }

    /**
     * Shown when the sign-up is verified while the app is in the background; brings it back.
     */
    public void createAndDisplaySignupVerifiedNotification() {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        String appName = context().getString(R.string.app_name);
        notify(SIGNUP_VERIFIED_ID, setNotificationIconStatic(context(), new NotificationCompat.Builder(context(), getChannelId())
                .setContentTitle(appName)
                .setContentText(String.format(context().getString(R.string.verified_user), appName))
                .setContentIntent(intent == null ? null : PendingIntent.getActivity(context(), 0, intent, FLAGS))
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)));
    }

    public void cancel(int... ids) {
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        for (int id : ids) {
            manager.cancel(id);
        }
    }

    private static Context context() {
        return AlrerelApp.getContext();
    }

    private void notify(int id, NotificationCompat.Builder builder) {
        ((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
    }
}
