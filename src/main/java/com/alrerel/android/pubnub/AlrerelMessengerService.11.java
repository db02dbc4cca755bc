package com.alrerel.android.pubnub;

import android.app.Service;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import bolts.Task;

import channels.Channel;
import channels.Envelope;
import channels.IMessageCallback;
import com.alrerel.android.R;
import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.common.MessageContentType;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.events.UpdateAckEvent;
import com.alrerel.android.model.CardResponse;
import com.alrerel.android.model.ContactAttachmentData;
import com.alrerel.android.model.LocationAttachmentData;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.common.TempAck;
import com.alrerel.android.persist.db.common.UnreadNotification;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Attachment;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.pubnub.json.MeChannelMessage;
import com.alrerel.android.pubnub.json.ModelConversationUpdated;
import com.alrerel.android.pubnub.json.ModelMessage;
import com.alrerel.android.pubnub.json.NodeConversation;
import com.alrerel.android.serializer.CardInputDeserializer;
import com.alrerel.android.ui.adapters.ConversationItemAdapter;
import com.alrerel.android.utils.BundleBuilder;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import de.greenrobot.event.EventBus;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import timber.log.Timber;

public class AlrerelMessengerService extends Service {

    /**
     * Maps a conversation uuid to the Messenger of the client showing it. The "**" key is a
     * fallback client for conversations with no registered client. The map is static, so all
     * instances of the service share it.
     */
    static HashMap<String, Messenger> mClients = new HashMap<>();

    /**
     * Stores the new conversation details before broadcasting, so receivers read the updated
     * values. The local broadcast carries conv_uuid, title and description.
     */
    class ConversationUpdatedEvent implements PubnubEventHandler {

