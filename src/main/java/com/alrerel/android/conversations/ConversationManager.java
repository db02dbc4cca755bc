/*
 * Keeps the local database's conversations, members, messages, attachments and read acks in step
 * with what the user does on this device and with what the server and socket deliver, through
 * DBHelper and ORMLite query builders. Conversations are looked up by local uuid, server uuid or
 * layer id, paired with the secret flag where a plain chat and a secret chat can share an id. The
 * save paths find or create the conversation and its members, store the message, and often reload
 * the conversation so that columns written with set show up. Deletions and seen changes go through
 * updateLastMessageForConversation, updateUnreadCountForConversation and updateTabCount so the
 * stored counts and tab badges follow. Failed sends and acks are kept as FailedTransaction rows,
 * keyed by unique_id, for a later retry.
 */
package com.alrerel.android.conversations;

import android.text.TextUtils;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.common.MessageContentType;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.core.account.ProfileManager;
import com.alrerel.android.events.UnreadCountChangedEvent;
import com.alrerel.android.jobs.GroupAdminSyncJob;
import com.alrerel.android.jobs.OwnConversationSyncJob;
import com.alrerel.android.network.messaging.MessageSender;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.broadcasts.BroadcastCard;
import com.alrerel.android.persist.db.common.FailedTransaction;
import com.alrerel.android.persist.db.common.TempAck;
import com.alrerel.android.persist.db.common.UnreadNotification;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Attachment;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.persist.db.conversations.Member;
import com.alrerel.android.persist.db.conversations.MessageAck;
import com.alrerel.android.pubnub.json.ModelAck;
import com.alrerel.android.pubnub.json.ModelConversationAdminChanged;
import com.alrerel.android.pubnub.json.ModelConversationMember;
import com.alrerel.android.pubnub.json.ModelConversationUpdated;
import com.alrerel.android.pubnub.json.ModelMuteState;
import com.alrerel.android.pubnub.json.ModelUserLeftCompany;
import com.alrerel.android.pubnub.json.NodeUser;
import com.alrerel.android.request.model.AlienUserMessageRequest;
import com.alrerel.android.response.model.ConversationDeviceInitResponse;
import com.alrerel.android.response.model.ConversationResponse;
import com.alrerel.android.response.model.DeviceInitializationResponse;
import com.alrerel.android.response.model.MessageHistoryResponse;
import com.alrerel.android.response.model.UploadAttachmentResponse;
import com.alrerel.android.utils.TabCountPrefHelper;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import bolts.Task;
import de.greenrobot.event.EventBus;
import timber.log.Timber;

/**
 * Conversations, their members and messages in the local database, and the failed sends and acks
 * waiting for a retry.
 */
public class ConversationManager {

    private static final String CONVERSATION_ID = "conversation_id";
    private static final String CONTACT_ID = "contact_id";
    /**
     * The column that separates plain conversations from secret ones; most lookups filter on it.
     */
    private static final String IS_SECRET = "isSecret";
    private static final String NORMAL = ChatMessage.MessageType.NORMAL;
    /**
     * The prefix for a conversation's retry key: conversation 42 gives unique_id
     * "conversation_42", so each conversation has at most one retry row.
     */
    private static final String FAILED_CONVERSATION = "conversation_";
    /**
     * The prefix for an ack's retry key, followed by the MD5 of the ack's JSON, so the same
     * payload is stored only once.
     */
    private static final String FAILED_ACK = "ack_";
    /**
     * The file ConversationSyncTask writes each /conversations.json page to.
     */
    private static final String DEVICE_INIT_FILE = "response.txt";

    /**
     * Underscore naming lets the saved page's keys, such as last_message, fill camel-case fields;
     * it is used for both the page and the history built from it.
     */
    private static final Gson sParser = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    private static ConversationManager sInstance;

    /**
     * Lazily creates the single instance. Its synchronized methods all lock on that one object, so
     * the incoming saves, member additions and device-init calls never run at the same time.
     */
    public static synchronized ConversationManager getInstance() {
        if (sInstance == null) {
            sInstance = new ConversationManager();
        }
        return sInstance;
    }

    /**
     * Only non-secret conversations match.
     */
    public Conversation getConversation(String uuid) {
        return find(Conversation.Contract.UUID, uuid, false);
    }

    public Conversation getConversation(String uuid, String layerId) {
        return getConversation(uuid, layerId, false);
    }

    /**
     * By the local uuid, or by the contact's layer id for a one-to-one conversation.
     */
    public Conversation getConversation(String uuid, String layerId, boolean secret) {
        // The local uuid is tried first; when it is null or finds nothing, the layer id is tried
        // with the same secret flag.
        Conversation conversation = getConversationByUuidAndSecret(uuid, secret);
        return conversation == null ? getConversationByLayerIdAndSecret(layerId, secret) : conversation;
    }

    public Conversation getConversationById(long id) {
        try {
            return DBHelper.getById(id, Conversation.class);
        } catch (SQLException e) {
            Timber.e(e, "Unable to load conversation %s", id);
            return null;
        }
    }

    public Conversation getConversationByUuidAndSecret(String uuid, boolean secret) {
        return find(Conversation.Contract.UUID, uuid, secret);
    }

    public Conversation getConversationByLayerIdAndSecret(String layerId, boolean secret) {
        return find(Conversation.Contract.LAYER_ID, layerId, secret);
    }

    public Conversation getConversationByServerUuidAndSecret(String serverUuid, boolean secret) {
        return find("serverConvUuid", serverUuid, secret);
    }

    /**
     * One-to-one conversations are known to the server by their server uuid.
     */
    public Conversation getConversationByServerConvUUID(String serverUuid) {
        try {
            // A null uuid returns null without a query; unlike find, the secret flag is not
            // checked.
            return serverUuid == null ? null : DBHelper.getByFieldValue("serverConvUuid", serverUuid, Conversation.class);
        } catch (SQLException e) {
            Timber.e(e, "Unable to load conversation %s", serverUuid);
            return null;
        }
    }

    private Conversation find(String column, String value, boolean secret) {
        try {
            // A null value returns null without querying; a database error is logged and also
            // gives null.
            return value == null ? null : DBHelper.getByFieldValueAnd(column, value, IS_SECRET, secret, Conversation.class);
        } catch (SQLException e) {
            Timber.e(e, "Unable to load conversation %s", value);
            return null;
        }
    }

    /**
     * History uses the local uuid for groups and the server uuid otherwise. The result lines up
     * with uuids, with null where no conversation is stored.
     */
    public List<Conversation> getConversationsByUuids(List<String> uuids) {
        List<Conversation> conversations = new ArrayList<>();
        for (String uuid : uuids) {
            Conversation conversation = getConversation(uuid);
            // A group found by its local uuid is used as is; for any other uuid, including one
            // that names a one-to-one chat locally, the server uuid lookup is used instead, so the
            // result has exactly one entry per uuid.
            conversations.add(conversation != null && conversation.isGroup() ? conversation : getConversationByServerConvUUID(uuid));
        }
        return conversations;
    }

    /**
     * The group whose active members are exactly these contacts.
     */
    public Conversation getConversationByMembers(List<AlrerelContact> contacts) {
        // Null contacts are skipped, so ids holds only the contacts that can be matched.
        List<Long> ids = new ArrayList<>();
        for (AlrerelContact contact : contacts) {
            if (contact != null) {
                ids.add(contact.getId());
            }
        }
        try {
            for (Member member : DBHelper.getByFieldValueInGroupHaving(CONTACT_ID, ids, Member.class)) {
                Conversation c = getConversationById(member.getConversation().getId());
                // The candidate must be a live, non-secret group whose active member count equals
                // ids.size(); with contacts A and B, a group where A, B and C are active has 3
                // members and is skipped.
                if (c != null && c.isGroup() && !c.isSecret() && !c.isDeleted()
                        && getMembersOfConversation(String.valueOf(c.getId())).size() == ids.size()) {
                    return c;
                }
            }
        } catch (SQLException e) {
            Timber.e(e, "Unable to find conversation by members");
        }
        return null;
    }

    public List<Conversation> getAllConversations() {
        return listConversations(false, false, false);
    }

    public List<Conversation> getAllGroupConversations() {
        return listConversations(false, true, false);
    }

    public List<Conversation> getAllNamedGroupConversations() {
        return listConversations(false, true, true);
    }

    public List<Conversation> getAllSecretConversations() {
        return listConversations(true, false, false);
    }

    /**
     * Pinned first, then the latest message first. Each conversation carries its member list
     * (active members only for groups) and the first name of its last sender.
     */
    private List<Conversation> listConversations(boolean secret, boolean groups, boolean named) {
        try {
            QueryBuilder<Conversation, ?> qb = DBHelper.getDao(Conversation.class).queryBuilder();
            // Deleted conversations never appear; secret and plain ones are never mixed in one
            // list.
            Where<Conversation, ?> where = qb.where().eq(IS_SECRET, secret).and().eq("deleted", false);
            // Groups only; named additionally drops groups whose title was generated from member
            // names.
            if (groups) {
                where.and().eq("type", Conversation.TYPE_GROUP);
            }
            if (named) {
                where.and().eq("convNameGenerated", false);
            }
            // Pinned conversations come first, then the rest by lastMsgTime, newest first.
            List<Conversation> conversations = qb.orderBy(Conversation.Contract.PINNED, false).orderBy("lastMsgTime", false).query();
            for (Conversation c : conversations) {
                for (Member member : c.getMembers()) {
                    // One-to-one conversations keep every member row, while groups keep only
                    // members who are still active.
                    if (!c.isGroup() || !member.isDeleted()) {
                        c.setMemberToList(member);
                    }
                }
                if (c.getLastMsg() != null) {
                    c.setLastMsgBy(c.getLastMsgBy());
                }
            }
            return conversations;
        } catch (SQLException e) {
            Timber.e(e, "Unable to load conversations");
            return new ArrayList<>();
        }
    }

