/*
 * Processes queued GCM pushes on JobIntentService's background thread. When both an auth token and
 * a GCM registration id are stored, a data message first starts message polling. It is then routed
 * by its "type" extra to MessageTypeHandlers or, if it has no type but carries a "gcm_native" JSON
 * payload, to MessagePushHandler. Helpers build the intent a notification opens, wrap chat screens
 * in a back stack rooted at TabActivity, and post one replaceable notification. The static
 * lastNotification timestamp makes any notification posted within fifteen seconds of the last
 * sounding one silent.
 */
package com.alrerel.android.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.alrerel.android.R;
import com.alrerel.android.common.NotificationDisplayManager;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.controllers.MessagePushHandler;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.gcm.json.GcmPnNative;
import com.alrerel.android.model.Chat;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.pubnub.json.ModelMessage;
import com.alrerel.android.serializer.CardInputDeserializer;
import com.alrerel.android.ui.AbstractBaseActivity;
import com.alrerel.android.ui.ChatActivity;
import com.alrerel.android.ui.TabActivity;
import com.alrerel.android.utils.BundleBuilder;
import com.alrerel.android.utils.PollUtils;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.TabCountPrefHelper;
import com.alrerel.android.utils.Ui;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.TimeZone;

import org.parceler.Parcels;

import timber.log.Timber;

public class GCMIntentService extends JobIntentService {
    /**
     * Singleton used to look up stored conversations for incoming pushes.
     */
    ConversationManager mConvManager = ConversationManager.getInstance();
    /**
     * Window in milliseconds inside which a new notification is posted without sound or vibration.
     */
    private static final int FIFTEEN_SECONDS = 15 * 1000;
    /**
     * UTC epoch milliseconds of the last notification allowed to sound; static so it outlives
     * service instances. Starting at 0 makes the first notification always sound.
     */
    private static long lastNotification = 0;

