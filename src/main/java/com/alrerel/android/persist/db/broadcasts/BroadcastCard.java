/*
 * Maps one row of the broadcast_cards table through ORMLite, and the class is also marked for
 * Parceler so a card can be passed between Android components. Each card points at a
 * BroadcastSender row and owns attachment and reply-to-user rows through foreign collections,
 * which the library fills when a card is queried. Both libraries use the no-argument constructor.
 * The full constructor builds a new card and stamps its creation time. Column names sit in the
 * nested Columns interface.
 */
package com.alrerel.android.persist.db.broadcasts;

import com.alrerel.android.utils.Utils;
import com.google.common.base.MoreObjects;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import org.parceler.Parcel;
import org.parceler.Transient;

@Parcel
@DatabaseTable(tableName = "broadcast_cards")
public class BroadcastCard {
    @DatabaseField(columnName = Columns.ID, generatedId = true)
    protected long mId;

    /**
     * Required, indexed and unique: the database rejects a second card with the same uuid.
     */
    @DatabaseField(columnName = Columns.UUID, canBeNull = false, index = true, unique = true)
    protected String mUuid;

    // Unique conversation uuid
    @DatabaseField(columnName = Columns.CONV_UUID, canBeNull = true, index = true, unique = true)
    protected String mConvUuid;

    /**
     * The column definition lets deleting a sender also delete its cards where SQLite enforces
     * foreign keys. With foreignAutoRefresh, loading a card also loads the full sender. With
     * foreignAutoCreate, creating a card first inserts a sender that has no id yet. This column
     * shares the broadcast_badge_count index name with the acknowledged and deleted columns, which
     * yields one composite index over the three.
     */
    @DatabaseField(columnName = Columns.BROADCAST_SENDER_ID, foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true,
            columnDefinition = "INTEGER REFERENCES broadcast_senders(id) ON DELETE CASCADE", indexName = "broadcast_badge_count")
    protected BroadcastSender mSender;

    @DatabaseField(columnName = Columns.HEADLINE)
    protected String mHeadline;

    @DatabaseField(columnName = Columns.BODY)
    protected String mBody;

    @DatabaseField(columnName = Columns.TYPE)
    protected String mType;

    @DatabaseField(columnName = Columns.SHOWCASE_FILE)
    protected boolean mIsShowcaseFilePresent;

    @DatabaseField(columnName = Columns.SHOWCASE_FILE_LOCAL_PATH)
    protected String mShowcaseFileLocalPath;

    @DatabaseField(columnName = Columns.RESULT_VISIBLE)
    protected boolean mIsResultVisible;

    @DatabaseField(columnName = Columns.ACKNOWLEDGED, indexName = "broadcast_badge_count")
    protected boolean mIsAcknowledged;

    /**
     * Kept as a plain long, unlike the Date fields, so it holds whatever number the caller passes
     * in, and 0 when unset.
     */
    @DatabaseField(columnName = Columns.SHOWCASE_FILE_UPDATED_AT)
    protected long mShowcaseFileUpdatedAt;

    /**
     * No dataType is given, so this Date uses ORMLite's default Date mapping rather than the
     * epoch-millisecond DATE_LONG format of created_at and updated_at.
     */
    @DatabaseField(columnName = Columns.EXPIRES_AT)
    protected Date mExpiresAt;

    @DatabaseField(columnName = Columns.EXPIRES_IN)
    protected long mExpiresIn;

    @DatabaseField(columnName = Columns.CREATED_AT, dataType = DataType.DATE_LONG)
    protected Date mCreatedAt;

    @DatabaseField(columnName = Columns.UPDATED_AT, dataType = DataType.DATE_LONG)
    protected Date mUpdatedAt;

    @ForeignCollectionField
    @Transient
    protected ForeignCollection<BroadcastCardAttachment> attachments;

    /**
     * Handled the same way as attachments: filled on query and skipped when parceling.
     */
    @ForeignCollectionField
    @Transient
    protected ForeignCollection<BroadcastReplyToUser> replyToUsers;


    /**
     * Flag kept in the row and indexed with the sender and acknowledged columns; this class gives
     * it a setter but no getter.
     */
    @DatabaseField(columnName = Columns.DELETED, indexName = "broadcast_badge_count")
    protected boolean deleted;

    @DatabaseField(columnName = Columns.DOWNLOAD_ID)
    protected long mDownloadId;

    public BroadcastCard() {
    }

    @Override
    public String toString(){
        // Lists only id, uuid, the showcase flag, headline, body and the expiry and creation
        // dates; the sender and both collections are left out of the text.
        return MoreObjects.toStringHelper(this)
                .add("id", this.mId)
                .add("uuid", this.mUuid)
                .add("showcase_file", this.mIsShowcaseFilePresent)
                .add("headline", this.mHeadline)
                .add("body", this.mBody)
                .add("expires_at", this.mExpiresAt)
                .add("created_at", this.mCreatedAt)
                .toString();
    }

