/*
 * Imports server message history into the local database and schedules the background jobs that
 * fetch it. sync and syncOnDemand only enqueue jobs. saveMessageHistory groups a response's
 * messages by conversation uuid and matches them to stored conversations. It then turns each
 * message's attachments into Attachment rows through convert, resolves the sender and stores the
 * message through ConversationManager. Read acks gathered on the way are written last by
 * insertAcksBulk, which can create soft-deleted contacts and extra members for readers not yet in
 * a conversation. Callers share the one instance returned by getInstance, which the nested Holder
 * class creates on first use.
 */
package com.alrerel.android.conversations;

import android.content.Context;
import android.text.TextUtils;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.common.MessageContentType;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.controllers.ContactsController;
import com.alrerel.android.core.account.ProfileManager;
import com.alrerel.android.jobs.MessageHistorySyncJob;
import com.alrerel.android.jobs.OnDemandMessageHistorySyncJob;
import com.alrerel.android.model.ContactAttachmentData;
import com.alrerel.android.model.LocationAttachmentData;
import com.alrerel.android.network.messaging.MessageSender;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Attachment;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.persist.db.conversations.Member;
import com.alrerel.android.persist.db.conversations.MessageAck;
import com.alrerel.android.pubnub.json.ModelMessage;
import com.alrerel.android.pubnub.json.NodeUser;
import com.alrerel.android.response.model.MessageHistoryResponse;
import com.alrerel.android.serializer.CardInputDeserializer;
import com.alrerel.android.stats.StatsManager;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;
import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;

import timber.log.Timber;

public class MessageHistoryManager {

  /**
   * Set once in the constructor from the application context.
   */
  private Context mContext;

  /**
   * A non-static inner class, so building one needs an enclosing MessageHistoryManager; its
   * message embeds the conversation uuid.
   */
  public class MissingConversationForMessage extends RuntimeException {
    public MissingConversationForMessage(String uuid) {
      super(String.format("Missing Conversation(UUID = %s) but got messages for this (MessageHistorySync)", uuid));
    }
  }

  /**
   * Private, so the only instance is the one Holder creates.
   */
  private MessageHistoryManager() {
    mContext = AlrerelApp.getContext();
  }

  /**
   * The JVM runs Holder's static initializer once, on first access, so every caller gets the same
   * object.
   */
  public static MessageHistoryManager getInstance() {
    return Holder.INSTANCE;
  }

  /**
   * Result of convert: attachments become rows attached to the message, and contacts are the
   * contact cards that saveMessageHistory passes to addContactsIfRequired. Both lists start empty,
   * so a text message yields two empty lists rather than null.
   */
  public static class AttachmentHolder {
    public List<Attachment> attachments = Lists.newArrayList();
    public List<ContactAttachmentData> contacts = Lists.newArrayList();
  }

  public void sync() {
    // Passes a null token on to the job.
    sync(null);
  }

  /**
   * Only queues the job on the application job manager and returns at once; nothing is fetched or
   * saved on the calling thread.
   */
  public void sync(Long sinceTimeToken) {
    Timber.d("0=> About to start message history sync");
    AlrerelApp.getJobManager().addJobInBackground(new MessageHistorySyncJob(sinceTimeToken));
  }

  /**
   * Queues a job scoped to one conversation uuid and a message count; like sync, it returns before
   * any work runs.
   */
  public void syncOnDemand(String convUuid, int howMany) {
    Timber.d("0=> About to start message history sync %s", howMany);
    AlrerelApp.getJobManager().addJobInBackground(new OnDemandMessageHistorySyncJob(convUuid, howMany));
  }