    public List<Conversation> searchRawConversationList(String query) {
        try {
            Dao<Conversation, ?> dao = DBHelper.getDao(Conversation.class);
            // SelectArg sends the pattern as a bound parameter, so quotes in the query cannot
            // break the SQL. The surrounding % give a contains match, "ann" matching "Joanna", but
            // a % or _ typed by the user still acts as a wildcard.
            return dao.query(dao.queryBuilder().orderBy("lastMsgTime", false).where()
                    .like("convName", new SelectArg("%" + query + "%")).and().eq(IS_SECRET, false)
                    .and().eq("deleted", false).prepare());
        } catch (SQLException e) {
            Timber.e(e, "Unable to search conversations");
            return new ArrayList<>();
        }
    }

    /**
     * Messages of non-secret conversations whose text contains the query, newest first.
     */
    public List<ChatMessage> searchRawMessages(String query) {
        try {
            QueryBuilder<ChatMessage, ?> mq = DBHelper.getDao(ChatMessage.class).queryBuilder();
            // The NORMAL type filter keeps control lines such as "joined" and "left" out of the
            // results.
            mq.where().like(ChatMessage.Contract.CONTENT, new SelectArg("%" + query + "%"))
                    .and().eq("deleted", false).and().eq("message_type", NORMAL);
            QueryBuilder<Conversation, ?> cq = DBHelper.getDao(Conversation.class).queryBuilder();
            cq.where().eq(IS_SECRET, false);
            // The join keeps only messages whose conversation is not secret.
            return mq.orderBy("created_at", false).join(cq).query();
        } catch (SQLException e) {
            Timber.e(e, "Unable to search messages");
            return new ArrayList<>();
        }
    }

    /**
     * The other party of the one-to-one conversations with the latest messages.
     */
    public List<AlrerelContact> getRecentContacts(int limit) {
        List<AlrerelContact> contacts = new ArrayList<>();
        try {
            QueryBuilder<Conversation, ?> qb = DBHelper.getDao(Conversation.class).queryBuilder();
            qb.where().eq("type", Conversation.TYPE_ONE_TO_ONE).and().eq(IS_SECRET, false)
                    .and().eq("deleted", false).and().isNotNull("lastMsgTime");
            // The limit applies to conversations, and any conversation whose contact is not found
            // is dropped, so the list can be shorter than limit.
            for (Conversation c : qb.orderBy("lastMsgTime", false).limit((long) limit).query()) {
                AlrerelContact contact = ContactsManager.getInstance().getContactByLayerId(c.getLayerId());
                if (contact != null) {
                    contacts.add(contact);
                }
            }
        } catch (SQLException e) {
            Timber.e(e, "Unable to load recent contacts");
        }
        return contacts;
    }

    /**
     * The server uuid of the one-to-one conversation between two users, the same on both sides. A
     * contact who is not on Alrerel has no layer id; its address-book uuid stands in.
     */
    public String generateOneToOneConvUuid(AlrerelContact self, AlrerelContact other) {
        // A contact with an empty layer id uses its uuid instead.
        List<String> ids = Lists.newArrayList(self.getLayerId(),
                TextUtils.isEmpty(other.getLayerId()) ? other.getUuid() : other.getLayerId());
        Collections.sort(ids);
        // Sorting makes the order of the two ids irrelevant: self "b" and other "a", or the
        // reverse, both hash "a:b" into the same name-based (MD5) UUID, so both users compute the
        // same value.
        return UUID.nameUUIDFromBytes((ids.get(0) + ":" + ids.get(1)).getBytes(Charset.forName("UTF-8"))).toString();
    }

    public List<Member> getMembersOfConversation(String convId) {
        return getMembersOfConversation(convId, false);
    }

    public List<Member> getMembersOfConversation(String convId, boolean includeDeleted) {
        try {
            QueryBuilder<Member, ?> qb = DBHelper.getDao(Member.class).queryBuilder();
            // convId must be a decimal row id; a non-numeric value throws NumberFormatException,
            // which this catch does not handle.
            Where<Member, ?> where = qb.where().eq(CONVERSATION_ID, Long.parseLong(convId));
            // By default only active members are returned; deleted members stay as flagged rows.
            if (!includeDeleted) {
                where.and().eq("deleted", false);
            }
            return qb.query();
        } catch (SQLException e) {
            Timber.e(e, "Unable to load members of %s", convId);
            return new ArrayList<>();
        }
    }

    /**
     * Adds the contacts as members, or makes them active again. One caller at a time, so a member
     * added by the screen and by the control event together makes one row.
     */
    public synchronized Conversation addMemberToConversation(Conversation conversation, List<AlrerelContact> contacts) {
        try {
            for (AlrerelContact contact : contacts) {
                if (contact == null) {
                    continue;
                }
                // A missing row is created, a deleted row is made active again, and an active row
                // is left alone, so a contact listed twice still ends up as one row.
                Member member = DBHelper.getByFieldValueAnd(CONVERSATION_ID, conversation.getId(), CONTACT_ID, contact.getId(), Member.class);
                if (member == null) {
                    DBHelper.create(new Member(conversation, contact));
                } else if (member.isDeleted()) {
                    member.setDeleted(false);
                    DBHelper.update(member);
                }
            }
        } catch (SQLException e) {
            Timber.e(e, "Unable to add members to %s", conversation.getUuid());
        }
        // The conversation is reloaded so callers see the member changes.
        return getConversationById(conversation.getId());
    }

    public Conversation addOrUpdateMembersFromConversation(Conversation conversation, List<AlrerelContact> contacts) {
        // Same as addMemberToConversation, including its lock.
        return addMemberToConversation(conversation, contacts);
    }

    public void addMemberToConversation(ModelConversationMember model) {
        Conversation conversation = getConversation(model.getConversation().getUuid());
        if (conversation != null) {
            addMemberToConversation(conversation,
                    ContactsManager.getInstance().findOrCreateContacts(model.getConversation().getReceivers(), false));
        }
    }

    /**
     * Removed members stay, flagged deleted. When the current user is removed, the conversation is
     * deleted.
     */
    public void deleteMemberFromConversation(ModelConversationMember model) {
        Conversation conversation = getConversation(model.getConversation().getUuid());
        if (conversation == null) {
            return;
        }
        for (ModelConversationMember.Conversation.Receiver receiver : model.getConversation().getReceivers()) {
            // The loop stops at the current user; receivers listed before it have already been
            // flagged, but the whole conversation is then deleted anyway.
            if (TextUtils.equals(receiver.getLayerId(), selfLayerId())) {
                deleteConversation(conversation.getId(), null);
                return;
            }
            setMembersDeleted(conversation.getId(), ContactsManager.getInstance().getContactByLayerId(receiver.getLayerId()));
        }
    }

    public void deleteMembersFromConversation(String convUuid, AlrerelContact contact) {
        Conversation conversation = getConversation(convUuid);
        if (conversation != null) {
            setMembersDeleted(conversation.getId(), contact);
        }
    }

    /**
     * A user who left the company leaves every conversation. Returns the member rows changed.
     */
    public int deleteMemberFromAllConversations(ModelUserLeftCompany model) {
        // The -1 means the update is not limited to one conversation.
        return setMembersDeleted(-1, ContactsManager.getInstance().getContactByLayerId(model.getUser().getLayerId()));
    }

    /**
     * Flags the contact's membership deleted in one conversation, or in all with convId -1.
     */
    private int setMembersDeleted(long convId, AlrerelContact contact) {
        // An unknown contact changes nothing and returns 0; a database error returns -1, which a
        // caller can tell apart from 0.
        if (contact == null) {
            return 0;
        }
        try {
            UpdateBuilder<Member, ?> ub = DBHelper.getDao(Member.class).updateBuilder();
            ub.updateColumnValue("deleted", true);
            Where<Member, ?> where = ub.where().eq(CONTACT_ID, contact.getId());
            // Without this condition, every membership of the contact is flagged deleted.
            if (convId != -1) {
                where.and().eq(CONVERSATION_ID, convId);
            }
            return ub.update();
        } catch (SQLException e) {
            Timber.e(e, "Unable to remove member %s", contact.getLayerId());
            return -1;
        }
    }

    public void memberMuteConversation(String convUuid, ModelMuteState.Receiver receiver) {
        setMemberMuted(convUuid, receiver, true);
    }

    public void memberUnMuteConversation(String convUuid, ModelMuteState.Receiver receiver) {
        setMemberMuted(convUuid, receiver, false);
    }