    /**
     * Values of the "type" extra that handleMessageByType recognises; any other value is ignored.
     */
    public interface MessageType {
        String CONTACT_JOINED = "event_contact_joined";
        String BROADCAST = "broadcast";
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Pushes are dropped unless the user is signed in and registered for GCM; the wakeful
        // intent is still released at the end.
        if (!TextUtils.isEmpty(PrefHelper.getAuthToken())
                && !TextUtils.isEmpty(PrefHelper.getGCMRegistrationId())) {
            Timber.d("in onhandle intent");
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            // Only data messages are processed; other GCM message types fall through untouched.
            String messageType = gcm.getMessageType(intent);
            if (extras != null && !extras.isEmpty()) { // has effect of unparcelling Bundle
                /*
                 * Filter messages based on message type. Since it is likely that
                 * GCM will be extended in the future with new message types, just
                 * ignore any message types you're not interested in, or that you
                 * don't recognize.
                 */
                logExtras(extras);
                if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                    // Fetch messages
                    PollUtils.startPollingAlarm(getApplicationContext());

                    // A "type" extra takes precedence over "gcm_native"; a push with neither only
                    // triggers the polling above.
                    if (extras.containsKey("type")) {
                        handleMessageByType(extras);
                    }
                    // Publish sent a gcm_native object
                    else if (extras.containsKey("gcm_native")) {
                        // Any failure while parsing or handling the payload, including a null
                        // parse result, is printed and swallowed, so execution still reaches the
                        // wakeful release below.
                        try {

                            // The native payload is parsed with the shared deserializer's Gson and
                            // set on an otherwise empty ModelMessage for the push handler.
                            GcmPnNative gcmPnNative = CardInputDeserializer.gson.fromJson(
                                    extras.getString("gcm_native"), GcmPnNative.class);
                            ModelMessage message = new ModelMessage();
                            message.setPnNative(gcmPnNative.toPnNative());

                            String title = extras.getString("title");
                            String summary = extras.getString("summary");

                            // A false return means the handler did not process the message; that
                            // case is only logged.
                            if (!MessagePushHandler.newInstance(this)
                                    .handlePush(title, summary, message)) {
                                Timber.e("Message received from GCM not handled %s",
                                       new Gson().toJson(message));
                            }

                        } catch (Throwable t) {
                            t.printStackTrace();
                        }

                    }
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GCMBroadCastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Logs the whole bundle, then each key with its value and runtime class, e.g. "type broadcast
     * (java.lang.String)".
     */
    private void logExtras(Bundle extras) {
        Timber.d("secret %s", extras.toString());
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            Timber.d("Key-Value %s", String.format("%s %s (%s)", key,
                    value.toString(), value.getClass().getName()));
        }
    }

    /**
     * Unknown types match no case and do nothing. A broadcast is counted as background when
     * AbstractBaseActivity tracks no running activity, and as foreground otherwise.
     */
    private void handleMessageByType(Bundle data) {
        String messageType = data.getString("type");
        switch (messageType) {
            case MessageType.CONTACT_JOINED:
                MessageTypeHandlers.ContactJoined cj = new MessageTypeHandlers.ContactJoined(this, data);
                cj.handle();
                break;
            case MessageType.BROADCAST:
                MessageTypeHandlers.Broadcast bcast = new MessageTypeHandlers.Broadcast(this, data);
                bcast.handle();
                if(AbstractBaseActivity.runningActivitiesCount == 0) {
                    PrefHelper.increaseBG_GCM_BroadcastCount();
                } else {
                    PrefHelper.increaseFG_GCM_BroadcastCount();
                }
                break;

        }
    }

    /**
     * Chooses where a native push's notification leads. If a user is present and conversation.mode
     * is false, it uses the conversation matched by layer id and secret. Otherwise, with a
     * conversation present, it looks the conversation up by uuid and skips muted ones. When no
     * stored conversation is found, the notification opens TabActivity without a back stack.
     */
    private void displayMessageChannelNotification(Bundle extras) {
        Gson gson = new Gson();
        GcmPnNative pnNative = gson.fromJson(extras.getString("gcm_native"), GcmPnNative.class);

        String summary = extras.getString("summary");
        String title = extras.getString("title");
        if (pnNative.user != null && !pnNative.conversation.mode) {
            Conversation conVer = mConvManager
                    .getConversationByLayerIdAndSecret(pnNative.user.getLayerId(), pnNative.secret);
            if (conVer != null) {
                displayNotification(title, summary, getPendingIntent(this, conVer), true);
            } else {
                // Clear-top brings an existing TabActivity forward instead of stacking a new one.
                Intent intent = new Intent(this, TabActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                displayNotification(title, summary, intent, false);
            }

        }
        // Group
        else if (pnNative.conversation != null) {
            Conversation conVer = mConvManager.getConversation(pnNative.conversation.uuid);
            if (conVer != null) {
                if(!conVer.isMuted()) {
                    displayNotification(title, summary, getPendingIntent(this, conVer), true);
                }
            } else {
                Intent intent = new Intent(this, TabActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                displayNotification(title, summary, intent, false);
            }
        }
    }

    /**
     * Returns a plain Intent, not a PendingIntent. Secret chats go through Chat.Builder. Group
     * chats get a ChatActivity intent with mode 102. One-to-one chats get mode 101 with the
     * contact wrapped by Parceler. A one-to-one chat whose contact is unknown gets a TabActivity
     * intent instead.
     */
    public static Intent getPendingIntent(Context context, Conversation conv) {
        Intent intent = null;
        if (conv.isSecret()) {
            intent = new Chat.Builder().isSecret(true)
                    .setMembers(conv)
                    .setConvTableId(conv.getId())
                    .setChatId(conv.getUuid())
                    .setTitle(conv.getConvName())
                    .setDisplayMode(103)
                    .isFromNotification(true)
                    .build().getIntent(context);
        } else {
            intent = new Intent(context, ChatActivity.class);
            // TODO Limit info passed in an intent to a Parcelable
            if (conv.isGroup()) {
                // convId is the numeric table id as a string, e.g. id 42 becomes "42".
                intent.putExtras(new BundleBuilder()
                        .putInt("mode", 102)
                        .putString("uuid", conv.getUuid())
                        .putString("title", conv.getConvName())
                        .putString("convId", String.valueOf(conv.getId()))
                        .putBoolean("fromNotification", true)
                        .build());
            } else {
                // One-to-one chats find their contact by the conversation's layer id.
                AlrerelContact contact = ContactsManager.getInstance().getContactByLayerId(conv.getLayerId());
                if (contact != null) {
                    intent.putExtras(new BundleBuilder()
                            .putString("uuid", contact.getUuid())
                            .putInt("mode", 101)
                            .putParcelable("contact", Parcels.wrap(contact))
                            .putBoolean("group", false)
                            .putString("convId", String.valueOf(conv.getId()))
                            .putBoolean("fromNotification", true)
                            .build());
                } else {
                    // Unknown contact: fall back to the main screen
                    intent = new Intent(context, TabActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    return intent;
                }
            }
        }

        return intent;

    }

    /**
     * Builds an artificial back stack for the activity.
     */
    public static PendingIntent buildBackStackForChatScreens(Context context, Intent source) {
        TaskStackBuilder builder = TaskStackBuilder.create(context);
        // Application's main activity will be at the bottom of the back stack
        builder.addNextIntentWithParentStack(new Intent(context, TabActivity.class))
                .addNextIntent(source);

        // With request code 0 and FLAG_CANCEL_CURRENT, an older matching PendingIntent is
        // cancelled before the new one is made. An older notification's tap target then stops
        // working, and only the newest extras are used.
        return builder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Resolves the activity the intent would start and reports whether it is TabActivity, which
     * needs no artificial back stack.
     */
    private boolean isRootActivity(Intent intent) {
        ComponentName cn = intent.resolveActivity(getPackageManager());
        return cn.getClassName().equals(TabActivity.class.getName());
    }

    /**
     * Posts under a fixed id, replacing any previous notification, and throttles alerts. If less
     * than FIFTEEN_SECONDS has passed since the last sounding notification, it posts silently and
     * keeps the old timestamp. For example, with lastNotification at 100000, a call at 110000 is
     * silent (10000 < 15000), while one at 116000 sounds and moves lastNotification to 116000.
     */
    private void displayNotification(String title, String summary,
                                     Intent intent, boolean preserveBackStack) {

        Uri alarmSound = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder nBuilder;
        // A null intent becomes an empty one so a PendingIntent can still be built.
        if (intent == null) intent = new Intent();

        PendingIntent penIntent;
        boolean stopDefaultSoundPlaying = false;
        // Epoch milliseconds do not depend on the calendar's zone, so UTC only fixes the calendar,
        // not the value.
        long timeNow = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                .getTimeInMillis();
        Timber.d("TimeN: %s",  timeNow + " " + +lastNotification);
        if ((timeNow - lastNotification) < FIFTEEN_SECONDS) {
            stopDefaultSoundPlaying = true;
            Timber.d("TimeN: %s",  "Silent");
        } else {
            lastNotification = timeNow;
        }

        // Chat screens get an artificial back stack; the root activity is opened directly
        if (preserveBackStack && !isRootActivity(intent)) {
            penIntent = buildBackStackForChatScreens(this, intent);
        } else {
            penIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
        }
        // Not ongoing, so the user can swipe it away and a tap auto-cancels it.
        boolean isOngoing = false;
        int totalUnreadCount = TabCountPrefHelper.getTotalUnreadCount();
               // The summary line picks the plural form for the total unread count and also passes
               // that count as the format argument.
               CharSequence  summaryS = getResources().getQuantityString(R.plurals.unread_sentence, totalUnreadCount, totalUnreadCount);


        nBuilder = new NotificationCompat.Builder(this,
                NotificationDisplayManager.getChannelId())
                .setContentTitle(title)
                .setContentText(summary).setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(penIntent)
                .setPriority(Notification.PRIORITY_HIGH).setOngoing(isOngoing)
                .setAutoCancel(!isOngoing)
                .setCategory("msg")
                .setStyle(new NotificationCompat.BigTextStyle().setSummaryText(summaryS).bigText(summary));

        // The icon helper returns the builder, which is then built.
        Notification notify = NotificationDisplayManager.setNotificationIconStatic(getApplicationContext(), nBuilder)
                .build();

        // Sound and vibration are added after build; in the silent case defaults is cleared to 0,
        // so no default sound, vibration or lights apply.
        if (!stopDefaultSoundPlaying) {
            notify.defaults |= Notification.DEFAULT_VIBRATE;
            notify.sound = alarmSound;
        } else notify.defaults = 0;

        notify.flags |= Notification.FLAG_AUTO_CANCEL;
        notify.flags |= Notification.FLAG_SHOW_LIGHTS;

        // LED blinks in pacific_blue, 500 ms on and 1500 ms off, enabled by FLAG_SHOW_LIGHTS
        // above.
        notify.ledARGB = getResources().getColor(R.color.pacific_blue);
        notify.ledOffMS = 1500; // TODO Const
        notify.ledOnMS = 500;
        NotificationManager notiManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The old notification with this id is cancelled and then re-posted.
        // MessageTypeHandlers.createBroadcastNotification uses the same id, so message and
        // broadcast notifications replace each other.
        Ui.cancelNotificationIfAny(this, 2111101276);

        notiManager.notify(2111101276,
                notify);
    }
}
