/*
 * Handles typed GCM data pushes and builds their notifications. ContactJoined parses the pushed
 * user, hands it to ContactsManager, posts a notification opening TabActivity at tab 2, and
 * broadcasts a contact-joined intent. Broadcast parses the pushed card; a background Bolts task
 * then checks the database for the card's uuid and saves it. Only for a card not seen before does
 * the task post a delivery acknowledgement, show a notification and broadcast reload and
 * unread-count intents. JSON_PARSER is the shared Gson setup for both payloads.
 */
package com.alrerel.android.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import bolts.Task;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.broadcasts.BroadcastManager;
import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.common.NotificationDisplayManager;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.broadcasts.BroadcastCard;
import com.alrerel.android.pubnub.AlrerelMessengerService;
import com.alrerel.android.pubnub.json.ModelBroadcast;
import com.alrerel.android.pubnub.json.ModelContactJoined;
import com.alrerel.android.request.model.DeliveryAckRequest;
import com.alrerel.android.ui.TabActivity;
import com.alrerel.android.utils.CollectionAdapter;
import com.alrerel.android.utils.TabCountPrefHelper;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.Collection;
import java.util.concurrent.Callable;

import timber.log.Timber;

public class MessageTypeHandlers {
    /**
     * Maps snake_case keys to camelCase fields (e.g. "first_name" to firstName), parses dates with
     * Utils.TIMESTAMP_DATE_FORMAT, and reads collections through CollectionAdapter.
     */
    static final Gson JSON_PARSER = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .setDateFormat(Utils.TIMESTAMP_DATE_FORMAT)
            .registerTypeHierarchyAdapter(Collection.class, new CollectionAdapter())
            .create();

    /**
     * Builds but does not post a notification from the bundle's "title" and "summary", with
     * default sound, vibration and auto-cancel; the caller picks the id.
     */
    public static Notification createNotification(Context context, Bundle data, PendingIntent pendingIntent) {
        NotificationCompat.Builder builder =  new NotificationCompat.Builder(context, NotificationDisplayManager.getChannelId())
                .setContentTitle(data.getString("title"))
                .setContentText(data.getString("summary")).
                        setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pendingIntent)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        NotificationDisplayManager.setNotificationIconStatic(context, builder);

        Notification notification = builder.build();


        // OR-ing after build adds vibration without dropping defaults the builder already set.
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;