    /**
     * The current user muting on another device mutes the conversation here.
     */
    private void setMemberMuted(String convUuid, ModelMuteState.Receiver receiver, boolean muted) {
        // Both lookups run, because or receives an Optional that has already been built; the local
        // uuid wins when both match.
        Conversation conversation = Optional.fromNullable(getConversation(convUuid)).or(Optional.fromNullable(getConversationByServerConvUUID(convUuid))).orNull();
        if (conversation == null) {
            return;
        }
        try {
            // When the current user mutes, the conversation itself is muted and the tab counts are
            // redone, because muted conversations drop out of the unread badge.
            if (TextUtils.equals(receiver.getLayerId(), selfLayerId())) {
                set(Conversation.class, "id", conversation.getId(), "muted", muted);
                updateTabCount();
            } else {
                AlrerelContact contact = ContactsManager.getInstance().getContactByLayerId(receiver.getLayerId());
                Member member = contact == null ? null : DBHelper.getByFieldValueAnd(CONVERSATION_ID, conversation.getId(), CONTACT_ID, contact.getId(), Member.class);
                // Another member's mute only sets their member row; an unknown contact or a
                // non-member changes nothing.
                if (member != null) {
                    set(Member.class, "id", member.getId(), "muted", muted);
                }
            }
        } catch (SQLException e) {
            Timber.e(e, "Unable to change mute state of %s", convUuid);
        }
    }

    /**
     * The owner becomes the creator; null stands for the current user. Returns the rows changed.
     */
    public int updateAdmin(ModelConversationAdminChanged model) {
        Conversation conversation = getConversation(model.getConversation().getUuid());
        ModelConversationAdminChanged.Owner owner = model.getConversation().getOwner();
        if (conversation == null || owner == null) {
            return 0;
        }
        // The owner is turned into a NodeUser and found or created as a contact; if none comes
        // back, creator_id is written as null.
        AlrerelContact creator = findOrCreateContact(new NodeUser(owner.getLayerId(), owner.getFirstName(),
                owner.getLastName(), owner.getEmail(), owner.getPhone(), owner.getAlrerelId()));
        try {
            return set(Conversation.class, "id", conversation.getId(), "creator_id", creator == null ? null : creator.getId());
        } catch (SQLException e) {
            Timber.e(e, "Unable to change admin of %s", conversation.getUuid());
            return 0;
        }
    }

    /**
     * A line in the chat telling who joined or left.
     */
    public void addControlMessageToConversation(ModelConversationMember model) {
        Conversation conversation = getConversation(model.getConversation().getUuid());
        if (conversation == null) {
            return;
        }
        // The current user is shown as "You", so receivers self and X give "You, X joined".
        List<String> names = new ArrayList<>();
        for (ModelConversationMember.Conversation.Receiver receiver : model.getConversation().getReceivers()) {
            names.add(TextUtils.equals(receiver.getLayerId(), selfLayerId()) ? "You" : receiver.getFirstName());
        }
        boolean added = ModelConversationMember.EventType.CONVERSATION_MEMBERS_ADDED.equals(model.getEventType());
        // A control event whose uuid is already stored is dropped, so a replayed event adds the
        // line only once.
        if (messageExists(model.getUuid())) {
            return;
        }
        // messageExists is false for a null uuid, so an event without a uuid always adds a line,
        // under a fresh GUID.
        String uuid = TextUtils.isEmpty(model.getUuid()) ? Utils.generateGUID() : model.getUuid();
        ChatMessage message = new ChatMessage(conversation, TextUtils.join(", ", names) + (added ? " joined" : " left"),
                MessageContentType.TEXT.value(), ChatMessage.MessageType.CONTROL,
                Optional.fromNullable(model.getCreatedDate()).or(new Date()), uuid);
        // Marked seen so the line never counts as unread.
        message.setSeen(true);
        try {
            DBHelper.create(message);
            // Refreshes the conversation so the control line shows as its latest message.
            updateLastMessageForConversation(conversation.getId());
        } catch (SQLException e) {
            Timber.e(e, "Unable to add control message to %s", conversation.getUuid());
        }
    }

    /**
     * The sender as a stored contact: a member of the conversation with the sender's layer id, or
     * else a contact found or created from the sender. Null for the current user.
     */
    public AlrerelContact lookupContactFromLocalAB(MessageSender sender, String convUuid) {
        Conversation conversation = Optional.fromNullable(getConversation(convUuid)).or(Optional.fromNullable(getConversationByServerConvUUID(convUuid))).orNull();
        // A member with the same layer id is returned directly, without creating anything;
        // otherwise the sender is resolved through the contacts lookup.
        if (conversation != null && sender.getLayerId() != null) {
            for (Member member : conversation.getMembersAsList()) {
                if (member.getContact() != null && sender.getLayerId().equals(member.getContact().getLayerId())) {
                    return member.getContact();
                }
            }
        }
        NodeUser user = new NodeUser(sender.getLayerId(), sender.getFirstName(), sender.getLastName(), sender.getEmail(),
                sender.getPhone(), sender.getAlrerelId());
        user.setAvatar(sender.isAvatar());
        return findOrCreateContact(user);
    }

    private AlrerelContact findOrCreateContact(NodeUser user) {
        List<AlrerelContact> contacts = ContactsManager.getInstance()
                .findOrCreateContacts(Lists.newArrayList(AlienUserMessageRequest.Receiver.create(user)));
        // An empty result means no contact, and the callers treat null as nothing to store or no
        // creator.
        return contacts.isEmpty() ? null : contacts.get(0);
    }

    private String selfLayerId() {
        return ProfileManager.getInstance().getLayerId();
    }

    private Conversation createOneToOne(AlrerelContact contact, boolean secret, String serverConvUuid, boolean synced) throws SQLException {
        // The local uuid of a one-to-one conversation is the contact's uuid, and its layer id is
        // the contact's, which is what the layer-id lookups match on.
        Conversation conversation = new Conversation(contact.getUuid(), contact.getDisplayableName(), contact.getLayerId(),
                Conversation.TYPE_ONE_TO_ONE);
        conversation.setSecret(secret);
        conversation.setServerConvUuid(serverConvUuid);
        conversation.setSynced(synced);
        DBHelper.create(conversation);
        addMemberToConversation(conversation, Lists.newArrayList(contact));
        return conversation;
    }

    /**
     * A group without a title is named after its members, the current user first.
     */
    private Conversation createGroup(String uuid, String name, List<AlrerelContact> members, boolean synced) throws SQLException {
        // With the current user "A" and members "B" and "C", an untitled group is named "A, B, C"
        // and flagged as generated, so a later real name can replace it.
        List<String> names = Lists.newArrayList(ContactsManager.getInstance().getSelf(false).getFirstName());
        for (AlrerelContact contact : members) {
            names.add(contact.getFirstName());
        }
        Conversation conversation = new Conversation(uuid, TextUtils.isEmpty(name) ? TextUtils.join(", ", names) : name, null,
                Conversation.TYPE_GROUP);
        conversation.setConvNameGenerated(TextUtils.isEmpty(name));
        conversation.setSynced(synced);
        DBHelper.create(conversation);
        addMemberToConversation(conversation, members);
        return conversation;
    }

    /**
     * Stores the message and its attachments. Own messages have no contact; they become seen when
     * the other side reads them.
     */
    private ChatMessage createMessage(Conversation conversation, AlrerelContact contact, String content, String contentType,
                                      boolean hasAttachments, List<Attachment> attachments, String msgUuid, int expiresIn,
                                      Date createdAt, boolean seen, String externalSource) throws SQLException {
        // A null contact marks the message as the current user's own, which the unread counts and
        // the ack handling rely on.
        ChatMessage message = new ChatMessage(contact, content, contentType, hasAttachments, msgUuid, expiresIn, createdAt);
        message.setConversation(conversation);
        message.setSeen(seen);
        message.setMessageType(NORMAL);
        message.setExternalSource(externalSource);
        message.setInserted_at(new Date());
        // The message is created before its attachments so that its generated id exists when they
        // link to it.
        DBHelper.create(message);
        if (attachments != null) {
            for (Attachment attachment : attachments) {
                attachment.setMessage(message);
                attachment.setConversation(conversation);
                attachment.setContact(contact);
                DBHelper.create(attachment);
            }
        }
        return message;
    }

    /**
     * The conversation reloaded, carrying the saved message's id and whether this call created it.
     */
    private Conversation saved(Conversation conversation, ChatMessage message, boolean isNew) {
        // set() writes rows directly, so the object passed in is stale; it is reloaded and then
        // given the message id and the new flag.
        Conversation reloaded = getConversationById(conversation.getId());
        reloaded.setMessageId(message.getId());
        reloaded.setNewConversation(isNew);
        return reloaded;
    }

    /**
     * A one-to-one message typed on this device. The conversation's local uuid is the contact's
     * uuid; a new one gets the shared server uuid, or for a secret chat the given or a fresh one.
     */
    public Conversation saveMessageOutgoing(String uuid, String content, String contentType, boolean sentBySelf,
                                            boolean hasAttachments, List<Attachment> attachments, boolean secret,
                                            int expiresIn, String secretConvUuid, String msgUuid, String externalSource) throws SQLException {
        Conversation conversation = getConversationByUuidAndSecret(uuid, secret);
        AlrerelContact contact = ContactsManager.getInstance().getContactByUuid(uuid);
        boolean isNew = conversation == null;
        if (isNew) {
            // A new plain chat gets the shared hash of the two users; a secret chat takes
            // secretConvUuid or, when that is empty, a fresh GUID. Either way it starts unsynced
            // until the server accepts a message.
            String serverUuid = !secret ? generateOneToOneConvUuid(ContactsManager.getInstance().getSelf(false), contact)
                    : TextUtils.isEmpty(secretConvUuid) ? Utils.generateGUID() : secretConvUuid;
            conversation = createOneToOne(contact, secret, serverUuid, false);
        }
        // sentBySelf stores the message without a contact, as the current user's own.
        ChatMessage message = createMessage(conversation, sentBySelf ? null : contact, content, contentType, hasAttachments,
                attachments, msgUuid, expiresIn, null, false, externalSource);
        return saved(conversation, message, isNew);
    }

