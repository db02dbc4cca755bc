/*
 * Builds a read-only chat message from one row of a joined query cursor. It splits the row's
 * columns by fixed position into the message's own fields and into nested conversation, contact
 * and attachment holders. It then runs a second query that loads every acknowledgement for that
 * message. The nested classes expose only getters, and the outer class fills their private fields
 * directly. Because the constructor issues its own database query through DBHelper, building each
 * model costs one extra database read on the calling thread.
 */
package com.alrerel.android.persist.db.conversations;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alrerel.android.persist.db.DBHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatMessageModel {

    private int id;
    private String uuid;
    private String content;
    private String contentType;
    private Date createdAt;
    private Date sentAt;
    private long expiresAt;
    private boolean seen;
    private boolean sent;
    private boolean hasAttachment;
    private Conversation conversation;
    private AlrerelContact contact;
    private List<MessageAck> messageAcks;
    private Attachment attachment;

    /**
     * Expects a cursor already positioned on a row with at least 33 columns in a fixed order:
     * message 0 to 9, conversation 10 to 12, contact 13 to 19 and attachment 20 to 32. Reordering
     * the query's select list silently puts values into the wrong fields.
     */
    public ChatMessageModel(Cursor cursor) {
        id = cursor.getInt(0);
        uuid = cursor.getString(1);
        content = cursor.getString(2);
        contentType = cursor.getString(3);
        // Parses with the Date(String) constructor, so null or unparseable text makes this
        // constructor throw. The same applies to column 5.
        createdAt = new Date(cursor.getString(4));
        sentAt = new Date(cursor.getString(5));
        expiresAt = cursor.getLong(6);
        // Flags are stored as integers, and only exactly 1 counts as true, so 0 or any other value
        // gives false; the same holds for sent and hasAttachment.
        seen = cursor.getInt(7) == 1;
        sent = cursor.getInt(8) == 1;
        hasAttachment = cursor.getInt(9) == 1;
        conversation = new Conversation();
        conversation.uuid = cursor.getString(10);
        conversation.convName = cursor.getString(11);
        conversation.type = cursor.getString(12);
        contact = new AlrerelContact();
        contact.uuid = cursor.getString(13);
        contact.layerId = cursor.getString(14);
        contact.displayName = cursor.getString(15);
        contact.firstName = cursor.getString(16);
        contact.lastName = cursor.getString(17);
        contact.status = cursor.getString(18);
        contact.statusUpdatedAt = cursor.getString(19);
        // An Attachment object is created for every message, even when hasAttachment is false, so
        // callers should test isAttachment rather than check for null.
        attachment = new Attachment();
        attachment.localUri = (cursor.getString(20));
        attachment.serverUri = (cursor.getString(21));
        attachment.attachmentName = (cursor.getString(22));
        attachment.attachmentType = (cursor.getString(23));
        attachment.size = (cursor.getInt(24));
        attachment.mimeType = (cursor.getString(25));
        attachment.progress = (cursor.getInt(26));
        // Unlike the message dates, this column is checked for SQL NULL first, so a row without an
        // attachment date yields null instead of throwing.
        attachment.createdAt = cursor.isNull(27) ? null : (new Date(cursor.getString(27)));
        attachment.info = (cursor.getString(28));
        attachment.videoImageServerUri = (cursor.getString(29));
        attachment.videoImageLocalUri = (cursor.getString(30));
        attachment.videoLocalUri = (cursor.getString(31));
        attachment.width = (cursor.getInt(32));
        // Runs only after id has been read above, because the acknowledgement query is keyed on
        // it; a failure inside that query leaves this list empty or partial rather than failing
        // construction.
        messageAcks = populateMessageAck(id);
    }

    public int getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getContent() {
        return content;
    }

    public String getContentType() {
        return contentType;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getSentAt() {
        return sentAt;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public boolean isSeen() {
        return seen;
    }

    public boolean isSent() {
        return sent;
    }

    public boolean isAttachment() {
        return hasAttachment;
    }

    public static class AlrerelContact {

        private String uuid;
        private String layerId;
        private String displayName;
        private String firstName;
        private String lastName;
        private String status;
        private String statusUpdatedAt;

        public String getUuid() {
            return uuid;
        }

        public String getLayerId() {
            return layerId;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getStatus() {
            return status;
        }

        public String getStatusUpdatedAt() {
            return statusUpdatedAt;
        }
    }

    /**
     * contact is created eagerly so populateMessageAck can assign its name fields directly; uuid,
     * layerId, status and statusUpdatedAt stay null for acknowledgement contacts.
     */
    public static class MessageAck {

        private AlrerelContact contact = new AlrerelContact();
        private Date ackAt;

        public AlrerelContact getContact() {
            return contact;
        }

        public Date getAckAt() {
            return ackAt;
        }
    }

    public static class Conversation {

        private String uuid;
        private String convName;
        private String type;

        public String getUuid() {
            return uuid;
        }

        public String getConvName() {
            return convName;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * Filled from cursor columns 20 to 32 in the outer constructor, so for a message without an
     * attachment every field holds whatever those columns contain.
     */
    public static class Attachment {
        private String localUri;
        private String serverUri;
        private String attachmentName;
        private String attachmentType;
        private long size;
        private String mimeType;
        private int progress;
        private Date createdAt;
        private String info;
        private String videoImageServerUri;
        private String videoImageLocalUri;
        private String videoLocalUri;
        private int width;

        public String getLocalUri() {
            return localUri;
        }

        public String getServerUri() {
            return serverUri;
        }

        public String getAttachmentName() {
            return attachmentName;
        }

        public String getAttachmentType() {
            return attachmentType;
        }

        public long getSize() {
            return size;
        }

        public String getMimeType() {
            return mimeType;
        }

        public int getProgress() {
            return progress;
        }

        public Date getCreatedAt() {
            return createdAt;
        }

        public String getInfo() {
            return info;
        }

        public String getVideoImageServerUri() {
            return videoImageServerUri;
        }

        public String getVideoImageLocalUri() {
            return videoImageLocalUri;
        }

        public String getVideoLocalUri() {
            return videoLocalUri;
        }

        public int getWidth() {
            return width;
        }
    }

    /**
     * Returns the acknowledgements for one message by joining message_acks to members and members
     * to alrerel_contacts. An ack whose member or contact row is missing drops out of the join.
     * The result is never null and is empty when nothing matches.
     */
    private List<MessageAck> populateMessageAck(int msgId) {
        List<MessageAck> messageAcks = new ArrayList<>();
        String query = "SELECT ma.ackAt, ac.displayName, ac.firstName, ac.lastName FROM message_acks ma, " +
                "members m, alrerel_contacts ac " +
                "WHERE ma.member_id=m.id AND m.contact_id=ac.id AND ma.message_id=?";
        // The id is bound as a query parameter instead of being concatenated into the SQL text.
        String[] selectionArgs = new String[]{String.valueOf(msgId)};
        SQLiteDatabase db = DBHelper.getReadableDatabase();
        Cursor ackCursor = db.rawQuery(query, selectionArgs);
        try {
            while (ackCursor.moveToNext()) {
                MessageAck messageAck = new MessageAck();
                // ackAt is parsed with Date(String) like the message dates, so a null or
                // unparseable value throws here and ends the loop at this row.
                messageAck.ackAt = (new Date(ackCursor.getString(0)));
                messageAck.contact.displayName = ackCursor.getString(1);
                messageAck.contact.firstName = ackCursor.getString(2);
                messageAck.contact.lastName = ackCursor.getString(3);
                messageAcks.add(messageAck);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on both the normal and the exception path, so the cursor is closed whichever
            // way the loop ends.
            if (ackCursor != null) {
                ackCursor.close();
            }
        }
        return messageAcks;
    }
}