  /**
   * Persists one history response inside a single ORMLite batch on the Conversation DAO. Messages
   * are grouped by conversation uuid and saved per conversation. Read acks are written afterwards
   * in a nested batch. Per-message failures are logged and skipped; other failures are printed and
   * rethrown to the caller.
   */
  public void saveMessageHistory(final MessageHistoryResponse data) throws Exception {
    Timber.d("0=> Saving message history...%s", data.getTotalEntries());
    final ConversationManager cm = ConversationManager.getInstance();
    // Read once, before the batch starts. isSenderSelf rejects a null self, and that call sits
    // outside the per-message try, so a missing current user aborts the whole save through the
    // outer catch.
    final AlrerelContact self = ProfileManager.getInstance().getCurrentUserForMessaging(false);
    final Dao<Conversation, ?> dao = DBHelper.getDao(Conversation.class);

    // The callable runs as one ORMLite batch, and any exception it throws propagates out of
    // saveMessageHistory to the caller.
    dao.callBatchTasks(
        new Callable<Object>() {
          @Override
          public Object call() throws Exception {
            // Start time for the duration logged once all messages are processed.
            long start = Utils.startTime();
            try {
              List<MessageHistoryResponse.Message> messages = data.getMessages();
              // Every message must carry a conversation with a non-null uuid, because the multimap
              // index rejects null keys. Any failure outside the per-message try falls to the
              // outer catch, which stops the rest of the save and rethrows to the caller.
              final ListMultimap<String, MessageHistoryResponse.Message> groupedMessages =
                  Multimaps.index(
                      messages,
                      new Function<MessageHistoryResponse.Message, String>() {
                        @Nullable
                        @Override
                        public String apply(@Nullable MessageHistoryResponse.Message input) {
                          return input.getConversation().getUuid();
                        }
                      });


              // Keys keep the order in which each uuid first appears. For messages in
              // conversations A, B, A, uuids is [A, B], and A's list holds its two messages in
              // their original order.
              List<String> uuids = Lists.newArrayList(groupedMessages.keySet());
              List<Conversation> total = cm.getConversationsByUuids(uuids);
              // Null entries from the lookup are dropped so the indexing function below never
              // receives null; the log then compares the lookup size, the requested count and the
              // kept count.
              List<Conversation> conversations = Filters.notNull(total);
              Timber.d("0=> Conversation: Total: %s, Ideal: %s, Filtered: %s", total.size(), uuids.size(),
                  conversations.size());

              // Group conversations are keyed by their own uuid, others by the server conversation uuid
              Map<String, Conversation> cmap =
                  Maps.uniqueIndex(
                      conversations,
                      new Function<Conversation, String>() {
                        @Nullable
                        @Override
                        public String apply(@Nullable Conversation conversation) {
                          // uniqueIndex throws IllegalArgumentException when two conversations
                          // produce the same key and NullPointerException when a key is null;
                          // either falls to the outer catch and stops the save.
                          return conversation.isGroup() ? conversation.getUuid() : conversation.getServerConvUuid();
                        }
                      });

              // Sized for the largest case, one holder per message.
              List<ReadAckHolder> acks = Lists.newArrayListWithCapacity(messages.size());
              for (String uuid : uuids) {
                Timber.d("00=> Processing Conversation: %s", uuid);

                // The message's conversation uuid is looked up among the keys above, so a
                // non-group conversation is found only when its server conversation uuid equals
                // that uuid. A miss is counted in the sync stats and all of that conversation's
                // messages are skipped; no exception is thrown.
                final Conversation conversation = cmap.get(uuid);
                if (conversation == null) {
                  Timber.d("0=> Conversation is NULL wtf?");
                  StatsManager.getInstance().updateSyncStats("missing_conversation_for_message", 1);
                } else {
                  // Used below to mark the stored copy of the user's own messages as sent.
                  final Dao<ChatMessage, ?> messageDao = DBHelper.getDao(ChatMessage.class);
                  List<MessageHistoryResponse.Message> messagesList = groupedMessages.get(uuid);
                  AlrerelContact msgCreator;
                  Timber.e("Message List Size: %s", messagesList.size());
                  for (final MessageHistoryResponse.Message msg : messagesList) {
                    Timber.d("0=> About to save message");

                    boolean sentBySelf = false;
                    // Messages without a user are skipped silently and are not counted in the
                    // stats.
                    if (msg.getUser() == null) {
                      continue;
                    }

                    // Conversion and contact creation happen before the sender is resolved.
                    // Contact cards from a message that is later skipped for lacking a creator are
                    // therefore still saved. Both calls sit outside the per-message try, so a
                    // failure here aborts the whole save.
                    final AttachmentHolder holder = convert(msg.getContentType(), msg.getAttachments());

                    addContactsIfRequired(holder.contacts);

                    sentBySelf = isSenderSelf(self, msg.getUser());

                    if (sentBySelf) {
                      msgCreator = self;
                    } else {
                      // Other senders are resolved through ConversationManager from a
                      // MessageSender built from the user and the message's conversation uuid; a
                      // null result skips the message below.
                      msgCreator = cm.lookupContactFromLocalAB(MessageSender.create(msg.getUser()), msg.getConversation().getUuid());
                    }

                    if (msgCreator == null) {
                      Timber.d("0000=> Message creator is null");
                      continue;
                    }

                    final AlrerelContact finalMsgCreator = msgCreator;
                    try {
                      Timber.d("0000=> before adding the message....");
                      // The returned conversation supplies the member list that the read acks are
                      // later matched against.
                      Conversation conv = cm.addMessageToConversation(conversation, finalMsgCreator, msg.getContent(),
                          msg.getContentType(), msg.hasAttachments(), holder.attachments, true, 0, msg.getUuid(),
                          msg.getCreatedAt(), sentBySelf, msg.getExteranlSource());

                      // Reads back at most one ChatMessage with this server uuid, ordered by id,
                      // to get the stored row. If none is found, message stays null and the ack
                      // holder below carries null.
                      List<ChatMessage> lastMessage = DBHelper.getByFieldValueOrdered("uuid", msg.getUuid(), "id", 1L, ChatMessage.class);

                      ChatMessage message = null;
                      if (!lastMessage.isEmpty()) {
                        message = lastMessage.get(0);
                      }

                      // The user's own messages come from the server, so the stored row is marked
                      // sent, with the sent time equal to the server creation time.
                      if (sentBySelf && (message != null)) {
                        message.setSent(1);
                        message.setSentAt(msg.getCreatedAt());
                        messageDao.update(message);
                      }

                      // Acks are only buffered here and are written after every conversation has
                      // been processed.
                      if (!msg.getReadAcks().isEmpty()) {
                        ReadAckHolder readAckHolder = new ReadAckHolder();
                        readAckHolder.acks = msg.getReadAcks();
                        readAckHolder.members = conv.getMembersAsList();
                        readAckHolder.message = message;
                        Timber.d("-->Last Message: %s", message);
                        acks.add(readAckHolder);
                      }

                      Timber.d("0000=> Updating message sync status...");
                      StatsManager.getInstance().updateSyncStats("messages_synced", 1);
                    } catch (Throwable e) {
                      // A failure in one message is logged and the loop goes on; the last-message
                      // update below still runs for it.
                      LogUtils.crashlyticsLog(e);
                    }

                    Timber.d("0=> Message likely saved...");
                    // Runs after every message that reached this point, so the conversation's last
                    // message is recomputed once per message.
                    ConversationManager.getInstance().updateLastMessageForConversation(conversation);
                  }
                }
              }

              // Runs inside the outer batch callable and opens its own batch on the MessageAck
              // DAO.
              if (!acks.isEmpty()) {
                insertAcksBulk(acks);
              }

              // Tab count and the saved broadcast happen only once the whole response is
              // processed; an exception above skips both.
              ConversationManager.getInstance().updateTabCount();
              Ui.sendBroadcast(AlrerelApp.getContext(), IntentFactory.messageSaved());
              Timber.d("000=> Total Saved messages %s,  Total time taken: %s ms", messages.size(),
                  Utils.timeElapsed(start));
            } catch (Exception e) {
              // Printed here and rethrown so that the batch call and the caller both see the
              // failure.
              e.printStackTrace();
              throw e;
            }
            return null;
          }
        });
  }

