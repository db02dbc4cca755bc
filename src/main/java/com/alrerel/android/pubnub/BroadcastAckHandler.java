/*
 * Parses a broadcast_ack payload and looks up the local broadcast card by the acked uuid. If that
 * card exists and is not yet acknowledged, it marks the card read through BroadcastManager and
 * sends two UI broadcasts: one reloads that card's broadcasts and one recounts unread items. A
 * missing payload, an unknown card and an already acknowledged card all end the call with no
 * effect. A database error is only logged.
 */
package com.alrerel.android.pubnub;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.broadcasts.BroadcastManager;
import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.broadcasts.BroadcastCard;
import com.alrerel.android.pubnub.json.ModelBroadcastAck;
import com.alrerel.android.utils.Ui;
import com.google.common.collect.Lists;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.sql.SQLException;

import timber.log.Timber;

/**
 * Key broadcast_ack: a broadcast card was read on another device, so it is marked read here too.
 */
public class BroadcastAckHandler implements PubnubMessageHandler {

    /**
     * Snake_case naming maps JSON keys such as broadcast_uuid onto camelCase fields such as
     * broadcastUuid.
     */
    private static final Gson sParser = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    @Override
    public void handle(String json, String key) {
        ModelBroadcastAck ack = sParser.fromJson(json, ModelBroadcastAck.class);
        Timber.d("Parsed Message broadcast ack: %s", json);
        // Gson returns null for empty input, and a payload without the broadcast_ack object leaves
        // broadcastAck null; both cases are ignored.
        if (ack == null || ack.broadcastAck == null) {
            return;
        }
        try {
            BroadcastCard card = DBHelper.getByFieldValue(BroadcastCard.Columns.UUID, ack.broadcastAck.broadcastUuid, BroadcastCard.class);
            // The acknowledged check keeps a repeated ack from marking the card read again and
            // from re-sending the reload and unread-count broadcasts.
            if (card != null && !card.isAcknowledged()) {
                // markAsRead takes a list of uuids and the sender's id; here the list holds only
                // this card.
                BroadcastManager.getInstance().markAsRead(Lists.newArrayList(card.getUuid()), card.getSender().getId());
                Ui.sendBroadcast(AlrerelApp.getContext(), IntentFactory.reloadBroadcasts(card));
                Ui.sendBroadcast(AlrerelApp.getContext(), IntentFactory.unreadCountChanged());
            }
        } catch (SQLException e) {
            Timber.e(e, "Unable to apply broadcast ack");
        }
    }
}