    /**
     * A group message typed on this device; a new group gets these receivers as members.
     */
    public Conversation saveMessageGroupOutgoing(String uuid, String title, String content, String contentType,
                                                 List<AlienUserMessageRequest.Receiver> receivers, AlrerelContact self,
                                                 boolean hasAttachments, List<Attachment> attachments, String msgUuid,
                                                 boolean secret, boolean hasGroupAvatar, String groupImagePath,
                                                 String description, boolean sentBySelf, String externalSource) throws SQLException {
        // A null uuid yields a new GUID, so the lookup misses and a new group is created.
        String convUuid = uuid == null ? Utils.generateGUID() : uuid;
        Conversation conversation = getConversation(convUuid);
        List<AlrerelContact> members = ContactsManager.getInstance().findOrCreateContacts(receivers);
        boolean isNew = conversation == null;
        if (isNew) {
            // createGroup does not set the secret flag, description or avatar, so they are written
            // right after by row id.
            conversation = createGroup(convUuid, title, members, false);
            set(Conversation.class, "id", conversation.getId(), IS_SECRET, secret, "description", description,
                    "avatar", hasGroupAvatar, "groupImageUri", groupImagePath);
        } else {
            addMemberToConversation(conversation, members);
        }
        ChatMessage message = createMessage(conversation, sentBySelf ? null : self, content, contentType, hasAttachments,
                attachments, msgUuid, 0, null, false, externalSource);
        return saved(conversation, message, isNew);
    }

    /**
     * A message typed on this device in an existing group.
     */
    public Conversation saveMessageGroupChat(String uuid, AlrerelContact self, String content, String contentType,
                                             boolean hasAttachments, List<Attachment> attachments, String msgUuid,
                                             boolean hasGroupAvatar, String groupImagePath, boolean sentBySelf,
                                             String externalSource) throws SQLException {
        // uuid must name a stored non-secret conversation; the code reads its id without a null
        // check.
        Conversation conversation = getConversation(uuid);
        // A null image path leaves the avatar columns unchanged.
        if (groupImagePath != null) {
            set(Conversation.class, "id", conversation.getId(), "avatar", hasGroupAvatar, "groupImageUri", groupImagePath);
        }
        ChatMessage message = createMessage(conversation, sentBySelf ? null : self, content, contentType, hasAttachments,
                attachments, msgUuid, 0, null, false, externalSource);
        return saved(conversation, message, false);
    }

    /**
     * A one-to-one message from another user; convUuid is the server uuid.
     */
    public synchronized ChatMessage saveMessageIncoming(MessageSender sender, String content, String contentType, boolean hasAttachments,
                                           List<Attachment> attachments, boolean secret, int expiresIn, String convUuid,
                                           String msgUuid, Date createdAt, boolean seen, String externalSource) throws SQLException {
        // An unresolved sender means nothing is stored and null is returned.
        AlrerelContact contact = lookupContactFromLocalAB(sender, convUuid);
        if (contact == null) {
            return null;
        }
        // The lookup is by server uuid first, then by the contact's layer id with the same secret
        // flag.
        Conversation conversation = Optional.fromNullable(getConversationByServerUuidAndSecret(convUuid, secret))
                .or(Optional.fromNullable(getConversationByLayerIdAndSecret(contact.getLayerId(), secret))).orNull();
        // A new conversation starts synced, because the server already knows it. One found by
        // layer id under a different server uuid adopts convUuid, so the next lookup by server
        // uuid finds it.
        if (conversation == null) {
            conversation = createOneToOne(contact, secret, convUuid, true);
        } else if (convUuid != null && !convUuid.equals(conversation.getServerConvUuid())) {
            set(Conversation.class, "id", conversation.getId(), "serverConvUuid", convUuid);
        }
        return createMessage(conversation, contact, content, contentType, hasAttachments, attachments, msgUuid, expiresIn,
                createdAt, seen, externalSource);
    }

    /**
     * A group message from another user; an unknown group is created.
     */
    public synchronized ChatMessage saveMessageIncomingGroup(String convUuid, String name, String content, String contentType,
                                                MessageSender sender, boolean hasAttachments, List<Attachment> attachments,
                                                String msgUuid, Date createdAt, boolean seen) throws SQLException {
        AlrerelContact contact = lookupContactFromLocalAB(sender, convUuid);
        // Without a sender contact the group gets no new member, and the message is stored with no
        // contact.
        List<AlrerelContact> members = contact == null ? new ArrayList<AlrerelContact>() : Lists.newArrayList(contact);
        Conversation conversation = getConversation(convUuid);
        if (conversation == null) {
            conversation = createGroup(convUuid, name, members, true);
        } else {
            addMemberToConversation(conversation, members);
        }
        return createMessage(conversation, contact, content, contentType, hasAttachments, attachments, msgUuid, 0,
                createdAt, seen, null);
    }

    /**
     * An own one-to-one message sent from another device. A conversation not stored here is found
     * through its shared server uuid.
     */
    public ChatMessage saveMessageFromMeChannel(String convUuid, AlrerelContact self, String content, String contentType,
                                                boolean hasAttachments, List<Attachment> attachments, String msgUuid,
                                                boolean seen, boolean secret, int expiresIn, Date createdAt,
                                                String externalSource) throws SQLException {
        Conversation conversation = getConversationByServerUuidAndSecret(convUuid, secret);
        // On a miss for a plain chat, the shared uuid is recomputed for each joined contact until
        // one matches convUuid; convUuid must not be null here.
        if (conversation == null && !secret) {
            for (AlrerelContact contact : ContactsManager.getInstance().getAllAlrerelJoinedContacts()) {
                if (convUuid.equals(generateOneToOneConvUuid(self, contact))) {
                    // An existing conversation with that contact is reused; only when there is
                    // none is one created under convUuid.
                    conversation = getConversationByLayerIdAndSecret(contact.getLayerId(), false);
                    if (conversation == null) {
                        conversation = createOneToOne(contact, false, convUuid, true);
                    }
                    break;
                }
            }
        }
        // A secret chat, or a plain one with no matching contact, stores nothing and returns null.
        return conversation == null ? null : createMessage(conversation, null, content, contentType, hasAttachments,
                attachments, msgUuid, expiresIn, createdAt, seen, externalSource);
    }

    /**
     * An own group message sent from another device.
     */
    public Conversation saveMessageGroupChatFromMeChannel(String convUuid, AlrerelContact self, String content,
                                                          String contentType, boolean hasAttachments,
                                                          List<Attachment> attachments, String msgUuid, boolean sentBySelf,
                                                          String name, String description, Date createdAt) {
        try {
            Conversation conversation = getConversation(convUuid);
            if (conversation == null) {
                // Created with no members, so an untitled group is named after the current user
                // alone.
                conversation = createGroup(convUuid, name, new ArrayList<AlrerelContact>(), true);
                set(Conversation.class, "id", conversation.getId(), "description", description);
            }
            ChatMessage message = createMessage(conversation, sentBySelf ? null : self, content, contentType, hasAttachments,
                    attachments, msgUuid, 0, createdAt, false, null);
            return saved(conversation, message, false);
        } catch (SQLException e) {
            Timber.e(e, "Unable to save message %s", msgUuid);
            return null;
        }
    }

    /**
     * A message from history; one already stored is left alone.
     */
    public Conversation addMessageToConversation(Conversation conversation, AlrerelContact creator, String content,
                                                 String contentType, boolean hasAttachments, List<Attachment> attachments,
                                                 boolean seen, int sent, String uuid, Date createdAt, boolean sentBySelf,
                                                 String externalSource) throws SQLException {
        // The message uuid is the key: a message already stored is skipped, and the conversation
        // is returned unchanged.
        if (!messageExists(uuid)) {
            // The send state is written after creation, and messageId points at the new row.
            ChatMessage message = createMessage(conversation, sentBySelf ? null : creator, content, contentType,
                    hasAttachments, attachments, uuid, 0, createdAt, seen, externalSource);
            set(ChatMessage.class, "id", message.getId(), "sent", sent);
            conversation.setMessageId(message.getId());
        }
        return conversation;
    }

    /**
     * A one-to-one conversation from the server: the other member is found or created, and the
     * local conversation keeps the server uuid.
     */
    public synchronized Conversation initializeOneToOneConversation(DeviceInitializationResponse.Entry entry) {
        try {
            List<AlrerelContact> contacts = ContactsManager.getInstance().findOrCreateContacts(receivers(entry));
            DeviceInitializationResponse.User user = entry.getUser();
            // The first resolved receiver is used; otherwise the entry's user, unless that user is
            // the current user; otherwise nothing is stored and null is returned.
            AlrerelContact contact = !contacts.isEmpty() ? contacts.get(0)
                    : user != null && !TextUtils.equals(user.getLayerId(), selfLayerId())
                    ? ContactsManager.getInstance().createAlrerelContact(user) : null;
            if (contact == null) {
                return null;
            }
            // Lookup by the entry's server uuid, then by the contact's layer id; secret
            // conversations are not considered.
            Conversation conversation = Optional.fromNullable(getConversationByServerUuidAndSecret(entry.getUuid(), false))
                    .or(Optional.fromNullable(getConversationByLayerIdAndSecret(contact.getLayerId(), false))).orNull();
            if (conversation == null) {
                conversation = createOneToOne(contact, false, entry.getUuid(), true);
            }
            set(Conversation.class, "id", conversation.getId(), "serverConvUuid", entry.getUuid(), "synced", true);
            // The server uuid and synced flag were written after the branch whichever path ran, so
            // a conversation found by layer id adopts the entry's uuid; the reload returns those
            // values.
            return getConversationById(conversation.getId());
        } catch (SQLException e) {
            Timber.e(e, "Unable to initialize conversation %s", entry.getUuid());
            return null;
        }
    }