        return notification;
    }

    /**
     * Builds and also posts a broadcast notification, returning it. If the title starts with
     * broadcast_card_from, String.replace swaps every occurrence of that text, not only the
     * leading one, for broadcast_from. It posts under the same fixed id as GCMIntentService's
     * message notifications, so each replaces the other.
     */
    public static Notification createBroadcastNotification(Context context, Bundle data, PendingIntent pendingIntent) {
        String title = data.getString("title");
        if(title.startsWith(context.getString(R.string.broadcast_card_from))) {
            title = title.replace(context.getString(R.string.broadcast_card_from), context.getString(R.string.broadcast_from));
        }
        boolean isOngoing = false;
        NotificationCompat.Builder notiBuilder;
        int totalUnreadCount = TabCountPrefHelper.getTotalUnreadCount();
        // The summary line reports the total unread count through the plural resource.
        CharSequence summaryS = context.getResources().getQuantityString(R.plurals.unread_sentence, totalUnreadCount, totalUnreadCount);


        Uri alarmSound = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        notiBuilder = new NotificationCompat.Builder(context, NotificationDisplayManager.getChannelId())
                .setContentTitle(title)
                .setContentText(data.getString("summary")).setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_HIGH).setSound(alarmSound).setOngoing(isOngoing)
                .setAutoCancel(!isOngoing).setCategory("msg")
                .setStyle(new NotificationCompat.BigTextStyle().setSummaryText(summaryS).bigText(data.getString("summary")));


        NotificationDisplayManager.setNotificationIconStatic(context, notiBuilder);

        Notification notify = notiBuilder.build();
        notify.defaults |= Notification.DEFAULT_VIBRATE;
        notify.flags |= Notification.FLAG_AUTO_CANCEL;
        notify.flags |= Notification.FLAG_SHOW_LIGHTS;
        // Same LED pattern as message notifications: 500 ms on, 1500 ms off.
        notify.ledARGB = context.getResources().getColor(R.color.pacific_blue);
        notify.ledOffMS = 1500; // TODO Const
        notify.ledOnMS = 500;


        // Takes the manager from Utils rather than from the passed context.
        NotificationManager notiManager = (NotificationManager) Utils.getSystemService(Context.NOTIFICATION_SERVICE);

        Ui.cancelNotificationIfAny(context, 2111101276);
        notiManager.notify(2111101276, notify);

        return notify;
    }

    /**
     * Handles an event_contact_joined push held in the given bundle.
     */
    public static class ContactJoined {

        Context mContext;
        Bundle mData;

        public ContactJoined(Context context, Bundle data) {
            mContext = context;
            mData = data;
        }

        public void handle() {
            String userJson = mData.getString("user", null);
            // A push without a "user" JSON string is ignored: no contact update and no
            // notification.
            if (TextUtils.isEmpty(userJson)) return;

            // The parsed user is stored; the notification text comes from the push title and
            // summary.
            ContactJoinedUser joinedUser = JSON_PARSER.fromJson(userJson, ContactJoinedUser.class);
            Timber.d("!@#$Parsed Message Contact: %s", joinedUser);
            ContactsManager.getInstance().updateAlrerelInfo(joinedUser.toContact());

            // TODO add back stack for multiple contact join events.
            Notification notif = createNotification(mContext, mData, getPendingIntent());

            NotificationManager notiManager = (NotificationManager) Utils.getSystemService(Context.NOTIFICATION_SERVICE);
            // Contact-joined notifications use their own fixed id, so a newer one replaces an
            // older one but not message notifications.
            notiManager.notify(2111101275, notif);
            Ui.sendBroadcast(mContext, IntentFactory.contactJoined());
        }

        /**
         * Opens TabActivity at tab_position 2, clearing activities above it, in a new task.
         * Broadcast.getPendingIntent uses the same target and request code 3000, and extras do not
         * count in PendingIntent matching. Both therefore share one PendingIntent, and with
         * FLAG_UPDATE_CURRENT the latest call's tab_position applies to both.
         */
        public PendingIntent getPendingIntent() {
            Intent i = new Intent(mContext, TabActivity.class);
            i.putExtra("tab_position", 2);

            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
             i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pI = PendingIntent.getActivity(mContext, 3000, i,  PendingIntent.FLAG_UPDATE_CURRENT);
            return pI;
        }

        /**
         * Gson target for the "user" JSON; under the snake_case policy "joined_date" fills
         * joinedDate, and missing numeric keys stay 0.
         */
        public class ContactJoinedUser {
            String firstName, lastName, layerId, phone, email;
            long joinedDate, alrerelId;

            /**
             * alrerelId becomes its decimal string even when zero; joinedDate is set only when
             * positive.
             */
            public ModelContactJoined.PnNative.Contact toContact() {
                ModelContactJoined.PnNative.Contact contact = new ModelContactJoined.PnNative.Contact();
                contact.setFirstName(firstName);
                contact.setLastName(lastName);
                contact.setLayerId(layerId);
                contact.setPhone(phone);
                contact.setEmail(email);
                contact.setAlrerelId(String.valueOf(alrerelId));

                if (joinedDate > 0) {
                    contact.setJoinedDate(String.valueOf(joinedDate));
                }

                return contact;
            }
        }

    }

    /**
     * Handles a broadcast push carrying a "card" JSON string.
     */
    public static class Broadcast {
        Context mContext;
        Bundle mData;

        public Broadcast(Context context, Bundle data) {
            mContext = context;
            mData = data;
        }

        public void handle() {
            String bcJson = mData.getString("card", null);
            // Without a "card" extra nothing is stored, acknowledged or shown.
            if (bcJson != null) {
                // Build object and store the broadcast
                final ModelBroadcast.Card card = JSON_PARSER.fromJson(bcJson, ModelBroadcast.Card.class);
                final ModelBroadcast bCard = new ModelBroadcast();
                bCard.setCard(card);
                // callInBackground returns at once, so handle() finishes before the card is saved.
                Task.callInBackground(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        boolean newBroadcast = true;

                        // If the uuid lookup throws, newBroadcast stays true and the card is
                        // treated as new.
                        try {
                            BroadcastCard existing = DBHelper
                                    .getByFieldValue("uuid", card.getUuid(), BroadcastCard.class);
                            if(existing == null)
                                newBroadcast = true;
                            else
                                newBroadcast = false;
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }

                        // The card is saved whether new or not; a repeated uuid gets no
                        // acknowledgement, notification or broadcasts.
                        BroadcastManager.getInstance().saveBroadcast(bCard);
                        if(newBroadcast) {
                            // saveDeliveryAck is called with the card uuid and 1, and its returned
                            // model is posted on the default EventBus.
                            DeliveryAckRequest.DeliveryAckModel deliveryAck =
                                    AlrerelMessengerService.saveDeliveryAck(card.getUuid(), 1);
                            EventBus.getDefault().post(deliveryAck);
                            NotificationDisplayManager.getInstance().displayNotification(bCard);
                            // The reload intent is keyed by the card sender's id.
                            Ui.sendBroadcast(AlrerelApp.getContext(), IntentFactory.reloadBroadcasts(bCard.card.getSender().getId()));
                            Ui.sendBroadcast(AlrerelApp.getContext(), IntentFactory.unreadCountChanged());
                        }
                        return null;
                    }
                });


            }
        }

        /**
         * Same target and request code as ContactJoined's, but tab_position 0.
         */
        public PendingIntent getPendingIntent() {
            Intent i = new Intent(mContext, TabActivity.class);
            i.putExtra("tab_position",0);

            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pI = PendingIntent.getActivity(mContext, 3000, i,  PendingIntent.FLAG_UPDATE_CURRENT);
            return pI;
        }
    }
}