  /**
   * Returns null for a null user or when no contact matches. Address-book contacts are searched
   * before company contacts, and the first match wins.
   */
  private AlrerelContact getContact(final NodeUser user) {
    AlrerelContact u = null;
    if (user == null)
      return null;
    u =
        FluentIterable.from(ContactsController.instance().getAllAddressBookContacts())
            .append(ContactsController.instance().getAllCompanyContacts())
            .filter(Predicates.notNull())
            .firstMatch(new Predicate<AlrerelContact>() {
              @Override
              public boolean apply(@Nullable AlrerelContact contact) {
                try {
                  if (contact != null) {
                    // Checks run in order: equal Alrerel ids, then either email membership (when
                    // the contact has no layer id and the user has an email) or equal layer ids,
                    // then phone membership, then email membership. The first check that holds
                    // returns true.
                    if  (contact.getAlrerelId().equals(user.getAlrerelId())) {
                      return true;
                    } else {
                      String layerId = contact.getLayerId();
                      if (TextUtils.isEmpty(layerId)) {
                        if (!TextUtils.isEmpty(user.getEmail())) {
                          if (contact.getcEmails().contains(user.getEmail())) {
                            return true;
                          }
                        }
                      } else {
                        if (layerId.equals(user.getLayerId())) {
                          return true;
                        }
                      }

                      if (contact.getcPhones().contains(user.getPhone())) {
                        return true;
                      }

                      if (contact.getcEmails().contains(user.getEmail())) {
                        return true;
                      }
                    }
                  }
                } catch (Throwable t){ t.printStackTrace();}
                return false;
              }
            }).orNull();
    return u;
  }