    /**
     * A group from the server with its details, creator and members.
     */
    public synchronized Conversation initializeGroupConversation(DeviceInitializationResponse.Entry entry) {
        try {
            List<AlrerelContact> members = ContactsManager.getInstance().findOrCreateContacts(receivers(entry));
            Conversation conversation = getConversation(entry.getUuid());
            if (conversation == null) {
                conversation = createGroup(entry.getUuid(), entry.getName(), members, true);
            } else {
                addMemberToConversation(conversation, members);
                // A non-empty name from the server replaces the title and clears the generated
                // flag; an empty name keeps the local one.
                if (!TextUtils.isEmpty(entry.getName())) {
                    set(Conversation.class, "id", conversation.getId(), "convName", entry.getName(), "convNameGenerated", false);
                }
            }
            DeviceInitializationResponse.User user = entry.getUser();
            // The creator stays null when the entry has no user or the user is the current user,
            // and creator_id is then cleared.
            AlrerelContact creator = user == null || TextUtils.equals(user.getLayerId(), selfLayerId()) ? null
                    : ContactsManager.getInstance().createAlrerelContact(user);
            set(Conversation.class, "id", conversation.getId(), "description", entry.getDescription(), "avatar", entry.isAvatar(),
                    "avatar_updated_at", entry.getAvatarUpdatedAt(), "creator_id", creator == null ? null : creator.getId(),
                    "synced", true);
            // Description, avatar, creator and synced are overwritten on every call, whether the
            // group is new or not.
            return getConversationById(conversation.getId());
        } catch (SQLException e) {
            Timber.e(e, "Unable to initialize group %s", entry.getUuid());
            return null;
        }
    }

    private List<AlienUserMessageRequest.Receiver> receivers(DeviceInitializationResponse.Entry entry) {
        List<AlienUserMessageRequest.Receiver> receivers = new ArrayList<>();
        // A null receiver list gives an empty one, so findOrCreateContacts always gets a list.
        if (entry.getReceivers() != null) {
            for (DeviceInitializationResponse.Receiver receiver : entry.getReceivers()) {
                receivers.add(AlienUserMessageRequest.Receiver.create(receiver));
            }
        }
        return receivers;
    }

    /**
     * Stores a page of conversations from the server. Returns how many were stored.
     */
    public int deviceInitialization(DeviceInitializationResponse response) {
        int processed = 0;
        if (response.getEntries() != null) {
            for (DeviceInitializationResponse.Entry entry : response.getEntries()) {
                // The mode is normalized first, and only "1" takes the group path; any other value
                // is treated as one-to-one.
                entry.setMode(Utils.parseBooleanToOneZero(entry.getMode()));
                Conversation conversation = "1".equals(entry.getMode()) ? initializeGroupConversation(entry)
                        : initializeOneToOneConversation(entry);
                // Entries that could not be stored are not counted.
                if (conversation != null) {
                    markHistoryOnServer(conversation);
                    processed++;
                }
            }
        }
        return processed;
    }

    /**
     * A conversation this device holds no messages of keeps its history on the server, to be
     * loaded on demand.
     */
    private void markHistoryOnServer(Conversation conversation) {
        try {
            // Only NORMAL, non-deleted messages count, so a conversation with only control lines
            // is still marked unsynced.
            if (countMessages(conversation.getId(), false) == 0) {
                set(Conversation.class, "id", conversation.getId(), "messages_synced", false);
            }
        } catch (SQLException e) {
            Timber.e(e, "Unable to mark the history of %s", conversation.getUuid());
        }
    }

    /**
     * Reads the page of /conversations.json saved in response.txt: the conversations with their
     * members, and each entry's last_message (a history message) as its last message. Null when
     * the page cannot be read.
     */
    public ConversationDeviceInitResponse newDeviceInitialization() {
        try {
            // Read from the app's private files; a missing file throws and the call returns null.
            Reader reader = new InputStreamReader(AlrerelApp.getContext().openFileInput(DEVICE_INIT_FILE), "UTF-8");
            JsonObject page;
            try {
                page = new JsonParser().parse(reader).getAsJsonObject();
            } finally {
                // The reader is closed even when parsing fails.
                reader.close();
            }
            // The one parsed tree is mapped twice: once for the response returned to the caller
            // and once for the entries to store, whose stored count goes into processed.
            ConversationDeviceInitResponse result = sParser.fromJson(page, ConversationDeviceInitResponse.class);
            result.processed = deviceInitialization(sParser.fromJson(page, DeviceInitializationResponse.class));
            JsonArray lastMessages = new JsonArray();
            if (page.has("entries")) {
                for (JsonElement entry : page.getAsJsonArray("entries")) {
                    JsonElement lastMessage = entry.getAsJsonObject().get("last_message");
                    // Missing or JSON-null last_message values are skipped.
                    if (lastMessage != null && lastMessage.isJsonObject()) {
                        lastMessages.add(lastMessage);
                    }
                }
            }
            if (lastMessages.size() > 0) {
                // The collected messages are wrapped as {"entries": [...]} so they parse as a
                // MessageHistoryResponse.
                JsonObject history = new JsonObject();
                history.add("entries", lastMessages);
                try {
                    MessageHistoryManager.getInstance().saveMessageHistory(sParser.fromJson(history, MessageHistoryResponse.class));
                } catch (Exception e) {
                    // The page's conversations are saved; their messages are fetched again, as the
                    // sync marks them unsynced.
                    Timber.e(e, "Unable to save the last messages");
                }
            }
            return result;
        } catch (Exception e) {
            Timber.e(e, "Unable to read conversations");
            return null;
        }
    }

    /**
     * The server accepted a conversation created here.
     */
    public Conversation updateConversationServerInfo(ConversationResponse response) {
        DeviceInitializationResponse.Entry entry = response == null ? null : response.getConversation();
        if (entry == null) {
            return null;
        }
        // A group is found by local uuid, anything else by server uuid.
        Conversation conversation = "1".equals(entry.getMode()) ? getConversation(entry.getUuid())
                : getConversationByServerConvUUID(entry.getUuid());
        if (conversation == null) {
            return null;
        }
        try {
            set(Conversation.class, "id", conversation.getId(), "synced", true);
        } catch (SQLException e) {
            Timber.e(e, "Unable to update conversation %s", entry.getUuid());
        }
        // Returns the conversation reloaded with synced set; a failed write still returns the
        // reload.
        return getConversationById(conversation.getId());
    }

    /**
     * Name, description and avatar changed on the server. A new avatar drops the stored image.
     */
    public void updateConversationDetails(ModelConversationUpdated model, boolean broadcast) {
        ModelConversationUpdated.Conversation c = model.getConversation();
        Conversation conversation = Optional.fromNullable(getConversation(c.getUuid()))
                .or(Optional.fromNullable(getConversationByServerConvUUID(c.getUuid()))).orNull();
        if (conversation == null) {
            return;
        }
        // With name "Team" the title becomes "Team" and is no longer generated; with an empty name
        // the old title stays, and the generated flag stays only if it was already set.
        boolean named = !TextUtils.isEmpty(c.getName());
        // Description, avatar flag and avatar time are written even when null; the stored image
        // path is cleared when Utils.shouldUpdateAvatar accepts the new avatar time and kept
        // otherwise.
        try {
            set(Conversation.class, "id", conversation.getId(),
                    "convName", named ? c.getName() : conversation.getConvName(),
                    "convNameGenerated", !named && conversation.isConvNameGenerated(),
                    "description", c.getDescription(), "avatar", c.isAvatar(), "avatar_updated_at", c.getAvatar_updated_at(),
                    "groupImageUri", Utils.shouldUpdateAvatar(c.getAvatar_updated_at(), conversation.getAvatar_updated_at())
                            ? null : conversation.getGroupImageUri());
        } catch (SQLException e) {
            Timber.e(e, "Unable to update conversation %s", c.getUuid());
        }
        if (broadcast) {
            Ui.sendBroadcast(AlrerelApp.getContext(), IntentFactory.conversationUpdated());
        }
    }

    /**
     * Group details edited here; a null name or image path leaves that detail as it is.
     */
    public void updateConversationDetails(String uuid, String name, boolean autoGenerated, String imagePath, String description) {
        // Matched by local uuid only; description is written even when null.
        try {
            set(Conversation.class, Conversation.Contract.UUID, uuid, "description", description);
            if (name != null) {
                set(Conversation.class, Conversation.Contract.UUID, uuid, "convName", name, "convNameGenerated", autoGenerated);
            }
            // A new image path also marks the group as having an avatar.
            if (imagePath != null) {
                set(Conversation.class, Conversation.Contract.UUID, uuid, "groupImageUri", imagePath, "avatar", true);
            }
        } catch (SQLException e) {
            Timber.e(e, "Unable to update conversation %s", uuid);
        }
    }

    public void muteConversationByUuid(String uuid) {
        setByUuid(uuid, "muted", true);
    }