    /**
     * Builds a card that is not yet stored: the id stays 0 until a DAO creates the row, and
     * created_at is stamped from Utils.getUTCDate. Updated_at, expires_at, the conversation uuid,
     * the local path and the download id keep their defaults.
     */
    public BroadcastCard(BroadcastSender broadcastSender, String uuid, String headline, String body, String type, boolean isShowcaseFilePresent, boolean isAcknowledged, boolean isResultVisible, long mShowcaseFileUpdatedAt, long mExpiresIn) {
        this.mSender = broadcastSender;
        this.mUuid = uuid;
        this.mHeadline = headline;
        this.mBody = body;
        this.mType = type;
        this.mIsShowcaseFilePresent = isShowcaseFilePresent;
        this.mIsAcknowledged = isAcknowledged;
        this.mIsResultVisible = isResultVisible;
        this.mShowcaseFileUpdatedAt = mShowcaseFileUpdatedAt;
        this.mCreatedAt = Utils.getUTCDate();
        this.mExpiresIn = mExpiresIn;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public String getUuid() {
        return mUuid;
    }

    public void setUuid(String mUuid) {
        this.mUuid = mUuid;
    }

    public BroadcastSender getSender() {
        return this.mSender;
    }

    public void setSender(BroadcastSender sender) {
        this.mSender = sender;
    }

    public String getHeadline() {
        return mHeadline;
    }

    public void setHeadline(String headline) {
        this.mHeadline = headline;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        this.mBody = body;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public boolean isShowcaseFilePresent() {
        return mIsShowcaseFilePresent;
    }

    public void setDeleted(boolean mDeleted) {
        this.deleted = mDeleted;
    }

    public void setShowcaseFilePresent(boolean isShowcaseFilePresent) {
        this.mIsShowcaseFilePresent = isShowcaseFilePresent;
    }

    public long getShowcaseFileUpdatedAt() {
        return mShowcaseFileUpdatedAt;
    }

    public void setShowcaseFileUpdatedAt(long showcaseFileUpdatedAt) {
        this.mShowcaseFileUpdatedAt = showcaseFileUpdatedAt;
    }

    public String getShowcaseFileLocalPath() {
        return mShowcaseFileLocalPath;
    }

    public void setShowcaseFileLocalPath(String mShowcaseFileLocalPath) {
        this.mShowcaseFileLocalPath = mShowcaseFileLocalPath;
    }

    public Date getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(Date mCreatedAt) {
        this.mCreatedAt = mCreatedAt;
    }

    public long getExpiresIn() {
        return mExpiresIn;
    }

    public void setExpiresIn(long mExpiresIn) {
        this.mExpiresIn = mExpiresIn;
    }

    public Date getmExpiresAt() {
        return mExpiresAt;
    }

    public void setmExpiresAt(Date mExpiresAt) {
        this.mExpiresAt = mExpiresAt;
    }

    public boolean isAcknowledged() {
        return mIsAcknowledged;
    }

    public void setAcknowledged(boolean mIsAcknowledged) {
        this.mIsAcknowledged = mIsAcknowledged;
    }

    public boolean isResultVisible() {
        return mIsResultVisible;
    }

    public void setResultVisible(boolean mIsResultVisible) {
        this.mIsResultVisible = mIsResultVisible;
    }

    public Date getUpdatedAt() {
        return mUpdatedAt;
    }

    public void setUpdatedAt(Date mUpdatedAt) {
        this.mUpdatedAt = mUpdatedAt;
    }

    public long getDownloadId() {
        return mDownloadId;
    }

    public void setDownloadId(long mDownloadId) {
        this.mDownloadId = mDownloadId;
    }

    public String getConvUuid() {
        return mConvUuid;
    }

    public void setConvUuid(String convUuid) {
        this.mConvUuid = convUuid;
    }

    public ForeignCollection<BroadcastCardAttachment> getAttachments() {
        return attachments;
    }

    /**
     * Adds to the ORMLite foreign collection, which also writes the attachment to the database. It
     * needs a card whose collection the library has filled, such as one read through a DAO.
     */
    public void setCardAttachment(BroadcastCardAttachment cardAttachment) {
        this.attachments.add(cardAttachment);
    }

    public ForeignCollection<BroadcastReplyToUser> getReplyToUsers() {
        return replyToUsers;
    }

    /**
     * Same rule as setCardAttachment: it adds to, and persists through, the reply-to-user
     * collection of a loaded card.
     */
    public void setReplyToUser(BroadcastReplyToUser replyToUser) {
        this.replyToUsers.add(replyToUser);
    }

    public interface Columns {
        String ID = "id";
        String UUID = "uuid";
        String BROADCAST_SENDER_ID = "broadcast_sender_id";
        String HEADLINE = "headline";
        String BODY = "body";
        String TYPE = "type";
        String SHOWCASE_FILE = "showcase_file";
        String SHOWCASE_FILE_LOCAL_PATH = "showcase_file_local_path";
        String RESULT_VISIBLE = "result_visible";
        String EXPIRES_IN = "expires_in";
        String EXPIRES_AT = "expires_at";
        String ACKNOWLEDGED = "acknowledged";
        String DELETED = "deleted";
        String SHOWCASE_FILE_UPDATED_AT = "showcase_file_updated_at";
        String CREATED_AT = "created_at";
        String UPDATED_AT = "updated_at";
        String DOWNLOAD_ID = "download_id";
        String CONV_UUID = "conv_uuid";
    }
}
