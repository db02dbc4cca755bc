package com.alrerel.android.persist.db.conversations;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.utils.Lists;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Utils;
import com.google.common.base.MoreObjects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.parceler.Transient;

import timber.log.Timber;

/**
 * Representation of chat messages to be stored in database
 */
@DatabaseTable(tableName = "messages")
public class ChatMessage {
    /**
     * Values stored in the `sent` column. New rows start at MESSAGE_SAVED because the column
     * defaults to 0.
     */
    public static final int MESSAGE_SAVED = 0;

    public static final int MESSAGE_SENT = 1;

    public static final int MESSAGE_RETRY = 2;

    public static final int MESSAGE_PROGRESS = 3;

    @DatabaseField(generatedId = true)
    protected long id;

    @DatabaseField(unique = true)
    protected String uuid;

    @DatabaseField
    protected String content;

    /**
     * Indexed so rows can be looked up by where they came from.
     */
    @DatabaseField(indexName = "index_chat_message_external_source")
    protected String external_source;

    public void setInserted_at(Date inserted_at) {
        this.inserted_at = inserted_at;
    }

    @DatabaseField
    protected Date inserted_at;


    /**
     * Shares badge_count_index with `deleted` and `conversation`. That index serves the
     * unseen/not-deleted/per-conversation filter in getTotalUnreadMessageCount.
     */
    @DatabaseField(defaultValue = "false", indexName = "badge_count_index")
    protected boolean seen;

    @DatabaseField(columnName = "message_type", defaultValue = "normal")
    protected String message_type;


    @DatabaseField
    protected String contentType;

    @DatabaseField
    protected Date created_at;

    @DatabaseField
    protected Date sentAt;

    /**
     * Not persisted. Only the Cursor constructor fills it, and it gives the attachment a
     * back-reference to this message.
     */
    @Transient
    public Attachment tAttachment;

    @DatabaseField
    protected long expiresAt;

    @DatabaseField(defaultValue = "0")
    protected int sent;

    @DatabaseField
    protected boolean attachment;

    @DatabaseField(defaultValue = "false", indexName = "badge_count_index")
    protected boolean deleted;

    @Transient
    private boolean isSecret;

    public Attachment gettAttachment() {
        return tAttachment;
    }

    public void settAttachment(Attachment tAttachment) {
        this.tAttachment = tAttachment;
    }

    @ForeignCollectionField
    ForeignCollection<Attachment> attachments;

    @ForeignCollectionField
    ForeignCollection<MessageAck> messageAcks;

    @Transient
    public List<MessageAck> messageAckList;

    @Transient
    private List<AlrerelContact> ackContacts;

    @Transient
    private boolean slidable;

    /**
     * A message cannot be saved without a conversation. Deleting the conversation row removes its
     * messages through the cascade in the column definition.
     */
    @DatabaseField(indexName = "badge_count_index", throwIfNull = true, index = true, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true, columnDefinition = "integer references conversations(id) on delete cascade")
    protected Conversation conversation;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    protected AlrerelContact contact;

    /**
     * Only NORMAL messages count toward the unread total. The column defaults to "normal" when no
     * type is set.
     */
    public static interface MessageType {
        public static final String NORMAL = "normal";
        public static final String CONTROL = "control";
    }

    /**
     * Seconds. 10800 = 3 * 60 * 60, the same three hours the sender constructor falls back to.
     */
    @DatabaseField(defaultValue = "10800")
    protected int expiresIn;

    public ChatMessage() {
        created_at = getDateToUse();
    }

    /**
     * Leaves contact, attachment and expiresIn unset. created_at is taken exactly as given, so a
     * null insertedAt stays null.
     */
    public ChatMessage(Conversation mTargetConversation, String msg, String contentType, String message_type, Date insertedAt, String uuid_) {
        this.conversation = mTargetConversation;
        this.content = msg;
        this.contentType = contentType;
        this.message_type = message_type;
        this.created_at = insertedAt;
        this.uuid = uuid_;
    }

    public ChatMessage(Conversation mTargetConversation, AlrerelContact sender, String msg, String contentType, boolean hasAttachment) {
        conversation = mTargetConversation;
        contact = sender;
        content = msg;
        this.contentType = contentType;
        this.attachment = hasAttachment;
        created_at = getDateToUse();
        uuid = Utils.generateGUID();
    }