  /**
   * Makes one createOrUpdateContact call per attached contact in list order; an empty list does
   * nothing.
   */
  public void addContactsIfRequired(List<ContactAttachmentData> contacts) {
    for (ContactAttachmentData data : contacts) {
      ContactsManager.getInstance().createOrUpdateContact(data);
    }
  }

  /**
   * One entry per message with read acks: the stored message row (may be null), the server's acks,
   * and the conversation's members as read just after the message was added.
   */
  static class ReadAckHolder {
    ChatMessage message;
    List<MessageHistoryResponse.ReadAck> acks;
    List<Member> members;
  }

  private void insertAcksBulk(final List<ReadAckHolder> acksList) throws Exception {
    // The list built in saveMessageHistory holds no nulls, so this only copies it into an
    // immutable list.
    final List<ReadAckHolder> acks = FluentIterable.from(acksList)
        .filter(Predicates.notNull())
        .toList();
    final Dao<MessageAck, ?> dao = DBHelper.getDao(MessageAck.class);
    final ContactsManager cm = ContactsManager.getInstance();
    final ConversationManager com = ConversationManager.getInstance();

    dao.callBatchTasks(new Callable<Object>() {
      @Override
      public Object call() throws Exception {

        Member member;
        for (ReadAckHolder ackHolder : acks) {

          // Holders whose member list is empty skip all of their acks.
          if (!ackHolder.members.isEmpty()) {
            for (MessageHistoryResponse.ReadAck readAck : ackHolder.acks) {
              NodeUser user = readAck.getUser();
              MessageAck ack = null;
              boolean setAsDeleted = false;
              // The reader is matched by layer id against the member list taken when the message
              // was saved.
              member = findMember(ackHolder.members, user.getLayerId());

              // Two cases for a reader who is not a member. If no contact has the layer id, a
              // soft-deleted contact is built from the user's fields, with email and phone set
              // only when non-empty, and saved. If a contact exists, setAsDeleted is set, so the
              // member added for it below is marked deleted.
              if (member == null) {
                try {
                  AlrerelContact contact = cm.getContactByLayerId(user.getLayerId());
                  if (contact == null) {
                    contact = new AlrerelContact();
                    contact.setFirstName(user.getFirstName());
                    contact.setLastName(user.getLastName());
                    contact.setAlrerelId(user.getAlrerelId());
                    contact.setLayerId(user.getLayerId());
                    contact.setAvatar(user.isAvatar());
                    if (!TextUtils.isEmpty(user.getEmail())) {
                      contact.setEmail(user.getEmail());
                    }
                    if (!TextUtils.isEmpty(user.getPhone())) {
                      contact.setPhone(user.getPhone());
                    }
                    contact.setSoftDeleted(true);
                    contact = cm.addOrEditContactToDB(contact);
                  } else {
                    setAsDeleted = true;
                  }

                  if (contact != null) {
                    try {
                      // Checks for an existing member row for this contact in the message's
                      // conversation before adding one.
                      Member memberPresent = DBHelper.getByFieldValueAnd("contact_id", contact.getId(), "conversation_id",  ackHolder.message.getConversation().getId(), Member.class);
                      if (memberPresent == null) {
                        Conversation conversation = com.addMemberToConversation((ackHolder.message.getConversation()), Lists.newArrayList(contact));
                        if (conversation != null && contact != null) {
                          // The conversation is refreshed from the database so the newly added
                          // member shows up in its member list before it is looked up by layer id.
                          if (DBHelper.refresh(conversation) > 0) {
                            member = findMember(conversation.getMembersAsList(), contact.getLayerId());
                          }
                        }
                        if (setAsDeleted) {
                          if (member != null) {
                            member.setDeleted(true);
                            DBHelper.update(member);
                          }
                        }
                      } else {
                        // Attached by an earlier ack of this save, after the holder's member list
                        // was read.
                        member = memberPresent;
                      }

                    } catch (Throwable se) {
                      // Any failure while adding the member is logged with the holder's members,
                      // the current member and the user; member may stay null.
                      Timber.d("Problem User: %s", ackHolder.members);
                      Timber.d("Problem User: %s", member);
                      Timber.d("Problem User: %s", user);
                      se.printStackTrace();
                    }
                  }
                } catch (SQLException e) {
                  // A database error from the contact lookup or save is printed, and the ack below
                  // is still written with whatever member was found, possibly null.
                  e.printStackTrace();
                }
              }

              try {
                // A new MessageAck is built for each server ack; ORMLite's createOrUpdate chooses
                // insert or update by the entity's id.
                ack = new MessageAck();
                ack.setMember(member);
                ack.setMessage(ackHolder.message);
                // Read time and message uuid come from the server ack, not from the local message
                // row.
                ack.setAckAt(readAck.getReadAt());
                ack.setMsgUuid(readAck.getMessageUuid());
                dao.createOrUpdate(ack);
              } catch (SQLException e) {
                e.printStackTrace();
              }
              Timber.e("0==> Acks Saved: %s", ack.toString());
            }
          }
        }
        return null;
      }
    });
  }

