/*
 * Turns an incoming push payload into a stored chat message and the events, broadcasts and
 * notifications that follow it. handlePush first drops messages already stored under the same
 * UUID, then records and posts a delivery ack. It builds Attachment rows by content type, parses
 * the creation time, and saves the message as a direct or group message through
 * ConversationManager. After saving it refreshes the conversation's last message, posts update
 * events, and either clears temporary acks held for the message or queues an unread notification.
 * The return value says whether a new message was stored and dispatched; parse or save exceptions
 * make it false.
 */
package com.alrerel.android.controllers;

import android.content.Context;

import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.common.MessageContentType;
import com.alrerel.android.common.NotificationDisplayManager;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.events.NewMessageEvent;
import com.alrerel.android.events.NotifyIncomingMessageEvent;
import com.alrerel.android.model.ContactAttachmentData;
import com.alrerel.android.model.LocationAttachmentData;
import com.alrerel.android.network.messaging.MessageSender;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.common.TempAck;
import com.alrerel.android.persist.db.conversations.Attachment;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.pubnub.AlrerelMessengerService;
import com.alrerel.android.pubnub.json.ModelMessage;
import com.alrerel.android.pubnub.json.NodeConversation;
import com.alrerel.android.pubnub.json.NodeUser;
import com.alrerel.android.request.model.AlienUserMessageRequest;
import com.alrerel.android.request.model.DeliveryAckRequest;
import com.alrerel.android.serializer.CardInputDeserializer;
import com.alrerel.android.ui.AbstractBaseActivity;
import com.alrerel.android.ui.adapters.ConversationItemAdapter;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.google.common.collect.Lists;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class MessagePushHandler {

  public static final String EXTRA_MESSAGE_HANDLER = "gcm_native";

  /**
   * Used only to send the message-received broadcast.
   */
  private Context mContext;

  private MessagePushHandler(Context context) {
    this.mContext = context;
  }

  /**
   * Each call builds a new handler; nothing is cached between pushes.
   */
  public static MessagePushHandler newInstance(Context context) {
    return new MessagePushHandler(context);
  }

  public boolean handlePush(String title, String body, ModelMessage message) {
    try {
      boolean pushHandled = false;
      // Guards against duplicate delivery: a push whose UUID is already in the database returns
      // false before any ack or event is produced. If the lookup itself throws, messageExists
      // returns false and processing continues.
      if (messageExists(message.getMessage().uuid)) {
        LogUtils.crashlyticsLog(getClass().getName(),
            "Message received from GCM already exists. Skipping: " + message.getMessage().uuid);
        return pushHandled;
      }
      // The delivery ack is saved and posted before the message itself is stored, so it goes out
      // even if saving below fails.
      DeliveryAckRequest.DeliveryAckModel deliveryAckModel =
          AlrerelMessengerService.saveDeliveryAck(message.getMessage().getUuid(), 0);
      EventBus.getDefault().post(deliveryAckModel);
      ConversationManager conManager = ConversationManager.getInstance();
      ContactsManager cManager = ContactsManager.getInstance();
      MessageSender sender = MessageSender.create(message);
      NodeConversation nodeConversation = message.getConversation();
      List<NodeUser> nodeUserList = null;
      String mConversationId = null;
      if (nodeConversation != null) {
        nodeUserList = nodeConversation.getReceivers();
        mConversationId = nodeConversation.getUuid();
      }
      // Group mode effectively comes from the conversation node. When the node is present, its
      // mode flag overrides the receiver count. When it is absent, the receiver list is null and
      // the message is treated as direct. For example, a node with three receivers and mode false
      // is saved as a direct message.
      boolean mIsGroup = nodeUserList != null && nodeUserList.size() > 1;
      if (nodeConversation != null) {
        mIsGroup = nodeConversation.mode;
      }
      List<Attachment> attachments = Lists.newArrayList();
      // Text and mixed messages build no attachment rows, so the list stays empty and the message
      // is saved with the has-attachments flag false.
      List<String> excludes = Lists.newArrayList(MessageContentType.TEXT.value(),
          MessageContentType.MIXED.value());
      if (!excludes.contains(message.getContentType())) {
        if (message.getContentType().equals(MessageContentType.AUDIO.value()) || message
            .getContentType()
            .equals(MessageContentType.IMAGE.value()) || message.getContentType()
            .equals(MessageContentType.VIDEO.value()) || message.getContentType()
            .equals(MessageContentType.FILE.value()) || message.getContentType()
            .equals(MessageContentType.PHOTO.value())) {
          // Each attached file becomes one row. Size and file UUID are parsed as longs, so a
          // non-numeric value throws and the outer catch returns false. Images and photos get a
          // server URI that asks for the original size; other files get a plain one.
          for (ModelMessage.AttachedFile attachedFile : message.getMessageAttachments()) {
            Attachment attachment = new Attachment();
            attachment.setAttachmentName(attachedFile.name);
            attachment.setAttachmentType(attachedFile.type);
            attachment.setMimeType(attachedFile.contentType);
            attachment.setSize(Long.valueOf(attachedFile.size));
            if (message.getContentType().equals(MessageContentType.IMAGE.value()) || message
                .getContentType()
                .equals(MessageContentType.PHOTO.value())) {
              attachment.setServerUri(
                  String.format("https://files.example/s/files/%s?size=original",
                      attachedFile.uuid));
            } else {
              attachment.setServerUri(
                  String.format("https://files.example/s/files/%s", attachedFile.uuid));
            }
            attachment.setServerUuid(Long.valueOf(attachedFile.uuid));
            attachments.add(attachment);
          }
        } else if (message.getContentType().equals(MessageContentType.FORM.value())) {
          // A form reply stores the form UUID in the server URI field and its numeric reference as
          // the server UUID.
          ModelMessage.AttachedForm form = message.getAttachments().form_response;
          Attachment attachment = new Attachment();
          attachment.setAttachmentType(MessageContentType.FORM.value());
          attachment.setAttachmentName(form.form_title);
          attachment.setServerUri(form.uuid);
          attachment.setServerUuid(Long.parseLong(form.reference));
          attachments.add(attachment);
        } else if (message.getContentType().equals(MessageContentType.LINK.value())) {
          ModelMessage.Link givenLink = message.getAttachments().link;
          Attachment attachment = new Attachment();
          attachment.setUUID(givenLink.uuid);
          attachment.setAttachmentName(givenLink.name);
          attachment.setLinkUrl(givenLink.url);
          attachment.setLinkShowCaseUrl(givenLink.showcase_image_url);
          attachment.setDescription(givenLink.description);
          attachments.add(attachment);
        } else if (message.getContentType().equals(MessageContentType.CARD.value())) {
          ModelMessage.Card givenCard = message.getAttachments().default_card;
          Attachment attachment = new Attachment();
          attachment.setUUID(givenCard.uuid);
          attachment.setAttachmentName(givenCard.title);
          // Card links and inputs are kept as JSON strings in the link URL and inputs fields; the
          // inputs use the card-specific Gson instance. The embedded base64 showcase image and the
          // mobile dimensions are copied only when present.
          attachment.setLinkUrl(new Gson().toJson(givenCard.links));
          attachment.setInputs(CardInputDeserializer.gson.toJson(givenCard.inputs));
          attachment.setLinkShowCaseUrl(givenCard.showcase_image_uuid);
          attachment.setDescription(givenCard.description);
          if (givenCard.showcaseImage != null) {
            attachment.setInfo(givenCard.showcaseImage.base_64);
          }
          if (givenCard.showcase_image_meta != null && givenCard.showcase_image_meta.mobile != null) {
            attachment.setWidth(givenCard.showcase_image_meta.mobile.width);
            attachment.setHeight(givenCard.showcase_image_meta.mobile.height);
          }
          attachments.add(attachment);
        } else if (message.getContentType().equals(MessageContentType.CARD_CAROUSEL.value())) {
          ModelMessage.CardCarousel carousel = message.getAttachments().card_carousel;
          Attachment attachment = new Attachment();
          attachment.setUUID(carousel.uuid);
          attachment.setAttachmentName(carousel.title);
          // The whole list of cards is serialized into the inputs field of a single attachment
          // row.
          attachment.setInputs(CardInputDeserializer.gson.toJson(carousel.cards));
          attachment.setDescription(carousel.description);
          attachments.add(attachment);
        } else if (message.getContentType().equals(MessageContentType.CONTACT.value())) {
          List<ModelMessage.AttachedContact> attachedContacts = message.getMessageContacts();
          // Each shared contact yields one attachment whose info field holds it as JSON. The
          // contact is also created or updated in the local contacts store.
          for (ModelMessage.AttachedContact contact : attachedContacts) {
            Attachment attachment = new Attachment();
            attachment.setAttachmentType(MessageContentType.CONTACT.value());
            ContactAttachmentData cad =
                new ContactAttachmentData(contact.firstName, contact.lastName, contact.layerId,
                    contact.emails, contact.phones, contact.position);
            attachment.setInfo(new Gson().toJson(cad));
            cManager.createOrUpdateContact(cad);
            attachments.add(attachment);
          }
        } else if (message.getContentType().equals(MessageContentType.LOCATION.value())) {
          List<ModelMessage.AttachedLocation> attachedLocations = message.getMessageLocation();
          // Each location becomes one attachment with its coordinates, title and description as
          // JSON in the info field.
          for (ModelMessage.AttachedLocation location : attachedLocations) {
            Attachment attachment = new Attachment();
            attachment.setAttachmentType(MessageContentType.LOCATION.value());
            LocationAttachmentData data =
                new LocationAttachmentData(location.lat, location.lon, location.title,
                    location.description);
            attachment.setInfo(new Gson().toJson(data));
            attachments.add(attachment);
          }
        } else if (message.getContentType().equals(MessageContentType.CALENDAR.value())) {

        }
      }
      // The push timestamp is formatted to exactly three decimals with an English locale, so the
      // separator is always a dot before Utils.toDateWithMillis parses it. For example, 12.34567
      // becomes "12.346".
      BigDecimal b = new BigDecimal(message.getPnNative().createdAt);
      String s_time = String.format(Locale.ENGLISH, "%.3f", b);
      Date createdAt = Utils.toDateWithMillis(s_time);
      Timber.d("GCM: Created At %s", createdAt);
      // pushHandled is set before the second lookup so that finding an existing row can turn it
      // back to false. A SQLException here is only printed and leaves it true.
      pushHandled = true;
      try {
        ChatMessage savedMsg =
            DBHelper.getByFieldValue("uuid", message.getMessage().getUuid(), ChatMessage.class);
        if (savedMsg != null) {
          Timber.d("GCM: Message received is not new " + savedMsg);
          pushHandled = false;
        }
      } catch (SQLException e) {
        e.printStackTrace();
      }
      // Save and dispatch errors are logged and the push is reported as not handled. The tab count
      // update and the return still happen.
      try {
        ChatMessage msg;
        // Direct messages are saved with the sender, conversation secret, expiry and external
        // source. Group messages are saved under the conversation node's UUID and name instead.
        if (!mIsGroup) {
          msg =
              conManager.saveMessageIncoming(sender, message.getMessageContent(), message.getContentType(),
                  !attachments.isEmpty(), attachments, message.getConversationSecret(),
                  message.getMessageExpiresIn(), mConversationId, message.getMessage().getUuid(),
                  createdAt, false, message.getMessage().externalSource);
        } else {
          List<AlienUserMessageRequest.Receiver> receiverList = Lists.newArrayList();
          if (nodeUserList != null) {
            for (NodeUser nodeUser : nodeUserList) {
              receiverList.add(AlienUserMessageRequest.Receiver.create(nodeUser));
            }
          }
          msg =
              conManager.saveMessageIncomingGroup(nodeConversation.getUuid(), nodeConversation.getName(),
                  message.getMessageContent(), message.getContentType(), sender,
                  !attachments.isEmpty(), attachments, message.getMessage().getUuid(), createdAt,
                  false);
        }
        // The conversation's last message is refreshed from the saved row, then the view form of
        // the message is fetched and posted. If no conversation comes back, neither event is
        // posted.
        Conversation conv = conManager.updateLastMessageForConversation(msg.getConversation().getId());
        if (conv != null) {
          EventBus.getDefault().post(new ConversationItemAdapter.ConversationUpdatedEvent(conv));
          ChatMessage chatMessage =
              ConversationManager.getInstance().getMessageForView(conv.getUuid(), msg.getUuid());
          EventBus.getDefault().post((new NewMessageEvent(chatMessage)));
        }
        Ui.sendBroadcast(mContext, IntentFactory.messageReceived());
        Timber.d("Chat Message %s", msg);
        List<TempAck> tempAck = ConversationManager.getInstance().getTempAcksForMessage(message.getMessage().uuid);
        // Temporary acks held for this message UUID are posted on the bus and then deleted. Only
        // when none exist is an unread notification queued and a counter raised: the background
        // counter when no activity is running, the foreground one otherwise.
        if (tempAck != null && tempAck.size() > 0) {
          Timber.d("Temp acks found");
          for (TempAck t : tempAck) {
            EventBus.getDefault().post(t);
          }
          ConversationManager.getInstance().deleteTempAcksForMessage(message.getMessage().uuid);
        } else {
          Timber.d("No Temp acks found.. adding to unread notification");
          // Generate Notification
          if (message.getPnNative() != null) {
            NotificationDisplayManager.getInstance()
                .addUnreadNotification(title, body, message.getPnNative());
          } else {
            LogUtils.crashlyticsLog(MessagePushHandler.class.getSimpleName(), message + "");
            LogUtils.crashlyticsLog(new Exception("PnGcm Missing"));
          }
          if (AbstractBaseActivity.runningActivitiesCount == 0) {
            PrefHelper.increaseBG_GCM_MessageCount();
          } else {
            PrefHelper.increaseFG_GCM_messageCount();
          }
        }

        // This event is posted for every saved message. The system notification is shown only when
        // the messenger service reports no connected client.
        EventBus.getDefault().post((new NotifyIncomingMessageEvent(nodeConversation, msg)));
        if (AlrerelMessengerService.noClientConnected()) {
          NotificationDisplayManager.getInstance().displayNotification(title, body, message);
        }
      } catch (Exception x) {
        Timber.e(x, "exp UIDD is Not Unique");
        pushHandled = false;
      }
      conManager.updateTabCountAsync();
      return pushHandled;
    } catch (Exception e) {
      LogUtils.crashlyticsLog(getClass().getName(), "Unable to process Push message");
      LogUtils.crashlyticsLog(e);
      return false;
    }
  }

  /**
   * Returns true only when a row with the UUID is found; a lookup error is printed and counts as
   * not found.
   */
  private boolean messageExists(String uuid) {
    // Check chatMessage exists with the UUID
    try {
      ChatMessage savedMessage = DBHelper.getByFieldValue("uuid", uuid, ChatMessage.class);
      return savedMessage != null;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }
}