    public void unMuteConversationByUuid(String uuid) {
        setByUuid(uuid, "muted", false);
    }

    public void pinConversationByUuid(String uuid) {
        setByUuid(uuid, Conversation.Contract.PINNED, true);
    }

    public void unPinConversationByUuid(String uuid) {
        setByUuid(uuid, Conversation.Contract.PINNED, false);
    }

    private void setByUuid(String uuid, String column, boolean value) {
        try {
            // One-to-one conversations are named by their server uuid.
            if (set(Conversation.class, Conversation.Contract.UUID, uuid, column, value) == 0) {
                set(Conversation.class, "serverConvUuid", uuid, column, value);
            }
            // Tab counts are redone because muting changes which conversations the badge counts.
            updateTabCount();
        } catch (SQLException e) {
            Timber.e(e, "Unable to set %s of %s", column, uuid);
        }
    }

    public void updateGroupPhotoUri(String path, Conversation conversation) {
        try {
            // Both the passed object and the row are updated, so callers holding the object stay
            // current.
            conversation.setGroupImageUri(path);
            set(Conversation.class, "id", conversation.getId(), "groupImageUri", path);
        } catch (SQLException e) {
            Timber.e(e, "Unable to store group photo of %s", conversation.getUuid());
        }
    }

    /**
     * Returns the rows changed.
     */
    public int changeNotificationSound(Conversation conversation, String uri) {
        try {
            conversation.setNotificationUri(uri);
            return set(Conversation.class, "id", conversation.getId(), "notificationUri", uri);
        } catch (SQLException e) {
            Timber.e(e, "Unable to change the tone of %s", conversation.getUuid());
            return 0;
        }
    }

    public void updateDraftMsgToConversation(String draft, Conversation conversation) {
        // Written by row id; the object passed in keeps its old draft.
        try {
            set(Conversation.class, "id", conversation.getId(), "draft_msg", draft);
        } catch (SQLException e) {
            Timber.e(e, "Unable to store draft of %s", conversation.getUuid());
        }
    }

    /**
     * The current user left the group, so it is deleted here.
     */
    public void leaveConversation(String uuid) {
        // Only non-secret conversations matched by local uuid are deleted.
        Conversation conversation = getConversation(uuid);
        if (conversation != null) {
            deleteConversation(conversation.getId(), null);
        }
    }

    public void syncGroupAdmins() {
        // Both jobs are queued on the job manager without waiting for them to run.
        AlrerelApp.getJobManager().addJobInBackground(new GroupAdminSyncJob());
        AlrerelApp.getJobManager().addJobInBackground(new OwnConversationSyncJob());
    }

    public void setAllMessagesUnsynced() throws SQLException {
        UpdateBuilder<Conversation, ?> ub = DBHelper.getDao(Conversation.class).updateBuilder();
        // No where clause, so every conversation is marked as needing its history again.
        ub.updateColumnValue("messages_synced", false);
        ub.update();
    }

    public void updateMessageSyncedStatus(long convId, boolean synced) throws SQLException {
        set(Conversation.class, "id", convId, "messages_synced", synced);
    }

    public void updateHistorySyncingStatus(long convId, boolean syncing) throws SQLException {
        set(Conversation.class, "id", convId, "history_syncing", syncing);
    }

    public void updateNextPage(long convId, int nextPage) throws SQLException {
        set(Conversation.class, "id", convId, "next_page", nextPage);
    }

    /**
     * Deletes the conversation with its members, messages, attachments, acks and pending retries.
     * msgIds are the ids of its messages, read from the database when null.
     */
    public void deleteConversation(long convId, List<Long> msgIds) {
        Conversation conversation = getConversationById(convId);
        if (conversation == null) {
            return;
        }
        try {
            // The given ids are used when present, otherwise the conversation's message ids from
            // Utils.getMessageIds.
            deleteMessages(Optional.fromNullable(msgIds).or(Utils.getMessageIds(convId)));
            // These by-conversation deletes also remove any message, attachment or member row that
            // the id list missed.
            delete(ChatMessage.class, CONVERSATION_ID, convId);
            delete(Attachment.class, CONVERSATION_ID, convId);
            delete(Member.class, CONVERSATION_ID, convId);
            // The conversation's retry row shares its "conversation_" key, so it is removed here
            // as well.
            delete(FailedTransaction.class, "unique_id", FAILED_CONVERSATION + convId);
            // The conversation row goes last, after every row that points at it.
            DBHelper.delete(conversation);
        } catch (SQLException e) {
            Timber.e(e, "Unable to delete conversation %s", convId);
        }
        // Runs even when nothing was found or a delete failed.
        updateTabCount();
    }

    /**
     * Deletes the listed conversations; returns how many were found.
     */
    public int deleteConversation(List<ModelUserLeftCompany.Conversation> conversations) {
        int deleted = 0;
        if (conversations != null) {
            for (ModelUserLeftCompany.Conversation c : conversations) {
                Conversation conversation = getConversation(c.getUuid());
                if (conversation != null) {
                    deleteConversation(conversation.getId(), null);
                    deleted++;
                }
            }
        }
        return deleted;
    }

    public void wipeAllConversations() {
        try {
            // Rows that point at others go first: acks and attachments before messages, members
            // before conversations.
            for (Class<?> table : new Class<?>[]{MessageAck.class, Attachment.class, ChatMessage.class, Member.class,
                    Conversation.class, FailedTransaction.class, TempAck.class, UnreadNotification.class}) {
                DBHelper.deleteAll(table);
            }
        } catch (SQLException e) {
            Timber.e(e, "Unable to wipe conversations");
        }
        updateTabCount();
    }

    /**
     * Removes the messages' attachments, acks and unread notifications, and the messages.
     */
    private void deleteMessages(List<Long> ids) throws SQLException {
        // An empty list returns before any query, so no IN over zero ids is run.
        if (ids.isEmpty()) {
            return;
        }
        // Unread notifications are keyed by message uuid, so this sub-select must run before the
        // messages are deleted.
        QueryBuilder<ChatMessage, ?> uuids = DBHelper.getDao(ChatMessage.class).queryBuilder().selectColumns(ChatMessage.Contract.MSG_UUID);
        uuids.where().in("id", ids);
        DeleteBuilder<UnreadNotification, ?> notifications = DBHelper.getDao(UnreadNotification.class).deleteBuilder();
        notifications.where().in("msg_uuid", uuids);
        notifications.delete();
        for (Class<?> table : new Class<?>[]{Attachment.class, MessageAck.class}) {
            DeleteBuilder<?, ?> db = DBHelper.getDao(table).deleteBuilder();
            // Attachments and acks are linked by message_id.
            db.where().in("message_id", ids);
            db.delete();
        }
        DeleteBuilder<ChatMessage, ?> db = DBHelper.getDao(ChatMessage.class).deleteBuilder();
        db.where().in("id", ids);
        db.delete();
    }

    private <T> void delete(Class<T> table, String column, Object value) throws SQLException {
        DeleteBuilder<T, ?> db = DBHelper.getDao(table).deleteBuilder();
        // The value is bound as a parameter, so string keys like "conversation_42" need no
        // quoting.
        db.where().eq(column, new SelectArg(value));
        db.delete();
    }

    /**
     * Hides a message the user deleted; its attachments and acks are flagged deleted too.
     */
    public void deleteMessageFromConversation(long msgId) {
        // When no conversation is found, the messages are still flagged but the last message is
        // not refreshed.
        Conversation conversation = DBHelper.getConversationFromMessageId(msgId);
        deleteMessagesFromConversation(Lists.newArrayList(msgId), conversation);
    }

    public void deleteMessagesFromConversation(List<Long> msgIds, Conversation conversation) {
        try {
            UpdateBuilder<ChatMessage, ?> ub = DBHelper.getDao(ChatMessage.class).updateBuilder();
            // A soft delete: the rows stay with deleted set, and every list and count above
            // filters them out.
            ub.updateColumnValue("deleted", true);
            ub.where().in("id", msgIds);
            ub.update();
            Attachment.deleteAttachmentsForMessages(msgIds);
            MessageAck.deleteMessageAcksForMessages(msgIds);
        } catch (SQLException e) {
            Timber.e(e, "Unable to delete messages");
        }
        if (conversation != null) {
            // The last message is recomputed because the deleted ones no longer qualify.
            updateLastMessageForConversation(conversation.getId());
        }
    }

    /**
     * Clears a secret chat: its messages are removed for good.
     */
    public void deleteSecretMessagesFromConversation(long convId, List<Long> msgIds) {
        try {
            // Unlike the soft delete, the rows and everything linked to them are removed.
            deleteMessages(msgIds);
        } catch (SQLException e) {
            Timber.e(e, "Unable to clear secret conversation %s", convId);
        }
        updateLastMessageForConversation(convId);
    }

