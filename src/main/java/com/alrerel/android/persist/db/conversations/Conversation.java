/*
 * Maps one row of the conversations table for ORMLite and also builds conversations by hand from a
 * raw joined Cursor row, where fixed column positions fill the fields and one member. Timestamps
 * read from a Cursor are kept as raw strings and parsed on first access through a per-thread
 * formatter. The creator, the last sender and the last message are looked up lazily and cached in
 * fields. Members live either in the ORMLite foreign collection or in the in-memory memberList,
 * depending on how the object was built. Through MixedContentImpl the conversation exposes a sort
 * value taken from its last message time and stays on top while pinned.
 */
package com.alrerel.android.persist.db.conversations;

import android.database.Cursor;
import android.text.TextUtils;

import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.core.account.ProfileManager;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.ui.interfaces.MixedContentImpl;
import com.alrerel.android.utils.PrefHelper;
import com.google.common.base.MoreObjects;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.parceler.Transient;

/**
 * Represents a one-to-one or group conversation
 */
@DatabaseTable(tableName = "conversations")
public class Conversation implements MixedContentImpl {

    /**
     * Values stored in the type column; isGroup compares only against TYPE_GROUP, so any other
     * value counts as not a group.
     */
    public static final String TYPE_ONE_TO_ONE = "1-0-1";
    public static final String TYPE_GROUP = "group";

    public final static int MODE_ONE_TO_ONE = 0;
    public final static int MODE_GROUP = 1;

    /**
     * SimpleDateFormat keeps mutable parse state, so each thread gets its own instance;
     * getCreatedAt and getLastMsgTime both parse through it.
     */
    private static final ThreadLocal<DateFormat> THREAD_SAFE_FORMAT =
            new ThreadLocal<DateFormat>() {
                @Override
                protected DateFormat initialValue() {
                    return getFormat();
                }
            };