        @Override
        public void handle(String json, String key) {
            final ModelConversationUpdated conversationUpdated = mJsonParser.fromJson(json, ModelConversationUpdated.class);
            Timber.d("Parsed Message ConversationUpdatedEvent: %s", mJsonParser.toJson(conversationUpdated));
            ConversationManager.getInstance().updateConversationDetails(conversationUpdated, false);
            Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageReceived());
            Intent i = new Intent(IntentFactory.conversationUpdated());
            i.putExtra("conv_uuid", conversationUpdated.getConversation().getUuid());
            i.putExtra("title", conversationUpdated.getConversation().getName());
            i.putExtra("description", conversationUpdated.getConversation().getDescription());
            LocalBroadcastManager.getInstance(AlrerelMessengerService.this).sendBroadcast(i);
        }
    }

    class ChatMessageHandler implements PubnubMessageHandler {

        /**
         * Synchronized on the handler, so calls on the same handler are processed one at a time.
         * retryFailedTransactions runs after every message, even when parsing or saving threw.
         */
        @Override
        public synchronized void handle(final String json, String key) {
            try {
                final ModelMessage message = mJsonParser.fromJson(json, ModelMessage.class);
                // saveChatMessage gets the raw json, not the parsed message. A null result means
                // nothing was stored, and then notifications and badge updates are skipped.
                SavedMessage savedMessage = saveChatMessage(json);
                Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageReceived());
                if (savedMessage != null) {
                    notifyIncomingMessage(savedMessage.c, savedMessage.chatMessage);
                    updateBadgeOrNotifications(message);
                }
            } catch (Exception e) {
                LogUtils.crashlyticsLog(getClass().getName(), "Unable to process incoming messages");
                LogUtils.crashlyticsLog(e);
            }
            retryFailedTransactions();
        }
    }

    /**
     * Pairs the conversation node with the message stored for it, so both can be passed on
     * together.
     */
    class SavedMessage {
        NodeConversation c;
        ChatMessage chatMessage;

        public SavedMessage(final NodeConversation c,
                            final ChatMessage message) {
            this.c = c;
            this.chatMessage = message;
        }

    }

    /**
     * Handles messages from the me channel, whether they arrive through handle or through
     * onMessage.
     */
    class MeChannelMessageHandler implements PubnubMessageHandler, IMessageCallback {

        @Override
        public void onMessage(Envelope envelope) {
            // The payload is passed on as its JSON string. The key argument is not read by handle.
            handle(envelope.getPayload().toString(), "test");
        }

        /**
         * Any exception is logged and swallowed, so one bad payload does not stop later ones.
         */
        @Override
        public synchronized void handle(final String json, String key) {
            try {
                Timber.d("Me Channel: %s", json);
                MeChannelMessage meChannelMessage = mJsonParser.fromJson(json, MeChannelMessage.class);
                Timber.d("Me Channel: %s", meChannelMessage.getMessage().getUuid());
                MeChannelMessage.Conversation conversation = meChannelMessage.getMessage().getConversation();
                ConversationManager conversationManager = ConversationManager.getInstance();
                ContactsManager contactManager = ContactsManager.getInstance();
                String contentType = meChannelMessage.getMessage().getContentType();

                boolean messageExists = conversationManager.messageExists(meChannelMessage.getMessage().getUuid());
                // Duplicate uuids are dropped unless the content type is FORM. An existing form
                // message is refreshed in place from form_response instead of being stored again.
                if (messageExists && !contentType.equals(MessageContentType.FORM.value())) {
                    // ignore messages that are already stored
                    Timber.e("IGNORING MESSAGES FROM ME CHANNEL WHICH ARE ALREADY PRESENT");
                } else if (messageExists) {
                    ChatMessage chatMessage = ConversationManager.getInstance().getMessageByUuid(meChannelMessage.getMessage().getUuid());
                    Attachment attachment = chatMessage.getLastAttachment();
                    MeChannelMessage.AttachedForm attachedForm = meChannelMessage.getMessage().getAttachments().form_response;
                    // The refresh only runs when the stored last attachment is already a form. The
                    // name, server uri and server id are then replaced, and info is cleared.
                    if (chatMessage.isAttachment() && MessageContentType.FORM.value().equals(attachment.getAttachmentType())) {
                        attachment.setAttachmentType(MessageContentType.FORM.value());
                        attachment.setAttachmentName(attachedForm.form_title);
                        attachment.setServerUri(attachedForm.uuid);
                        // A reference that is not a decimal long throws NumberFormatException. The
                        // outer catch logs it and this update is abandoned.
                        attachment.setServerUuid(Long.parseLong(attachedForm.reference));
                        attachment.setInfo(null);
                        try {
                            // createdAt goes through BigDecimal so the digits are kept as given,
                            // and %.3f on a BigDecimal rounds half up. For example,
                            // "1500000000.1235" becomes "1500000000.124". Locale.ENGLISH makes the
                            // separator a dot even where the device locale uses a comma.
                            BigDecimal timeWithDecimal = new BigDecimal(meChannelMessage.getMessage().getCreatedAt());
                            Date sentDate = Utils.toDateWithMillis(String.format(Locale.ENGLISH, "%.3f", timeWithDecimal));
                            // The message is marked sent and its sent date updated. This and the
                            // attachment update are written before the last message of the
                            // conversation is recomputed, so the list shows the new state.
                            ConversationManager.getInstance().updateMessageSent(chatMessage, 1, sentDate);
                            DBHelper.getDao(Attachment.class).update(attachment);
                            Conversation narrowedDownConversation = ConversationManager.getInstance()
                                    .updateLastMessageForConversation(chatMessage.getConversation().getId());
                            if (narrowedDownConversation != null) {
                                final ConversationItemAdapter.ConversationUpdatedEvent event = new ConversationItemAdapter.ConversationUpdatedEvent(narrowedDownConversation);
                                EventBus.getDefault().post(event);
                            }
                            Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageSent());

                            if (mClients.containsKey(narrowedDownConversation.getUuid())) {
                                final ChatMessage message = ConversationManager.getInstance().getMessageForView(narrowedDownConversation.getUuid(),
                                        meChannelMessage.getMessage().getUuid());
                                // Code 101 goes to the client registered for this conversation
                                // when a form message is updated. New messages further down use
                                // code 95.
                                final Message handlerMsg = Message.obtain(null, 101, message);
                                try {
                                    mClients.get(narrowedDownConversation.getUuid()).send(handlerMsg);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            LogUtils.crashlyticsLog(e);
                        }
                    }
                } else {
                    // A message with no conversation is neither stored nor broadcast.
                    if (conversation != null) {
                        boolean isGroup = conversation.isMode();
                        Timber.d("^^^ isGroup: %s", isGroup);
                        List<Attachment> attachmentList = Lists.newArrayList();

                        // text and mixed messages carry no attachments
                        List<String> excludedList = Lists.newArrayList(MessageContentType.TEXT.value(), MessageContentType.MIXED.value());
                        // TEXT and MIXED messages skip attachment building and are saved with an
                        // empty list.
                        if (!excludedList.contains(meChannelMessage.getMessage().getContentType())) {
                            if (contentType.equals(MessageContentType.IMAGE.value())
                                    || contentType.equals(MessageContentType.VIDEO.value())
                                    || contentType.equals(MessageContentType.FILE.value())
                                    || contentType.equals(MessageContentType.AUDIO.value())
                                    || contentType.equals(MessageContentType.PHOTO.value())) {
                                for (MeChannelMessage.AttachedFile file : meChannelMessage.getMessage().getAttachments().files) {
                                    Attachment newAttachment = new Attachment();
                                    newAttachment.setAttachmentName(file.name);
                                    newAttachment.setAttachmentType(file.type);
                                    newAttachment.setMimeType(file.contentType);
                                    if (file.base64 != null && !file.base64.isEmpty()) {
                                        newAttachment.setInfo(file.base64);
                                    }

                                    newAttachment.setSize(Long.valueOf(file.size));
                                    if (contentType.equals(MessageContentType.IMAGE.value())
                                            || contentType.equals(MessageContentType.PHOTO.value())) {
                                        // Images and photos point at the original size. Video,
                                        // audio and file use the bare file url.
                                        newAttachment.setServerUri(String.format("https://files.example/s/files/%s?size=original", file.uuid));
                                    } else if (contentType.equals(MessageContentType.VIDEO.value())) {
                                        newAttachment.setServerUri(String.format("https://files.example/s/files/%s", file.uuid));
                                    } else if (contentType.equals(MessageContentType.AUDIO.value())) {
                                        newAttachment.setServerUri(String.format("https://files.example/s/files/%s", file.uuid));
                                        // The audio type is replaced with the localized string
                                        // resource. Any other file type is forced to "file".
                                        newAttachment.setAttachmentType(getString(R.string.audio));
                                    } else {
                                        newAttachment.setAttachmentType("file");
                                        newAttachment.setServerUri(String.format("https://files.example/s/files/%s", file.uuid));
                                    }

                                    // The file uuid also becomes the numeric server id of the
                                    // attachment.
                                    newAttachment.setServerUuid(Long.valueOf(file.uuid));
                                    attachmentList.add(newAttachment);
                                }
                            } else if (contentType.equals(MessageContentType.FORM.value())) {
                                MeChannelMessage.AttachedForm attachedForm = meChannelMessage.getMessage().getAttachments().form_response;
                                Attachment newAttachment = new Attachment();
                                newAttachment.setAttachmentType(MessageContentType.FORM.value());
                                newAttachment.setAttachmentName(attachedForm.form_title);
                                newAttachment.setServerUri(attachedForm.uuid);
                                newAttachment.setServerUuid(Long.parseLong(attachedForm.reference));
                                attachmentList.add(newAttachment);
                                // The content of a form message is replaced with the form title.
                                meChannelMessage.getMessage().setContent(attachedForm.form_title);
                            } else if (contentType.equals(MessageContentType.LINK.value())) {
                                MeChannelMessage.Link linkResponse = meChannelMessage.getMessage().getAttachments().link;
                                Attachment newAttachment = new Attachment();
                                newAttachment.setAttachmentType(MessageContentType.LINK.value());
                                newAttachment.setAttachmentName(linkResponse.name);
                                newAttachment.setUUID(linkResponse.uuid);
                                newAttachment.setDescription(linkResponse.description);
                                newAttachment.setLinkShowCaseUrl(linkResponse.showcase_image_url);
                                newAttachment.setLinkUrl(linkResponse.url);
                                attachmentList.add(newAttachment);
                            } else if (contentType.equals(MessageContentType.CARD.value())) {
                                MeChannelMessage.Card linkResponse = meChannelMessage.getMessage().getAttachments().card;
                                Attachment newAttachment = new Attachment();
                                newAttachment.setAttachmentType(MessageContentType.CARD.value());
                                newAttachment.setAttachmentName(linkResponse.title);
                                newAttachment.setUUID(linkResponse.uuid);
                                newAttachment.setDescription(linkResponse.description);
                                newAttachment.setLinkShowCaseUrl(linkResponse.showcase_image_uuid);
                                // Links are stored with a default Gson instance, while inputs are
                                // stored with CardInputDeserializer.gson. Reading them back needs
                                // the matching instance.
                                newAttachment.setLinkUrl(new Gson().toJson(linkResponse.links));
                                newAttachment.setInputs(CardInputDeserializer.gson.toJson(linkResponse.inputs));
                                attachmentList.add(newAttachment);
                                // Base64 showcase data goes into info. Width and height are set
                                // only when mobile metadata is present.
                                if (linkResponse.showcaseImage != null) {
                                    newAttachment.setInfo(linkResponse.showcaseImage.base_64);
                                }
                                if (linkResponse.showcase_image_meta != null && linkResponse.showcase_image_meta.mobile != null) {
                                    newAttachment.setWidth(linkResponse.showcase_image_meta.mobile.width);
                                    newAttachment.setHeight(linkResponse.showcase_image_meta.mobile.height);
                                }
                            } else if (contentType.equals(MessageContentType.CARD_CAROUSEL.value())) {
                                MeChannelMessage.CardCarousel cardCarousel = meChannelMessage.getMessage().getAttachments().card_carousel;
                                Attachment newAttachment = new Attachment();
                                newAttachment.setAttachmentType(MessageContentType.CARD_CAROUSEL.value());
                                newAttachment.setAttachmentName(cardCarousel.title);
                                newAttachment.setUUID(cardCarousel.uuid);
                                newAttachment.setDescription(cardCarousel.description);
                                newAttachment.setInputs(CardInputDeserializer.gson.toJson(cardCarousel.cards));
                                attachmentList.add(newAttachment);
                            } else if (contentType.equals(MessageContentType.CARD_RESPONSE.value())) {
                                CardResponse linkResponse = meChannelMessage.getMessage().getAttachments().cardResponse;
                                Attachment newAttachment = new Attachment();
                                newAttachment.setAttachmentType(MessageContentType.CARD_RESPONSE.value());
                                // The card uuid is stored both as the link url and as the
                                // attachment uuid. The whole response is serialized into inputs.
                                newAttachment.setLinkUrl(linkResponse.cardUuid);
                                newAttachment.setUUID(linkResponse.cardUuid);
                                newAttachment.setInputs(CardInputDeserializer.gson.toJson(linkResponse));

                                attachmentList.add(newAttachment);
                            } else if (contentType.equals(MessageContentType.CONTACT.value())) {
                                for (MeChannelMessage.AttachedContact newContact : meChannelMessage.getMessage().getAttachments().contacts) {
                                    Attachment newAttachment = new Attachment();
                                    newAttachment.setAttachmentType(MessageContentType.CONTACT.value());
                                    ContactAttachmentData ca = new ContactAttachmentData(newContact.firstName, newContact.lastName, newContact.layerId, newContact.emails, newContact.phones, newContact.position);
                                    newAttachment.setInfo(new Gson().toJson(ca));
                                    Timber.d("contact data--->" + newAttachment.getInfo());
                                    attachmentList.add(newAttachment);
                                }
                            } else if (meChannelMessage.getMessage().getContentType().equals(MessageContentType.LOCATION.value())) {

                                for (MeChannelMessage.AttachedLocation newLocation : meChannelMessage.getMessage().getAttachments().locations) {
                                    Attachment newAttachment = new Attachment();
                                    newAttachment.setAttachmentType(MessageContentType.LOCATION.value());
                                    LocationAttachmentData data = new LocationAttachmentData(newLocation.lat, newLocation.lon, newLocation.title, newLocation.description);
                                    newAttachment.setInfo(new Gson().toJson(data));
                                    Timber.d("Location data--->" + newAttachment.getInfo());
                                    attachmentList.add(newAttachment);
                                }
                            } else if (meChannelMessage.getMessage().getContentType().equals(MessageContentType.CALENDAR.value())) {
                            }
                        }

                        BigDecimal timeWithDecimal = new BigDecimal(meChannelMessage.getMessage().getCreatedAt());
                        Date createdAt = Utils.toDateWithMillis(String.format(Locale.ENGLISH, "%.3f", timeWithDecimal));
                        Timber.d("Created At: %s", createdAt);

                        // attachmentList is never null here. The flag is false for TEXT and MIXED,
                        // and for any type that produced no attachments.
                        boolean hasAttachments = (attachmentList != null && !attachmentList.isEmpty());

                        ChatMessage meChannelChatMessage;

                        // One-to-one messages are saved with self as the sender. Messages with
                        // isMode() true go through the group path.
                        if (!isGroup) {
                            meChannelChatMessage = conversationManager.saveMessageFromMeChannel(
                                    conversation.getUuid(),
                                    contactManager.getSelf(false),
                                    meChannelMessage.getMessage().getContent(),
                                    meChannelMessage.getMessage().getContentType(),
                                    hasAttachments,
                                    attachmentList,
                                    meChannelMessage.getMessage().getUuid(),
                                    false,
                                    meChannelMessage.getMessage().isSecret(),
                                    meChannelMessage.getMessage().getExpiresIn(),
                                    createdAt,
                                    meChannelMessage.getMessage().getExternalSource());
                        } else {
                            meChannelChatMessage = saveMessageGroupFromMeChannel(meChannelMessage, hasAttachments, attachmentList);

                        }

                        // Saved messages are marked sent and persisted before the last message of
                        // the conversation is recomputed. SQL errors are printed and processing
                        // goes on.
                        if (meChannelChatMessage != null) {
                            Timber.d("Saved Message: %s", meChannelChatMessage.toString());
                            meChannelChatMessage.setSent(1);
                            try {
                                DBHelper.update(meChannelChatMessage);
                                Conversation narrowDownConversation = ConversationManager.getInstance()
                                        .updateLastMessageForConversation(meChannelChatMessage.getConversation().getId());
                                if (narrowDownConversation != null) {
                                    final ConversationItemAdapter.ConversationUpdatedEvent event = new ConversationItemAdapter.ConversationUpdatedEvent(narrowDownConversation);
                                    EventBus.getDefault().post(event);
                                }
                            } catch (SQLException sqlEx) {
                                sqlEx.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageReceived());

                        String uuid = meChannelChatMessage.getConversation().getUuid();
                        final String msgUuid = meChannelChatMessage.getUuid();

                        // replay acks that arrived before this message was stored
                        List<TempAck> tempAckList = ConversationManager.getInstance().getTempAcksForMessage(msgUuid);
                        // Acks that were parked because their message was not yet stored are
                        // replayed now and then deleted. If replaying throws, the outer catch
                        // skips the delete, so the acks stay in storage.
                        if (tempAckList != null && tempAckList.size() > 0) {
                            MessageAcknowledHandler ackHandler = new MessageAcknowledHandler();
                            for (TempAck ack : tempAckList) {
                                ackHandler.handle(ack.getPayload(), "read_ack");
                            }
                            ConversationManager.getInstance().deleteTempAcksForMessage(msgUuid);
                        }
                        // Delivery order: the client registered for this conversation uuid first,
                        // otherwise the client under "**". If neither is registered, the message
                        // is only stored and broadcast.
                        if (!TextUtils.isEmpty(uuid)) {
                            if (mClients.containsKey(uuid)) {
                                // When isMode() is false, the message goes straight to the open
                                // chat and an UpdateAckEvent is posted. Otherwise a read ack and
                                // the unread cleanup run in the background.
                                if (conversation != null && !conversation.isMode()) {
                                    final ChatMessage chatMessage = ConversationManager.getInstance().getMessageForView(uuid,
                                            meChannelMessage.getMessage().getUuid());
                                    final Message handlerMessage = Message.obtain(null, 95, chatMessage);

                                    try {
                                        ChatMessage sentMessage = (ChatMessage) handlerMessage.obj;
                                        mClients.get(uuid).send(handlerMessage);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                    EventBus.getDefault().post(new UpdateAckEvent());

                                } else {
                                    final ChatMessage chatMessage = ConversationManager.getInstance().getMessageForView(uuid, msgUuid);
                                    final Message handlerMessage = Message.obtain(null, 95, chatMessage);

                                    // The background task is not awaited, so the client below may
                                    // receive the message before the ack is sent or the unread
                                    // rows are removed.
                                    Task.callInBackground(new Callable<Object>() {
                                        @Override
                                        public Object call() throws Exception {
                                            Timber.d("Updating the message seen to true");

                                            Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.unreadCountChanged());

                                            AlrerelContact self = ContactsManager.getInstance().getSelf(false);
                                            Timber.e(">>> Sending Message Ack when the chat screen is open");

                                            sendMessageAck(new BundleBuilder().putString("msgUuid", msgUuid)
                                                    .putString("layerId", self.getLayerId())
                                                    .putString("firstName", self.getFirstName())
                                                    .putString("lastName", self.getLastName()).build());
                                            Dao<UnreadNotification, ?> unreadNotification = DBHelper.getDao(UnreadNotification.class);
                                            DeleteBuilder<UnreadNotification, ?> deleteBuilder = unreadNotification.deleteBuilder();
                                            // Removes every unread notification row for this
                                            // message, since its chat is open when this runs.
                                            deleteBuilder.where().eq("msg_uuid", msgUuid);
                                            deleteBuilder.delete();


                                            return null;
                                        }
                                    });

                                    try {
                                        mClients.get(uuid).send(handlerMessage);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else if (mClients.containsKey("**")) {
                                // send new notification to activity
                                final ChatMessage chatMessage = ConversationManager.getInstance().getMessageForView(uuid,
                                        meChannelMessage.getMessage().getUuid());
                                final Message handlerMessage = Message.obtain(null, 95, chatMessage);

                                try {
                                    mClients.get("**").send(handlerMessage);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            Timber.e("UUID is null or empty");
                        }
                    }
                }
            } catch (Exception e) {
                LogUtils.crashlyticsLog(getClass().getName(), "Unable to process Me channel message");
                LogUtils.crashlyticsLog(e);
            }
        }
    }

    /**
     * Builds the auth payload for one channel from the access token, the layer id and the last
     * stored time token of that channel.
     */
    private class CustomAuthPayloadProvider implements Channel.AuthPayloadProvider {

        private int channelIndex;
        private String accessToken;
        private String layerId;

        CustomAuthPayloadProvider(int channelIndex, String accessToken, String layerId) {
            this.channelIndex = channelIndex;
            this.accessToken = accessToken;
            this.layerId = layerId;
        }

        @Override
        public JsonNode getAuthPayload() {
            long lastControlTimeToken = PrefHelper.getControlLastTimeToken();
            long lastBroadcastTimeToken = PrefHelper.getBroadcastLastTimeToken();
            long lastMessagesMeTimeToken = PrefHelper.getLastTimeMeToken();
            long lastMessagesHistoryControlTimeToken = PrefHelper.getLastHistoryTimeToken();

            // Each stored token is divided by 10 once if it has more than 16 digits. For example,
            // 15000000000000000 becomes 1500000000000000. An 18-digit value only drops to 17
            // digits, so it still goes out longer than 16.
            if(lastControlTimeToken > 9999999999999999L) {
                lastControlTimeToken = lastControlTimeToken / 10;
            }
            if(lastBroadcastTimeToken > 9999999999999999L) {
                lastBroadcastTimeToken = lastBroadcastTimeToken / 10;
            }
            if(lastMessagesMeTimeToken > 9999999999999999L) {
                lastMessagesMeTimeToken = lastMessagesMeTimeToken / 10;
            }
            if(lastMessagesHistoryControlTimeToken > 9999999999999999L) {
                lastMessagesHistoryControlTimeToken = lastMessagesHistoryControlTimeToken / 10;
            }

            // indexed by channel: history, me, control, broadcast
            long[] timeTokens = {lastMessagesHistoryControlTimeToken, lastMessagesMeTimeToken, lastControlTimeToken, lastBroadcastTimeToken, -1, -1, -1, -1, -1, -1};
            ObjectNode jsonPayload = new ObjectNode(JsonNodeFactory.instance)
                    .put("access_token", accessToken)
                    .put("layer_id", layerId);
            // time_token is sent only when it is positive. A stored 0 and the -1 placeholders both
            // leave the field out.
            if(timeTokens[channelIndex] > 0) {
                jsonPayload.put("time_token", timeTokens[channelIndex]);
            }
            return jsonPayload;
        }
    }
}