  /**
   * Linear search for the first member whose contact has the given layer id. A null list or empty
   * id returns null. An exception, such as a member without a contact, is printed and the search
   * stops; since no match was found before it, the result is null.
   */
  private Member findMember(List<Member> members, String uuid) {
    Member member = null;
    if (members == null || TextUtils.isEmpty(uuid)) {
      return null;
    }
    try {
      for (Member m : members) {
        if (uuid.equals(m.getContact().getLayerId())) { // Matched by layer id
          member = m;
          break;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return member;
  }

  /**
   * Identity is decided by Alrerel id only. Either argument being null throws
   * IllegalArgumentException.
   */
  private boolean isSenderSelf(AlrerelContact self, NodeUser user) {
    Preconditions.checkArgument(self != null, "Self cannot be NULL");
    Preconditions.checkArgument(user != null, "Message User cannot be NULL");
    return self.getAlrerelId().equals(user.getAlrerelId());
  }

  /**
   * TEXT and MIXED content types return an empty holder. Other types read, from every entry in
   * attachments, only the field matching the content type, and each branch appends to the same
   * holder in order.
   */
  public static AttachmentHolder convert(final String contentType, List<ModelMessage.Attachments> attachments) {
    final Gson jsonParser = new Gson();
    AttachmentHolder holder = new AttachmentHolder();
    List<String> excluded = Lists.newArrayList(MessageContentType.TEXT.value(), MessageContentType.MIXED.value());
    if (!excluded.contains(contentType)) {
      for (ModelMessage.Attachments att : attachments) {
        // Each non-null file becomes one Attachment, and the type defaults to FILE when the server
        // sends none. Size and server uuid are parsed from strings, and null or non-numeric values
        // become 0: a size of "2048" gives 2048, while "abc" gives 0.
        if (MessageContentType.isFileType(contentType)) {
          FluentIterable.from(att.getFiles())
              .transform(new Function<ModelMessage.AttachedFile, Attachment>() {
                @Nullable
                @Override
                public Attachment apply(ModelMessage.AttachedFile file) {
                  Attachment attachment;
                  if (file == null) {
                    attachment = null;
                  } else {
                    attachment = new Attachment();
                    attachment.setAttachmentName(file.name);
                    attachment.setAttachmentType(Optional.fromNullable(file.type).or(MessageContentType.FILE.value()));
                    attachment.setMimeType(file.contentType);
                    try {
                      attachment.setSize(Long.valueOf(file.size));
                    } catch (NumberFormatException nfe) {
                      attachment.setSize(0L);
                    }
                    try {
                      attachment.setServerUuid(Long.valueOf(file.uuid));
                    } catch (NumberFormatException nfi) {
                      attachment.setServerUuid(0L);
                    }
                    // Every case points the server URI at the file service using the file uuid.
                    // Photos and images ask for the original size and keep the base64 preview in
                    // info, and video keeps base64 in info as well. Audio replaces the type with
                    // the localized audio label, and any other type is forced to FILE.
                    switch (MessageContentType.fromString(contentType)) {
                      case PHOTO:
                      case IMAGE:
                        attachment.setServerUri(
                            String.format("https://files.example/s/files/%s?size=original", file.uuid));
                        attachment.setInfo(file.base64);
                        break;
                      case VIDEO:
                        attachment.setInfo(file.base64);
                        attachment.setServerUri(String.format("https://files.example/s/files/%s", file.uuid));
                        break;
                      case AUDIO:
                        attachment.setServerUri(String.format("https://files.example/s/files/%s", file.uuid));
                        attachment.setAttachmentType(AlrerelApp.getContext().getString(R.string.audio));
                        break;
                      default:
                        attachment.setAttachmentType(MessageContentType.FILE.value());
                        attachment.setServerUri(String.format("https://files.example/s/files/%s", file.uuid));
                        break;
                    }
                  }
                  return attachment;
                }
              })
              .filter(Predicates.notNull())
              .copyInto(holder.attachments);
        } else if (contentType.equals(MessageContentType.FORM.value())) {
          // For forms the server URI field holds the form's uuid, and the reference is parsed into
          // the numeric server uuid.
          ModelMessage.AttachedForm formResponse = att.form_response;
          Attachment attachment = new Attachment();
          attachment.setAttachmentType(MessageContentType.FORM.value());
          attachment.setAttachmentName(formResponse.form_title);
          attachment.setServerUri(formResponse.uuid);
          // Like the file size and uuid above, a missing or non-numeric form reference is
          // stored as 0.
          try {
            attachment.setServerUuid(Long.parseLong(formResponse.reference));
          } catch (NumberFormatException nfr) {
            attachment.setServerUuid(0L);
          }
          holder.attachments.add(attachment);
        } else if (contentType.equals(MessageContentType.LINK.value())) {
          // Link fields are copied one to one onto the attachment; nothing is parsed.
          ModelMessage.Link linkResponse = att.link;
          Attachment attachment = new Attachment();
          attachment.setAttachmentType(MessageContentType.LINK.value());
          attachment.setAttachmentName(linkResponse.name);
          attachment.setUUID(linkResponse.uuid);
          attachment.setDescription(linkResponse.description);
          attachment.setLinkShowCaseUrl(linkResponse.showcase_image_url);
          attachment.setLinkUrl(linkResponse.url);
          holder.attachments.add(attachment);
        } else if (contentType.equals(MessageContentType.CARD.value())) {
          // Links are serialized with a plain Gson and inputs with CardInputDeserializer's Gson.
          // The showcase base64 goes into info, and width and height are set only when the mobile
          // image metadata is present.
          ModelMessage.Card cardResponse = att.default_card;
          Attachment attachment = new Attachment();
          attachment.setAttachmentType(MessageContentType.CARD.value());
          attachment.setAttachmentName(cardResponse.title);
          attachment.setUUID(cardResponse.uuid);
          attachment.setDescription(cardResponse.description);
          attachment.setLinkShowCaseUrl(cardResponse.showcase_image_uuid);
          attachment.setLinkUrl((new Gson()).toJson(cardResponse.links));
          attachment.setInputs(CardInputDeserializer.gson.toJson(cardResponse.inputs));
          if (cardResponse.showcaseImage != null)
            attachment.setInfo(cardResponse.showcaseImage.base_64);
          if (cardResponse.showcase_image_meta != null && cardResponse.showcase_image_meta.mobile != null) {
            attachment.setWidth(cardResponse.showcase_image_meta.mobile.width);
            attachment.setHeight(cardResponse.showcase_image_meta.mobile.height);
          }
          holder.attachments.add(attachment);
        } else if (contentType.equals(MessageContentType.CARD_CAROUSEL.value())) {
          // The carousel's cards are serialized into the inputs field; no per-card attachments are
          // made.
          ModelMessage.CardCarousel cardResponse = att.card_carousel;
          Attachment attachment = new Attachment();
          attachment.setAttachmentType(MessageContentType.CARD_CAROUSEL.value());
          attachment.setAttachmentName(cardResponse.title);
          attachment.setUUID(cardResponse.uuid);
          attachment.setDescription(cardResponse.description);
          attachment.setInputs(CardInputDeserializer.gson.toJson(cardResponse.cards));
          holder.attachments.add(attachment);
        } else if (contentType.equals(MessageContentType.CONTACT.value())) {
          // Each non-null contact is stored twice: in holder.contacts, for creating local
          // contacts, and as JSON in one CONTACT attachment per contact.
          List<ContactAttachmentData> cAttachments =
              FluentIterable.from(att.getContacts())
                  .transform(new Function<ModelMessage.AttachedContact, ContactAttachmentData>() {
                    @Nullable
                    @Override
                    public ContactAttachmentData apply(@Nullable ModelMessage.AttachedContact contact) {
                      return contact == null
                          ? null
                          : new ContactAttachmentData(contact.firstName, contact.lastName, contact.layerId,
                          contact.emails, contact.phones, contact.position);
                    }
                  })
                  .filter(Predicates.notNull())
                  .toList();
          holder.contacts.addAll(cAttachments);

          FluentIterable.from(cAttachments)
              .transform(new Function<ContactAttachmentData, Attachment>() {
                @Nullable
                @Override
                public Attachment apply(@Nullable ContactAttachmentData contact) {
                  Attachment attachment;
                  if (contact == null) {
                    attachment = null;
                  } else {
                    attachment = new Attachment();
                    attachment.setAttachmentType(MessageContentType.CONTACT.value());
                    attachment.setInfo(jsonParser.toJson(contact));
                  }
                  return attachment;
                }
              })
              .filter(Predicates.notNull())
              .copyInto(holder.attachments);
        } else if (contentType.equals(MessageContentType.LOCATION.value())) {
          // Each non-null location becomes one LOCATION attachment whose info is the JSON of its
          // latitude, longitude, title and description.
          FluentIterable.from(att.getLocations())
              .transform(new Function<ModelMessage.AttachedLocation, Attachment>() {
                @Nullable
                @Override
                public Attachment apply(@Nullable ModelMessage.AttachedLocation location) {
                  Attachment attachment;
                  if (location == null) {
                    attachment = null;
                  } else {
                    attachment = new Attachment();
                    attachment.setAttachmentType(MessageContentType.LOCATION.value());
                    LocationAttachmentData data = new LocationAttachmentData(location.lat,
                        location.lon, location.title, location.description);
                    attachment.setInfo(jsonParser.toJson(data));
                  }
                  return attachment;
                }
              })
              .filter(Predicates.notNull())
              .copyInto(holder.attachments);
        }
      }
    }
    return holder;
  }

  /**
   * Returns an immutable list with nulls removed and the original order kept; an empty input gives
   * an empty list.
   */
  static class Filters {
    static <E> List<E> notNull(List<E> list) {
      return FluentIterable.from(list)
          .filter(Predicates.notNull())
          .toList();
    }
  }

  /**
   * Loaded only when getInstance first touches it, so the manager and its context lookup are
   * created lazily.
   */
  private static class Holder {
    static final MessageHistoryManager INSTANCE = new MessageHistoryManager();
  }
}