    /**
     * Removes secret messages whose time ran out. The database trigger sets expiresAt once a
     * message is seen; non-secret messages get it too but never expire.
     */
    public void deleteExpiredSecretMessages() {
        try {
            QueryBuilder<ChatMessage, ?> mq = DBHelper.getDao(ChatMessage.class).queryBuilder();
            // A zero expiresAt means the timer never started; with expiresAt 1000 and now 1500 the
            // message is removed.
            mq.where().gt("expiresAt", 0).and().le("expiresAt", System.currentTimeMillis());
            QueryBuilder<Conversation, ?> cq = DBHelper.getDao(Conversation.class).queryBuilder();
            // The join limits removal to secret conversations, so plain messages with an expiry
            // stay.
            cq.where().eq(IS_SECRET, true);
            List<Long> ids = new ArrayList<>();
            List<Long> convIds = new ArrayList<>();
            for (ChatMessage message : mq.join(cq).query()) {
                ids.add(message.getId());
                // Each conversation is listed once, so its last message is refreshed once.
                if (!convIds.contains(message.getConversation().getId())) {
                    convIds.add(message.getConversation().getId());
                }
            }
            Timber.d("Removing %s expired secret messages", ids.size());
            deleteMessages(ids);
            for (Long convId : convIds) {
                updateLastMessageForConversation(convId);
            }
        } catch (SQLException e) {
            Timber.e(e, "Unable to remove expired secret messages");
        }
    }

    public ChatMessage getMessageByUuid(String uuid) {
        try {
            return DBHelper.getByFieldValue(ChatMessage.Contract.MSG_UUID, uuid, ChatMessage.class);
        } catch (SQLException e) {
            Timber.e(e, "Unable to load message %s", uuid);
            return null;
        }
    }

    public boolean messageExists(String uuid) {
        // A null uuid is false without a query.
        return uuid != null && getMessageByUuid(uuid) != null;
    }

    /**
     * The message of this conversation as the chat shows it: with its last attachment (the files
     * sent with a card response, marked "no_ui", have no view), secret flag and, for own messages,
     * the contacts who read it.
     */
    public ChatMessage getMessageForView(String convUuid, String msgUuid) {
        ChatMessage message = getMessageByUuid(msgUuid);
        // The message must belong to the conversation with this local uuid; otherwise null is
        // returned.
        if (message == null || message.getConversation() == null || !TextUtils.equals(convUuid, message.getConversation().getUuid())) {
            return null;
        }
        for (Attachment attachment : message.getAttachmentsAsList()) {
            // Each qualifying attachment overwrites the previous one, so the last one that is not
            // "no_ui" wins.
            if (!"no_ui".equals(attachment.getInputs())) {
                message.settAttachment(attachment);
            }
        }
        message.setSecret(message.getConversation().isSecret());
        // A null contact marks an own message, whose readers come from its acks.
        if (message.getContact() == null) {
            List<AlrerelContact> readers = new ArrayList<>();
            for (MessageAck ack : message.populateMessageAck(message.getId())) {
                readers.add(ack.getContact());
            }
            message.setAckContacts(readers);
        }
        return message;
    }

    /**
     * The latest message of a group.
     */
    public ChatMessage getLastMessage(String convUuid) {
        Conversation conversation = getConversation(convUuid);
        return conversation == null ? null : conversation.getLatestMessageOrdered();
    }

    public ChatMessage getFirstFailedMessage(long convId) {
        try {
            return DBHelper.getFirstFailedMessageForConversation(convId);
        } catch (SQLException e) {
            Timber.e(e, "Unable to find failed message of %s", convId);
            return null;
        }
    }

    /**
     * Unseen messages from others in the conversation, when it has this secret flag.
     */
    public List<ChatMessage> getUnseenMessagesByConversationId(long convId, boolean secret) {
        try {
            QueryBuilder<ChatMessage, ?> mq = DBHelper.getDao(ChatMessage.class).queryBuilder();
            // A non-null contact excludes own messages; the join requires both the conversation id
            // and the secret flag, so a wrong flag returns an empty list.
            mq.where().eq("seen", false).and().eq("deleted", false).and().isNotNull(CONTACT_ID);
            QueryBuilder<Conversation, ?> cq = DBHelper.getDao(Conversation.class).queryBuilder();
            cq.where().eq("id", convId).and().eq(IS_SECRET, secret);
            return mq.join(cq).query();
        } catch (SQLException e) {
            Timber.e(e, "Unable to load unseen messages of %s", convId);
            return new ArrayList<>();
        }
    }

    public void updateMessageSent(ChatMessage message, int sent) {
        updateMessageSent(message, sent, null);
    }

    /**
     * Records the send state (ChatMessage.MESSAGE_*). A message the server took also marks its
     * conversation known to the server.
     */
    public void updateMessageSent(ChatMessage message, int sent, Date sentAt) {
        // The object is updated first; the row is matched by message uuid, not id.
        message.setSent(sent);
        try {
            // Without sentAt only the state column changes and the stored sentAt stays.
            if (sentAt == null) {
                set(ChatMessage.class, ChatMessage.Contract.MSG_UUID, message.getUuid(), "sent", sent);
            } else {
                message.setSentAt(sentAt);
                set(ChatMessage.class, ChatMessage.Contract.MSG_UUID, message.getUuid(), "sent", sent, "sentAt", sentAt);
            }
            // The server taking a message means it knows the conversation, which clears the
            // unsynced start given to new chats.
            if (sent == ChatMessage.MESSAGE_SENT && message.getConversation() != null) {
                set(Conversation.class, "id", message.getConversation().getId(), "synced", true);
            }
        } catch (SQLException e) {
            Timber.e(e, "Unable to update message %s", message.getUuid());
        }
    }

    public void updateMessageSeen(ChatMessage message) {
        message.setSeen(true);
        // Written by id; afterwards the conversation's unread count is recomputed, so the message
        // must have a conversation.
        try {
            set(ChatMessage.class, "id", message.getId(), "seen", true);
        } catch (SQLException e) {
            Timber.e(e, "Unable to update message %s", message.getUuid());
        }
        updateUnreadCountForConversation(message.getConversation().getId());
    }

    /**
     * A read ack from the server. Another user's ack is stored against their membership and makes
     * an own message seen; the current user's, read on another device, marks the message seen
     * here. An ack for a message not stored yet is kept and replayed later. Returns the
     * conversation, or null when nothing changed.
     */
    public Conversation setMessageSeen(ModelAck ack, String raw) {
        String msgUuid = ack.getReadAck().getMessageUuid();
        ChatMessage message = getMessageByUuid(msgUuid);
        try {
            // A message not stored yet keeps the raw ack as a TempAck, to be read later with
            // getTempAcksForMessage and removed with deleteTempAcksForMessage.
            if (message == null) {
                DBHelper.create(new TempAck(msgUuid, raw));
                return null;
            }
            Conversation conversation = message.getConversation();
            boolean bySelf = TextUtils.equals(ack.getUser().getLayerId(), selfLayerId());
            if (!bySelf) {
                AlrerelContact reader = ContactsManager.getInstance().getContactByLayerId(ack.getUser().getLayerId());
                // The reader must be a member of the conversation; otherwise nothing is stored and
                // null is returned.
                Member member = reader == null ? null : DBHelper.getByFieldValueAnd(CONVERSATION_ID, conversation.getId(),
                        CONTACT_ID, reader.getId(), Member.class);
                if (member == null) {
                    return null;
                }
                // An ack is stored once per message and member pair, so repeats add no rows.
                if (DBHelper.getByFieldValueAnd("message_id", message.getId(), "member_id", member.getId(), MessageAck.class) == null) {
                    DBHelper.create(new MessageAck(message, member, ack.getReadAck().getReadAt()));
                }
            } else {
                // The current user read it elsewhere, so its unread notification is removed here.
                delete(UnreadNotification.class, "msg_uuid", msgUuid);
            }
            // Seen is set when the current user read the message, or when someone read an own
            // message; another member reading an incoming message does not make it seen here.
            if (!message.isSeen() && (bySelf || message.getContact() == null)) {
                set(ChatMessage.class, "id", message.getId(), "seen", true);
                updateUnreadCountForConversation(conversation.getId());
            }
            return conversation;
        } catch (SQLException e) {
            Timber.e(e, "Unable to store read ack for %s", msgUuid);
            return null;
        }
    }

    public List<TempAck> getTempAcksForMessage(String msgUuid) {
        try {
            return DBHelper.getAllByFieldValue("msg_uuid", msgUuid, TempAck.class);
        } catch (SQLException e) {
            Timber.e(e, "Unable to load temp acks of %s", msgUuid);
            return new ArrayList<>();
        }
    }

    public void deleteTempAcksForMessage(String msgUuid) {
        try {
            delete(TempAck.class, "msg_uuid", msgUuid);
        } catch (SQLException e) {
            Timber.e(e, "Unable to delete temp acks of %s", msgUuid);
        }
    }

