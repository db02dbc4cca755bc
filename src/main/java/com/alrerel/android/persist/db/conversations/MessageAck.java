/*
 * Maps the message_acks table, where each row records when one member acknowledged one message.
 * The message and member pair forms a unique combination, so each member has at most one
 * acknowledgement per message. The constructor turns a numeric time string into a Date. The static
 * helpers mark acknowledgements as deleted through a column update and do not remove any rows.
 */
package com.alrerel.android.persist.db.conversations;

import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.google.common.collect.Lists;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.parceler.Transient;

import timber.log.Timber;

@DatabaseTable(tableName = "message_acks")
public class MessageAck {

    @DatabaseField(generatedId = true)
    protected long id;
    /**
     * The column definition adds a foreign key to messages with on-delete cascade, so removing a
     * message row also removes its acks; the index speeds up lookups by message.
     */
    @DatabaseField(columnDefinition = "integer references messages(id) on delete cascade", uniqueCombo = true, foreign = true,
            foreignAutoCreate = true, foreignAutoRefresh = true, index = true)
    protected ChatMessage message;
    @DatabaseField(uniqueCombo = true, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    protected Member member;
    @DatabaseField
    protected Date ackAt;
    @DatabaseField
    protected String msgUuid;
    @Transient
    protected AlrerelContact contact;
    @DatabaseField(defaultValue = "false")
    protected boolean deleted;

    public MessageAck() {
    }

    /**
     * The message and ackAt must be non-null, and ackAt must be numeric. A value with a dot is
     * read as seconds, so "1.5" becomes 1500 ms; a value without a dot is read as milliseconds, so
     * "1500" is also 1500 ms.
     */
    public MessageAck(ChatMessage message, Member member, String ackAt) {
        this.message = message;
        this.msgUuid = message.getUuid();

        this.member = member;
        Timber.d("Got ackAt : " + ackAt);
        final long longTime;
        if (ackAt.contains(".")) {
            // fractional value is in seconds
            longTime = Math.round(Double.valueOf(ackAt) * 1000d);
        } else {
            longTime = Long.parseLong(ackAt);
        }

        // Epoch milliseconds do not depend on the zone, so the resulting Date is the same whatever
        // zone the Calendar uses.
        final Calendar instance = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        instance.setTimeInMillis(longTime);
        this.ackAt = instance.getTime();
    }

    public long getId() {
        return id;
    }

    public ChatMessage getMessage() {
        return message;
    }

    public void setMessage(ChatMessage message) {
        this.message = message;
    }

    public Member getMember() {
        return member;
    }

    public void setMember(Member member) {
        this.member = member;
    }

    public String getMsgUuid() {
        return msgUuid;
    }

    public void setMsgUuid(String msgUuid) {
        this.msgUuid = msgUuid;
    }

    public Date getAckAt() {
        return ackAt;
    }

    public void setAckAt(Date ackAt) {
        this.ackAt = ackAt;
    }

    public AlrerelContact getContact() {
        return contact;
    }

    public static int deleteMessageAcksForMessage(long messageId) {
        return deleteMessageAcksForMessages(Lists.newArrayList(messageId));
    }

    /**
     * Sets deleted to true on every ack whose message id is in the list and returns the number of
     * rows updated, or -1 when the update throws.
     */
    public static <T> int deleteMessageAcksForMessages(List<Long> messageIds) {
        int update = -1;
        try {
            final UpdateBuilder<?, ?> deleteBuilder = DBHelper.getDao(MessageAck.class).updateBuilder();
            deleteBuilder.where().in("message_id", messageIds);
            deleteBuilder.updateColumnValue("deleted", true);
            update = deleteBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return update;
    }

    public static class Contract {
        public static final String TABLE_NAME = "message_acks";
    }
}