    /**
     * No conversation is set here, and the conversation column throws if null, so one must be
     * assigned before saving. A null createdAt means now, an empty uuid gets a fresh GUID, and
     * expiresIn <= 0 becomes three hours.
     */
    public ChatMessage(AlrerelContact sender, String msg, String contentType, boolean hasAttachment, String msgUuid, int expiresIn, Date createdAt) {
        contact = sender;
        content = msg;
        this.contentType = contentType;
        this.attachment = hasAttachment;
        if (createdAt == null) {
            created_at = getDateToUse();
        } else {
            created_at = createdAt;
        }
        Timber.d("About to assign msgUuid : " + msgUuid);
        if (TextUtils.isEmpty(msgUuid)) {
            uuid = Utils.generateGUID();
        } else {
            uuid = msgUuid;
        }
        Timber.d("Set msg uuid : " + uuid);
        if (expiresIn > 0) {
            this.expiresIn = expiresIn;
        } else {
            this.expiresIn = 3 * 60 * 60;
        }
    }

    public ChatMessage(Cursor cursor) {
        this(cursor, true);
    }

    private static Calendar lastUsedTime;
    /**
     * Column dates are read as text in this pattern. It is shared by every Cursor-built instance.
     */
    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");

    /**
     * Expects a fixed column layout: 0-9 message, 10-12 conversation, 13-19 and 36-39 sender,
     * 20-33 and 41-47 attachment, 34-35 expiry and secret flag, 40 draft, 45 message type. The
     * query feeding this must keep that order.
     */
    public ChatMessage(Cursor cursor, boolean acksNeeded) {
        id = cursor.getLong(0);
        uuid = cursor.getString(1);
        content = cursor.getString(2);
        contentType = cursor.getString(3);
        try {
            // If the text does not parse, the error is printed and created_at stays null.
            created_at = simpleDateFormat.parse(cursor.getString(4));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            String sentat = cursor.getString(5);
            if(sentat != null)
                sentAt = simpleDateFormat.parse(sentat);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        expiresAt = cursor.getLong(6);
        seen = cursor.getInt(7) == 1;
        sent = cursor.getInt(8);
        attachment = cursor.getInt(9) == 1;
        // Built fresh with only uuid, name, type, secret flag and draft. Its id is not read from
        // the cursor.
        conversation = new Conversation();
        conversation.uuid = cursor.getString(10);
        conversation.convName = cursor.getString(11);
        conversation.type = cursor.getString(12);
        String contactUuid = cursor.getString(13);
        // The sender is built only when column 13 has a uuid. Otherwise contact stays null.
        if (contactUuid != null) {
            contact = new AlrerelContact();
            contact.setUuid(contactUuid);
            contact.setLayerId(cursor.getString(14));
            contact.setDisplayName(cursor.getString(15));
            contact.setFirstName(cursor.getString(16));
            contact.setLastName(cursor.getString(17));
            contact.setStatus(cursor.getString(18));
            contact.setStatusUpdatedAt(cursor.getString(19));
            contact.setAvatar(cursor.getInt(36) == 1 ? true : false);
            contact.setPhotoUri(cursor.getString(37));
            contact.setAlrerelId(cursor.getString(38));
            contact.setDataVersion(cursor.getString(39));
        }
        // Attachment columns are read only when column 9 is 1. Otherwise tAttachment stays null.
        if (attachment) {
            tAttachment = new Attachment();
            tAttachment.localUri = (cursor.getString(20));
            tAttachment.serverUri = (cursor.getString(21));
            tAttachment.attachmentName = (cursor.getString(22));
            tAttachment.attachmentType = (cursor.getString(23));
            tAttachment.size = (cursor.getInt(24));
            tAttachment.mimeType = (cursor.getString(25));
            tAttachment.progress = (cursor.getInt(26));
            try {
                String attachmentCreatedAt = cursor.getString(27);
                if (attachmentCreatedAt != null)
                    tAttachment.createdAt = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").parse(attachmentCreatedAt));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            tAttachment.info = (cursor.getString(28));
            tAttachment.videoImageServerUri = (cursor.getString(29));
            tAttachment.videoImageLocalUri = (cursor.getString(30));
            tAttachment.videoLocalUri = (cursor.getString(31));
            tAttachment.width = (cursor.getInt(32));
            tAttachment.height = (cursor.getInt(47));
            tAttachment.id = (cursor.getInt(33));
            tAttachment.setUUID(cursor.getString(41));
            tAttachment.setLinkUrl(cursor.getString(42));
            tAttachment.setLinkShowCaseUrl(cursor.getString(43));
            tAttachment.setDescription(cursor.getString(44));
            tAttachment.setInputs(cursor.getString(46));
            tAttachment.message = this;
        }
        expiresIn = (cursor.getInt(34));
        // Column 35 sets the secret flag on both the message and its conversation.
        isSecret = (cursor.getInt(35) == 1 ? true : false);
        conversation.isSecret = (cursor.getInt(35) == 1 ? true : false);
        conversation.draft_msg = (cursor.getString(40));
        message_type = cursor.getString(45);

        // Acks are loaded only for rows with no sender uuid, and only when the caller asks for
        // them. This runs one extra query per row.
        if (acksNeeded) {
            if (contact == null) {
                populateMessageAck(this.getId());
            }
        }
    }


    /**
     * Loads the contacts who acknowledged message msgId, with ack time, names, photo and contact
     * id. Any failure stops reading and keeps the acks gathered so far. The same list is stored in
     * messageAckList and returned.
     */
    public List<MessageAck> populateMessageAck(long msgId) {
        Timber.d("%%% About to pull messageAcks for message id : " + msgId);
        List<MessageAck> messageAcks = new ArrayList<MessageAck>();
        String query = "SELECT ma.ackAt, ac.displayName, ac.firstName, ac.lastName, ac.photoUri, ac.id FROM message_acks ma, messages me, members m, alrerel_contacts ac " +
                "WHERE ma.member_id=m.id AND m.contact_id=ac.id AND me.id=ma.message_id AND me.id=?";
        String[] selectionArgs = new String[]{String.valueOf(msgId)};
        SQLiteDatabase db = DBHelper.getReadableDatabase();
        Cursor ackCursor = db.rawQuery(query, selectionArgs);
        try {
            while (ackCursor.moveToNext()) {
                MessageAck messageAck = new MessageAck();
                String msgAckAt = ackCursor.getString(0);
                if (msgAckAt != null)
                    messageAck.ackAt = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").parse(msgAckAt));
                AlrerelContact contact = new AlrerelContact();
                contact.setDisplayName(ackCursor.getString(1));
                contact.setFirstName(ackCursor.getString(2));
                contact.setLastName(ackCursor.getString(3));
                contact.setPhotoUri(ackCursor.getString(4));
                contact.setId(ackCursor.getInt(5));
                // Each ack contact is refreshed from the database by the id read in column 5.
                DBHelper.refresh(contact);
                messageAck.contact = contact;
                messageAcks.add(messageAck);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (ackCursor != null) {
                ackCursor.close();
            }
        }
        Timber.d("Message acks : " + messageAcks);
        messageAckList = messageAcks;
        return messageAcks;
    }

    public static class Contract {
        public static final String TABLE_NAME = "messages";
        public static final String CONTENT = "content";
        public static final String MSG_UUID = "uuid";
        public static final String CONVERSATION_UUID = "conversation_uuid";
    }

    public Conversation getConversation() {
        return conversation;
    }

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    public AlrerelContact getContact() {
        return contact;
    }

    public void setContact(AlrerelContact contact) {
        this.contact = contact;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Date getCreated_at() {
        return created_at;
    }

    /**
     * Adds the stored time difference back, undoing the subtraction in getDateToUse. Throws if
     * created_at is null.
     */
    public Date getCreated_at_withTimeFix() {
        return new Date(this.created_at.getTime() + PrefHelper.getTimeDifference());
    }

    public void setCreated_at(Date created_at) {
        this.created_at = created_at;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isAttachment() {
        return attachment;
    }

    public void setAttachment(boolean attachment) {
        this.attachment = attachment;
    }

    public void setMessageId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public ForeignCollection<Attachment> getAttachments() {
        return attachments;
    }

    /**
     * Always returns a new list, empty when the collection was never loaded.
     */
    public List<Attachment> getAttachmentsAsList() {
        return attachments == null ? Lists.<Attachment>newArrayList()
                : new ArrayList<>(attachments);
    }

    public void setAttachments(ForeignCollection<Attachment> attachments) {
        this.attachments = attachments;
    }

    /**
     * Appends to the foreign collection rather than replacing it. Needs `attachments` to be
     * non-null.
     */
    public void setAttachment(Attachment attachment) {
        this.attachments.add(attachment);
    }

    /**
     * Returns the last element in the collection's iteration order, or null when there are none.
     * The collection is copied into a list on each call.
     */
    public Attachment getLastAttachment() {
        return getAttachments() != null && getAttachments().size() > 0
                ? new ArrayList<>(getAttachments()).get(getAttachments().size() - 1) : null;
    }

    public ForeignCollection<MessageAck> getMessageAcks() {
        return messageAcks;
    }

    public void setMessageAcks(ForeignCollection<MessageAck> messageAcks) {
        this.messageAcks = messageAcks;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(int expiresIn) {
        this.expiresIn = expiresIn;
    }

    public long getExpiresAt() {
        Timber.e("GetExpiresAt: %s", expiresAt);
        return expiresAt;
    }

    /**
     * Stored as epoch milliseconds. A null argument throws.
     */
    public void setExpiresAt(Date expiresAt) {
        this.expiresAt = expiresAt.getTime();
    }

    public Date getSentAt() {
        return sentAt;
    }

    /**
     * Throws if sentAt is null, which the Cursor constructor leaves when column 5 is null.
     */
    public Date getSentAt_withTimeFix() {
        return new Date(this.sentAt.getTime() + PrefHelper.getTimeDifference());
    }

    public void setSentAt(Date sentAt) {
        this.sentAt = sentAt;
    }

    public int getSent() {
        return sent;
    }

    public void setSent(int sent) {
        this.sent = sent;
    }

    public List<AlrerelContact> getAckContacts() {
        return ackContacts;
    }

    public void setAckContacts(List<AlrerelContact> ackContacts) {
        this.ackContacts = ackContacts;
    }

    public boolean isSlidable() {
        return slidable;
    }

    public void setSlidable(boolean slidable) {
        this.slidable = slidable;
    }

    public List<MessageAck> getMessageAckList() {
        return messageAckList;
    }

    public boolean isSecret() {
        return isSecret;
    }

    public void setSecret(boolean secret) {
        isSecret = secret;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("content", content)
                .add("contentType", contentType)
                .add("seen", seen)
                .add("expiresIn", expiresIn)
                .add("expiresAt", expiresAt)
                .add("sent", sent)
                .add("sentAt", sentAt)
                .add("uuid", uuid)
                .add("externalSource", external_source)
                .toString();
    }

    public String toLocalString() {
        // Needs a non-null conversation.
        return "id : " + id + " uuid: " + uuid + " conversation_id : " + conversation.getId() + " seen : " + seen + " conv Uuid: " + conversation.getUuid();
    }

    /**
     * Current time minus the stored time difference. For example, with a difference of 5000 ms the
     * saved time is 5 s behind the device clock, and the _withTimeFix getters add the 5 s back.
     * The UTC zone does not change the milliseconds. lastUsedTime is a static shared by all
     * instances.
     */
    private Date getDateToUse() {
        lastUsedTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        lastUsedTime.setTimeInMillis(lastUsedTime.getTimeInMillis() - PrefHelper.getTimeDifference());
        return lastUsedTime.getTime();
    }

    public String getExternalSource() {
        return external_source;
    }

    public void setExternalSource(String external_source) {
        this.external_source = external_source;
    }

    public String getMessageType() {
        return message_type;
    }

    public void setMessageType(String message_type) {
        this.message_type = message_type;
    }



    /**
     * Counts unseen, undeleted NORMAL messages in conversations that are neither muted nor
     * deleted. Returns 0 if the query fails.
     */
    public static int getTotalUnreadMessageCount() {
        int unreadCount = 0;
        try {

            Dao<ChatMessage,?> messageDao = DBHelper.getDao(ChatMessage.class);
            QueryBuilder<ChatMessage,?> queryBuilder = messageDao.queryBuilder();

            Where<?, ?> messageWhere = queryBuilder.where();
            messageWhere.eq("seen", false);
            messageWhere.eq("deleted", false);
            messageWhere.eq("message_type", ChatMessage.MessageType.NORMAL);
            // Joins the three preceding clauses with AND. The count must match the number of eq
            // calls above.
            messageWhere.and(3);


            Dao<Conversation,?> conversationDao = DBHelper.getDao(Conversation.class);
            QueryBuilder<Conversation,?> convQueryBuilder = conversationDao.queryBuilder();
            convQueryBuilder.where().eq("muted", false).and().eq("deleted", false);
            queryBuilder.join(convQueryBuilder);
            unreadCount = (int) queryBuilder.countOf();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return unreadCount;

    }
}