    /**
     * Marks every message from others in the conversation seen.
     */
    public void updateMessagesSeenAsync(final long convId) {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                UpdateBuilder<ChatMessage, ?> ub = DBHelper.getDao(ChatMessage.class).updateBuilder();
                ub.updateColumnValue("seen", true);
                // Only messages from others that are still unseen are touched.
                ub.where().eq(CONVERSATION_ID, convId).and().eq("seen", false).and().isNotNull(CONTACT_ID);
                ub.update();
                // Raw SQL with the table and column names it uses; the sub-select removes the
                // notifications of every message in the conversation.
                DBHelper.getDao(UnreadNotification.class).updateRaw("DELETE FROM unread_notification WHERE msg_uuid IN "
                        + "(SELECT uuid FROM messages WHERE conversation_id = ?)", String.valueOf(convId));
                // The unread count is recomputed after the update, so listeners get zero.
                updateUnreadCountForConversation(convId);
                return null;
            }
        });
    }

    public void updateAttachment(Attachment attachment) {
        try {
            DBHelper.update(attachment);
        } catch (SQLException e) {
            Timber.e(e, "Unable to update attachment %s", attachment.getId());
        }
    }

    /**
     * Records the upload: the progress state and the file as the server stored it.
     */
    public Attachment updateAttachmentInfo(Attachment attachment, int progress, UploadAttachmentResponse response) {
        attachment.setProgress(progress);
        // The server's uuid and size are kept, and the server URI is built from that uuid before
        // the row is saved.
        attachment.setServerUuid(response.file.uuid);
        attachment.setSize(response.file.size);
        attachment.setServerUri(String.format("https://files.example/s/files/%s", response.file.uuid));
        updateAttachment(attachment);
        return attachment;
    }

    public Conversation updateLastMessageForConversation(Conversation conversation) {
        return updateLastMessageForConversation(conversation.getId());
    }

    /**
     * Copies the latest message onto the conversation and recounts its messages and unread ones.
     * Returns the reloaded conversation, or null when it is gone.
     */
    public Conversation updateLastMessageForConversation(long convId) {
        try {
            QueryBuilder<ChatMessage, ?> qb = DBHelper.getDao(ChatMessage.class).queryBuilder();
            qb.where().eq(CONVERSATION_ID, convId).and().eq("deleted", false);
            // Newest by created_at, with id breaking ties, so of two messages with the same time
            // the one inserted later wins; control lines count here, unlike in the counts.
            ChatMessage last = qb.orderBy("created_at", false).orderBy("id", false).queryForFirst();
            set(Conversation.class, "id", convId,
                    "lastMsg", last == null ? null : last.getContent(),
                    "lastMsgTime", last == null ? null : last.getCreated_at(),
                    "lastMsgUuid", last == null ? null : last.getUuid(),
                    "lastMsgBy_id", last == null || last.getContact() == null ? null : last.getContact().getId(),
                    "message_count", countMessages(convId, false),
                    "unreadCount", countMessages(convId, true));
        } catch (SQLException e) {
            Timber.e(e, "Unable to update last message of %s", convId);
        }
        updateTabCount();
        // Returns null when the conversation no longer exists.
        return getConversationById(convId);
    }

    private int countMessages(long convId, boolean unread) throws SQLException {
        Where<ChatMessage, ?> where = DBHelper.getDao(ChatMessage.class).queryBuilder().where()
                .eq(CONVERSATION_ID, convId).and().eq("deleted", false).and().eq("message_type", NORMAL);
        // Unread means not seen and sent by someone else; countOf returns a long and is cast to
        // int.
        if (unread) {
            where.and().eq("seen", false).and().isNotNull(CONTACT_ID);
        }
        return (int) where.countOf();
    }

    /**
     * Recounts the conversation's unread messages and tells the conversation list.
     */
    public void updateUnreadCountForConversation(long convId) {
        try {
            // Listeners receive the conversation id as a string along with the new count.
            int unread = countMessages(convId, true);
            set(Conversation.class, "id", convId, "unreadCount", unread);
            EventBus.getDefault().post(new UnreadCountChangedEvent(String.valueOf(convId), unread));
        } catch (SQLException e) {
            Timber.e(e, "Unable to count unread messages of %s", convId);
        }
        updateTabCount();
    }

    /**
     * Unread counts behind the tab badges: messages from others not seen in conversations not
     * muted, and unread broadcast cards, which also count in the total.
     */
    public void updateTabCount() {
        try {
            // With 3 unread chat messages and 2 unread cards, the total is 5 and the broadcast
            // count 2; the secret count is kept apart and is not in the total.
            int chats = unreadMessages(false);
            int cards = (int) DBHelper.getDao(BroadcastCard.class).queryBuilder().where()
                    .eq(BroadcastCard.Columns.ACKNOWLEDGED, false).and().eq(BroadcastCard.Columns.DELETED, false).countOf();
            TabCountPrefHelper.setTotalUnreadCount(chats + cards);
            TabCountPrefHelper.setSecretUnreadCount(unreadMessages(true));
            TabCountPrefHelper.setBroadcastUnreadCount(cards);
        } catch (SQLException e) {
            Timber.e(e, "Unable to update tab counts");
        }
    }

    public void updateTabCountAsync() {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                updateTabCount();
                return null;
            }
        });
    }

    private int unreadMessages(boolean secret) throws SQLException {
        QueryBuilder<ChatMessage, ?> mq = DBHelper.getDao(ChatMessage.class).queryBuilder();
        mq.where().eq("seen", false).and().eq("deleted", false).and().eq("message_type", NORMAL).and().isNotNull(CONTACT_ID);
        QueryBuilder<Conversation, ?> cq = DBHelper.getDao(Conversation.class).queryBuilder();
        // Muted and deleted conversations drop out of the count.
        cq.where().eq(IS_SECRET, secret).and().eq("muted", false).and().eq("deleted", false);
        return (int) mq.join(cq).countOf();
    }

    /**
     * Remembers that the conversation has messages to send again; once per conversation.
     */
    public void storeFailedMessage(Conversation conversation) {
        // Nothing is stored for a null conversation or one that already has a retry row.
        if (conversation == null || getFailedTransaction(conversation) != null) {
            return;
        }
        FailedTransaction transaction = new FailedTransaction();
        transaction.setUniqueId(FAILED_CONVERSATION + conversation.getId());
        transaction.setUuid(conversation.getUuid());
        // The payload is the conversation's row id as text.
        transaction.setPayload(String.valueOf(conversation.getId()));
        transaction.setType(FailedTransaction.Type.CONVERSATION);
        try {
            DBHelper.create(transaction);
        } catch (SQLException e) {
            Timber.e(e, "Unable to store failed conversation %s", conversation.getUuid());
        }
    }

    public void storeFailedMessageAsync(final Conversation conversation) {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                storeFailedMessage(conversation);
                return null;
            }
        });
    }

    /**
     * Keeps a read ack to publish again on the channel named by uuid. Returns its id.
     */
    public long storeFailedMessageAck(String uuid, String json) {
        // The same JSON always gives the same key, so a repeated ack returns the id of the
        // existing row instead of adding one.
        String uniqueId = FAILED_ACK + Utils.MD5(json);
        try {
            FailedTransaction transaction = DBHelper.getByFieldValue("unique_id", uniqueId, FailedTransaction.class);
            if (transaction == null) {
                transaction = new FailedTransaction();
                transaction.setUniqueId(uniqueId);
                transaction.setUuid(uuid);
                transaction.setPayload(json);
                transaction.setType(FailedTransaction.Type.MESSAGE_ACK);
                DBHelper.create(transaction);
            }
            return transaction.getId();
        } catch (SQLException e) {
            Timber.e(e, "Unable to store failed ack");
            // Zero tells the caller that nothing was stored.
            return 0;
        }
    }

    public void storeFailedMessageAckAsync(final String uuid, final String json) {
        Task.callInBackground(new Callable<Long>() {
            @Override
            public Long call() {
                return storeFailedMessageAck(uuid, json);
            }
        });
    }

    public List<FailedTransaction> getFailedTransactions() {
        try {
            return DBHelper.getAllByOrder(FailedTransaction.class, "id", true);
        } catch (SQLException e) {
            Timber.e(e, "Unable to load failed transactions");
            return new ArrayList<>();
        }
    }

    public FailedTransaction getFailedTransaction(Conversation conversation) {
        try {
            return DBHelper.getByFieldValue("unique_id", FAILED_CONVERSATION + conversation.getId(), FailedTransaction.class);
        } catch (SQLException e) {
            Timber.e(e, "Unable to load failed transaction of %s", conversation.getUuid());
            return null;
        }
    }

    public void clearFailedTransaction(long id) {
        try {
            delete(FailedTransaction.class, "id", id);
        } catch (SQLException e) {
            Timber.e(e, "Unable to clear failed transaction %s", id);
        }
    }

    /**
     * Clears the failed transaction of the conversation with this uuid.
     */
    public void clearFailedTransaction(String uuid) {
        try {
            // Removes every failed transaction whose uuid column matches, whatever its type.
            delete(FailedTransaction.class, "uuid", uuid);
        } catch (SQLException e) {
            Timber.e(e, "Unable to clear failed transaction of %s", uuid);
        }
    }

    public void clearFailedTransactionAsync(final long id) {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                clearFailedTransaction(id);
                return null;
            }
        });
    }

    public void updateCountForRepeatFailureAsync(final long id) {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                FailedTransaction transaction = DBHelper.getById(id, FailedTransaction.class);
                // A row already cleared is skipped; otherwise the count from incrementRetryCount
                // is written with the current time.
                if (transaction != null) {
                    set(FailedTransaction.class, "id", id, "retry_count", transaction.incrementRetryCount(), "updated_at", new Date());
                }
                return null;
            }
        });
    }

    /**
     * Sets columns, given as name and value pairs, on the rows where whereColumn has this value.
     * Returns the rows changed.
     */
    private static <T> int set(Class<T> table, String whereColumn, Object whereValue, Object... columnValues) throws SQLException {
        UpdateBuilder<T, ?> ub = DBHelper.getDao(table).updateBuilder();
        // columnValues alternate name and value, so the array length must be even;
        // set(Conversation.class, "id", 7, "muted", true, "pinned", false) updates both columns on
        // row 7.
        for (int i = 0; i < columnValues.length; i += 2) {
            ub.updateColumnValue((String) columnValues[i], new SelectArg(columnValues[i + 1]));
        }
        // The values and the key are bound as parameters, so nulls and strings need no escaping;
        // the result is the number of rows changed.
        ub.where().eq(whereColumn, new SelectArg(whereValue));
        return ub.update();
    }
}