    /**
     * Non-lenient parsing makes an out-of-range field such as month 13 throw ParseException
     * instead of rolling over into the next year; parsing uses the device's default locale and
     * time zone.
     */
    private static DateFormat getFormat() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getDefault());
        sdf.setLenient(false);
        return sdf;
    }

    @DatabaseField(generatedId = true)
    protected long id;
    @DatabaseField(indexName = "conversation_uuid_index")
    protected String uuid;
    @DatabaseField
    protected String convName;
    @DatabaseField
    protected String type;
    @DatabaseField
    protected String lastMsg;
    /**
     * Shares a composite index with isSecret, which lists conversations filtered by secrecy and
     * ordered by last message time.
     */
    @DatabaseField(indexName = "conversation_issecret_lastmsgtime_idx")
    protected Date lastMsgTime;
    @DatabaseField
    protected String draft_msg;
    @DatabaseField
    protected String layerId;
    @DatabaseField
    protected Long serverId;
    @DatabaseField
    protected String serverConvUuid;
    @DatabaseField(defaultValue = "false", indexName = "conversation_pinned_idx")
    protected boolean pinned;
    @DatabaseField(defaultValue = "false")
    protected boolean muted;
    /**
     * Defaults to true both in the column and in Java, so objects built by constructors start out
     * synced too.
     */
    @DatabaseField(columnName = "messages_synced", defaultValue = "true")
    protected boolean mMessagesSynced = true;
    /**
     * Page counter for history paging; starts at 1 in the column and in Java.
     */
    @DatabaseField(columnName = "next_page", defaultValue = "1")
    protected int mNextPage = 1;
    @DatabaseField(columnName = "history_syncing", defaultValue = "false")
    protected boolean mHistorySyncing = false;
    @DatabaseField(indexName = "conversation_issecret_lastmsgtime_idx")
    protected boolean isSecret;

    @DatabaseField
    protected int unreadCount;
    /**
     * The column defaults to -1, but the Cursor constructor overwrites the value with whatever
     * column 13 holds.
     */
    @DatabaseField(columnName = "message_count", defaultValue = "-1")
    protected int message_count;
    @DatabaseField(defaultValue = "true")
    protected boolean convNameGenerated;
    @DatabaseField
    protected String description;
    @DatabaseField
    protected String groupImageUri;
    @DatabaseField
    protected boolean avatar;
    @DatabaseField
    protected String avatar_updated_at;
    @DatabaseField
    protected boolean synced;
    /**
     * Null for objects built from a Cursor; getLastMsgBy then resolves it from lastMsgByRawId.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    protected AlrerelContact lastMsgBy;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    protected AlrerelContact creator;
    @DatabaseField(columnName = "notificationUri")
    protected String notificationUri;
    @DatabaseField
    protected String lastMsgUuid;
    /**
     * Not persisted; set only from Cursor column 40, and when true getCreator returns null without
     * looking up anyone.
     */
    @Transient
    private boolean isNoAdminGroup;
    @DatabaseField(defaultValue = "false")
    protected boolean deleted;

    @DatabaseField
    protected Date createdAt;
    /**
     * ORMLite treats this as the version column, so each update checks it against the stored value
     * and advances it.
     */
    @DatabaseField(version = true)
    protected Date updatedAt;

    /**
     * The three foreign collections are filled only when the object is loaded through ORMLite;
     * objects built by a constructor keep them null.
     */
    @ForeignCollectionField
    @Transient
    ForeignCollection<Attachment> attachments;

    @ForeignCollectionField
    @Transient
    ForeignCollection<ChatMessage> messages;

    @ForeignCollectionField(eager = false)
    @Transient
    ForeignCollection<Member> members;

    /**
     * In-memory member list filled from Cursor rows by addMemberFromCursor or by setMemberToList;
     * it is separate from the members collection.
     */
    @Transient
    List<Member> memberList = new ArrayList<>();

    /**
     * Raw values copied from a Cursor row and resolved later by the lazy getters; creatorRawId -1
     * and lastMsgByRawId 0 mean no value was read.
     */
    protected String createdAtRaw;
    protected String lastMsgTimeRaw;
    protected long lastMsgByRawId;
    protected long creatorRawId = -1;

    boolean newConversation = false;
    transient String lastMessageUuid;

    /**
     * Cache for getLastMessage; once set it is never refreshed.
     */
    private ChatMessage mLastMessage;
    protected String lastMsgByName;

    public String getDraft_msg() {
        return draft_msg;
    }

    public void setDraft_msg(String draft_msg) {
        this.draft_msg = draft_msg;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isAvatar() {
        return avatar;
    }

    public void setAvatar(boolean avatar) {
        this.avatar = avatar;
    }

    public String getGroupImageUri() {
        return groupImageUri;
    }

    public void setGroupImageUri(String groupImageUri) {
        this.groupImageUri = groupImageUri;
    }

    public String getAvatar_updated_at() {
        return avatar_updated_at;
    }

    public void setAvatar_updated_at(String avatar_updated_at) {
        this.avatar_updated_at = avatar_updated_at;
    }

    public void setMessageId(long id) {
        this.messageId = id;
    }

    public long getMessageId() {
        return messageId;
    }

    long messageId = -1;

    /**
     * Both timestamps start at the current time; the uuid, name, layer id and type are taken as
     * given, without checks.
     */
    public Conversation(final String uuid, final String convName, final String layerId, final String type) {
        this.uuid = uuid;
        this.convName = convName;
        this.layerId = layerId;
        this.type = type;
        this.createdAt = new Date();
        this.updatedAt = new Date();
    }

    public Conversation(final Cursor cursor, final long convId) {
        this(cursor, convId, true);
    }

    /**
     * Expects a joined conversation, member and contact row with fixed column positions; column 0
     * is not read because the id is passed in. The last message time and creation time stay as raw
     * strings until their getters parse them.
     */
    public Conversation(final Cursor cursor, final Long convId, final boolean loadMember) {
        this.id = convId;
        this.uuid = cursor.getString(1);
        this.convName = cursor.getString(2);
        this.type = cursor.getString(3);
        this.lastMsg = cursor.getString(4);
        final String lastMsgTime = cursor.getString(5);
        if (!TextUtils.isEmpty(lastMsgTime)) {
            this.lastMsgTimeRaw = lastMsgTime;
        }
        this.layerId = cursor.getString(6);
        this.serverId = cursor.getLong(7);
        this.serverConvUuid = cursor.getString(8);
        this.pinned = (cursor.getInt(9) == 1);
        this.muted = (cursor.getInt(10) == 1);
        this.isSecret = (cursor.getInt(11) == 1);
        this.unreadCount = cursor.getInt(12);
        this.message_count = cursor.getInt(13);
        this.convNameGenerated = (cursor.getInt(14) == 1);
        this.description = cursor.getString(33);
        this.groupImageUri = cursor.getString(34);
        this.avatar = (cursor.getInt(35) == 1);
        this.avatar_updated_at = cursor.getString(36);

        // getLong runs before the null check, but its result is kept only when the column is not
        // null, so creatorRawId otherwise stays -1.
        final Long creatorId = cursor.getLong(37);
        if (!cursor.isNull(37)) {
            this.creatorRawId = creatorId;
        }
        final Long lastMsgById = cursor.getLong(31);
        // The boxed value can never be null; only positive ids are kept, so 0 or a negative id
        // leaves lastMsgByRawId at 0 and getLastMsgBy skips the lookup.
        if (lastMsgById != null && !(lastMsgById <= 0)) {
            this.lastMsgByRawId = lastMsgById;
        }
        this.createdAtRaw = cursor.getString(15);
        this.notificationUri = cursor.getString(38);

        setSynced(1 == cursor.getInt(39));
        this.isNoAdminGroup = cursor.getInt(40) == 1;

        // Adds the member described by this same row; other rows for the conversation need their
        // own addMemberFromCursor calls.
        if (loadMember) {
            addMemberFromCursor(cursor);
        }
        this.lastMsgByName = cursor.getString(42);
    }


    public Conversation() {
        this.createdAt = new Date();
        this.updatedAt = new Date();
    }

    public long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getConvName() {
        return convName;
    }

    public void setConvName(String convName) {
        this.convName = convName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Date getCreatedAt() {
        // Parses createdAtRaw only while createdAt is still null; on a ParseException the field
        // stays null and the next call tries again.
        if (createdAt == null && !TextUtils.isEmpty(createdAtRaw)) {
            try {
                this.createdAt = THREAD_SAFE_FORMAT.get().parse(createdAtRaw);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return createdAt;
    }

    public void setCreated_at(Date created_at) {
        this.createdAt = created_at;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updated_at) {
        this.updatedAt = updated_at;
    }

    public ForeignCollection<Member> getMembers() {
        return members;
    }

    /**
     * Copies the lazy collection into a list, which reads all member rows; returns null when the
     * collection was never loaded.
     */
    public List<Member> getMembersAsList() {
        return members != null ? new ArrayList<>(members) : null;
    }

    public List<Member> getMembersList() {
        return memberList;
    }

    public void setMembers(ForeignCollection<Member> members) {
        this.members = members;
    }

    /**
     * Requires the members collection to be loaded; the add goes through the ORMLite foreign
     * collection.
     */
    public void setMember(Member member) {
        members.add(member);
    }

    public void setMemberToList(Member member) {
        memberList.add(member);
    }

    public ForeignCollection<ChatMessage> getMessages() {
        return messages;
    }

    /**
     * Runs a fresh query on each call and returns null, not an empty list, when the query throws.
     */
    public List<ChatMessage> getMessageList() {
        List<ChatMessage> chatMessages = null;
        try {
            chatMessages = DBHelper.getAllByFieldValue("conversation_id", getId(), ChatMessage.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return chatMessages;
    }

    /**
     * Takes the last element in the foreign collection's iteration order; the messages collection
     * must be loaded, because copying a null collection throws.
     */
    public ChatMessage getLastMessageOld() {
        final List<ChatMessage> allMsgs = new ArrayList<>(getMessages());
        ChatMessage chatMessage = null;
        if (allMsgs != null && !allMsgs.isEmpty()) {
            chatMessage = allMsgs.get(allMsgs.size() - 1);
        }
        return chatMessage;
    }

    /**
     * Caches the single row that DBHelper returns for this conversation when ordered by id with a
     * limit of 1. An empty result or an SQLException leaves the cache null, so the next call
     * queries again.
     */
    public ChatMessage getLastMessage() {
        if (mLastMessage == null) {
            try {
                final List<ChatMessage> lastMessage = DBHelper.getByFieldValueOrdered("conversation_id", getId(), "id", 1, ChatMessage.class);
                if (!lastMessage.isEmpty()) {
                    mLastMessage = lastMessage.get(0);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return mLastMessage;
    }

    /**
     * Same limit-1 query as getLastMessage, but ordered by created_at and never cached.
     */
    public ChatMessage getLatestMessageOrdered() {
        try {
            final List<ChatMessage> lastMessage = DBHelper.getByFieldValueOrdered("conversation_id", getId(), "created_at", 1, ChatMessage.class);
            if (!lastMessage.isEmpty()) {
                return lastMessage.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setMessages(ForeignCollection<ChatMessage> messages) {
        this.messages = messages;
    }

    public void setMessage(ChatMessage message) {
        messages.add(message);
    }

    public ForeignCollection<Attachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(ForeignCollection<Attachment> attachments) {
        this.attachments = attachments;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public String getLastMsg() {
        return lastMsg;
    }

    public void setLastMsg(String lastMsg) {
        this.lastMsg = lastMsg;
    }

    public Date getLastMsgTime() {
        // Only a raw string from a Cursor is parsed and shifted; a value set through the setter or
        // loaded by ORMLite is returned unchanged.
        if (lastMsgTime == null && !TextUtils.isEmpty(lastMsgTimeRaw)) {
            try {
                this.lastMsgTime = THREAD_SAFE_FORMAT.get().parse(lastMsgTimeRaw);
                // Adds the offset in milliseconds from PrefHelper, so a difference of 5000 moves
                // the time 5 seconds later; the shifted value is cached, so the offset is applied
                // only once.
                this.lastMsgTime.setTime(this.lastMsgTime.getTime() + PrefHelper.getTimeDifference());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return lastMsgTime;
    }

    public void setLastMsgTime(Date lastMsgTime) {
        this.lastMsgTime = lastMsgTime;
    }

    /**
     * The type must be set, because equals is called on it.
     */
    public boolean isGroup() {
        return this.getType().equals(TYPE_GROUP);
    }

    public String getLastMessageUuid() {
        return lastMessageUuid;
    }

    public void setLastMessageUuid(String lastMessageUuid) {
        this.lastMessageUuid = lastMessageUuid;
    }

    public String getLayerId() {
        return layerId;
    }

    public void setLayerId(String layerId) {
        this.layerId = layerId;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public String getNotificationUri() {
        return notificationUri;
    }

    public void setNotificationUri(String notificationUri) {
        this.notificationUri = notificationUri;
    }

    public AlrerelContact getCreator() {
        // Resolution order: the cached creator, then null for no-admin groups without caching,
        // then a member whose contact id matches creatorRawId, then the contact store, and
        // otherwise the current user. For example, creatorRawId 7 picks the contact built from the
        // Cursor row of the member with contact id 7.
        if (creator == null) {
            if (isNoAdminGroup)
                return null;
            if (creatorRawId > 0) {
                for (Member member : memberList) {
                    if (member.getContact().getId() == creatorRawId) {
                        this.creator = member.getContact();
                        break;
                    }
                }
                if (creator == null) {
                    creator = ContactsManager.getInstance().getContactById(creatorRawId);
                }
            } else
                creator = ContactsManager.getInstance().getSelf(false);
        }
        return creator;
    }

    public void setCreator(AlrerelContact creator) {
        this.creator = creator;
    }

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public boolean isSecret() {
        return isSecret;
    }

    public void setSecret(boolean secret) {
        isSecret = secret;
    }

    public boolean isNewConversation() {
        return newConversation;
    }

    public void setNewConversation(boolean newConversation) {
        this.newConversation = newConversation;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public AlrerelContact getLastMsgBy() {
        // Looks up the contact only when the Cursor supplied a positive id; the result is cached
        // in lastMsgBy.
        if (lastMsgBy == null && lastMsgByRawId > 0) {
            lastMsgBy = ContactsManager.getInstance().getContactById(lastMsgByRawId);
        }
        return lastMsgBy;
    }

    public String getLastMsgByName() {
        return lastMsgByName;
    }

    public void setLastMsgBy(AlrerelContact lastMsgBy) {
        this.lastMsgBy = lastMsgBy;
        // A null sender is shown under the name "Me"; otherwise the contact's first name is used.
        this.lastMsgByName = lastMsgBy == null ? "Me" : lastMsgBy.getFirstName();
    }

    public boolean isConvNameGenerated() {
        return convNameGenerated;
    }

    public void setConvNameGenerated(boolean convNameGenerated) {
        this.convNameGenerated = convNameGenerated;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getServerConvUuid() {
        return serverConvUuid;
    }

    public void setServerConvUuid(String serverConvUuid) {
        this.serverConvUuid = serverConvUuid;
    }

    public boolean isMessagesSynced() {
        return mMessagesSynced;
    }

    public void setMessagesSynced(boolean messagesSynced) {
        mMessagesSynced = messagesSynced;
    }

    public int getNextPage() {
        return mNextPage;
    }

    public void setNextPage(int nextPage) {
        mNextPage = nextPage;
    }

    public boolean isHistorySyncing() {
        return mHistorySyncing;
    }

    public void setHistorySyncing(boolean historySyncing) {
        mHistorySyncing = historySyncing;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("uuid", uuid)
                .add("serverConvUuid", serverConvUuid)
                .add("createdAt", createdAt)
                .add("convName", convName)
                .add("unreadCount", unreadCount)
                .add("lastMsg", lastMsg)
                .add("isSecret", isSecret)
                .add("pinned", pinned)
                .add("muted", muted)
                .add("newConversation", newConversation)
                .add("layerId", layerId)
                .add("messagesSynced", mMessagesSynced)
                .toString();
    }

    /**
     * Builds one Member and its contact from member columns 17 to 19, contact columns 20 to 32 and
     * 41, and the bot_type column looked up by name. Duplicates are not checked, so reading the
     * same row twice adds the member twice.
     */
    public void addMemberFromCursor(Cursor cursor) {
        final Member member = new Member();
        member.setId(cursor.getLong(17));
        member.setMuted((cursor.getInt(18) == 1));
        member.setDeleted((cursor.getInt(19) == 1));

        final AlrerelContact contact = new AlrerelContact();
        contact.setUuid(cursor.getString(20));
        contact.setLayerId(cursor.getString(21));
        contact.setDisplayName(cursor.getString(22));
        contact.setFirstName(cursor.getString(23));
        contact.setLastName(cursor.getString(24));
        contact.setStatus(cursor.getString(25));
        contact.setStatusUpdatedAt(cursor.getString(26));
        contact.setAvatar((cursor.getInt(27) == 1));
        contact.setPhotoUri(cursor.getString(28));
        contact.setAlrerelId(cursor.getString(29));
        contact.setId(cursor.getLong(30));
        contact.setDataVersion(cursor.getString(32));
        contact.setType(cursor.getString(41));
        contact.setBotType(cursor.getString(cursor.getColumnIndex("bot_type")));
        member.setContact(contact);
        // In groups, members flagged deleted are dropped; one-to-one conversations keep every
        // member regardless of the flag.
        if (isGroup()) {
            if (!member.isDeleted())
                memberList.add(member);
        } else {
            memberList.add(member);
        }
    }

    /**
     * Table and column names for queries built outside ORMLite.
     */
    public static class Contract {
        public static final String TABLE_NAME = "conversations";
        public static final String LAYER_ID = "layerId";
        public static final String PINNED = "pinned";
        public static final String UUID = "uuid";
    }

    public int getMessageCount() {
        return message_count;
    }

    public void setMessageCount(int message_count) {
        this.message_count = message_count;
    }

    /**
     * Walks the lazy members collection and returns the first contact whose layer id differs from
     * the current profile's, or null if there is none. The members collection must be loaded, and
     * the profile layer id must be non-null because equals is called on it.
     */
    public AlrerelContact getOtherMember() {
        final String selfLayerId = ProfileManager.getInstance().getLayerId();
        final ForeignCollection<Member> members = getMembers();
        CloseableIterator<Member> itr = members.closeableIterator();
        AlrerelContact otherMember = null;
        while (itr.hasNext()) {
            final Member next = itr.next();
            if (next.contact != null) {
                if (!selfLayerId.equals(next.contact.getLayerId())) {
                    otherMember = next.contact;
                    // The iterator is closed explicitly only on this early exit, which leaves its
                    // remaining rows unread.
                    itr.closeQuietly();
                    break;
                }
            }
        }
        return otherMember;
    }

    @Override
    public int getObjectType() {
        return 1;
    }

    /**
     * Pinned conversations stay above the rest no matter what their compare value is.
     */
    @Override
    public boolean alwaysOnTop() {
        return isPinned();
    }

    @Override
    public long getCompareValue() {
        // Milliseconds of the last message time, or 0 when there is none; the getter may parse the
        // raw string on its first call.
        return getLastMsgTime() != null ? getLastMsgTime().getTime() : 0L;
    }


}
