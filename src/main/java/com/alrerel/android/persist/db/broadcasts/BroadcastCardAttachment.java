/*
 * ORMLite entity for one row of broadcast_card_attachments. Each row belongs to a broadcast card
 * through a cascading foreign key and describes a file or link: its name, content type, URL, size,
 * description and preview flag. The class is also annotated for Parceler, and the generated
 * wrapper reads and writes its protected fields directly. Columns supplies the names used both by
 * the field annotations and by the bulk delete query. deleteAttachmentsForCards removes every
 * attachment of a list of cards in one statement.
 */
package com.alrerel.android.persist.db.broadcasts;

import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.utils.Utils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.parceler.Parcel;

@Parcel
@DatabaseTable(tableName = "broadcast_card_attachments")
public class BroadcastCardAttachment {

    /**
     * Strings meant for mAttachmentType. Nothing in this class checks that the field holds one of
     * them.
     */
    public interface Types {
        String LINK = "link";
        String FILE = "file";
        String VIDEO_LINK = "video link";
    }

    /**
     * These names are the table's schema and are also used in queries, so renaming one changes
     * both.
     */
    public interface Columns {
        String ID = "id";
        String UUID = "uuid";
        String CARD_ID = "broadcast_card_id";
        String NAME = "name";
        String CONTENT_TYPE = "content_type";
        String URL = "url";
        String ATTACHMENT_TYPE = "attachment_type";
        String FILE_TYPE = "file_type";
        String SIZE = "size";
        String DESCRIPTION = "description";
        String PREVIEW = "preview";
        String CREATED_AT = "created_at";
        String UPDATED_AT = "updated_at";
        String DOWNLOAD_ID = "download_id";
    }

    /**
     * Stays 0 until ORMLite inserts the row and copies back the generated key.
     */
    @DatabaseField(columnName = Columns.ID, generatedId = true)
    protected long mId;

    @DatabaseField(columnName = Columns.UUID)
    protected String mUuid;

    /**
     * Only the card's id is stored. ON DELETE CASCADE removes attachments when their card row is
     * deleted, and foreignAutoRefresh makes ORMLite load the full card whenever an attachment is
     * read.
     */
    @DatabaseField(columnDefinition = "INTEGER REFERENCES broadcast_cards(id) ON DELETE CASCADE", columnName = Columns.CARD_ID, foreign = true, foreignAutoRefresh = true)
    protected BroadcastCard mCard;

    @DatabaseField(columnName = Columns.NAME)
    protected String mFileName;

    @DatabaseField(columnName = Columns.CONTENT_TYPE)
    protected String mContentType;

    @DatabaseField(columnName = Columns.URL)
    protected String mFileUrl;

    @DatabaseField(columnName = Columns.ATTACHMENT_TYPE, canBeNull = true)
    protected String mAttachmentType;

    @DatabaseField(columnName = Columns.FILE_TYPE, canBeNull = true)
    protected String mFileType;

    /**
     * The default applies to the column definition; an unset Java field is 0 anyway.
     */
    @DatabaseField(columnName = Columns.SIZE, defaultValue = "0")
    protected long mFileSize;

    @DatabaseField(columnName = Columns.DESCRIPTION)
    protected String mDescription;

    @DatabaseField(columnName = Columns.PREVIEW, defaultValue = "false")
    protected boolean mIsPreviewAvailable;

    /**
     * Creation is stored as a Date, while the update time below is a raw long.
     */
    @DatabaseField(columnName = Columns.CREATED_AT)
    protected Date mCreatedAt;

    @DatabaseField(columnName = Columns.UPDATED_AT)
    protected long mUpdatedAt;

    @DatabaseField(columnName = Columns.DOWNLOAD_ID)
    protected long mDownloadId;

    /**
     * The no-argument constructor is needed by ORMLite to build rows and by the Parcel wrapper's
     * reading constructor.
     */
    public BroadcastCardAttachment() {

    }

    /**
     * mId, mUpdatedAt and mDownloadId are left at 0, and the creation time is stamped from
     * Utils.getUTCDate at construction.
     */
    public BroadcastCardAttachment(BroadcastCard card, String uuid, String fileName, String contentType, String fileUrl, String attachmentType,
                                   String fileType, long fileSize, String description, boolean isPreviewAvailable) {

        mCard = card;
        mUuid = uuid;
        mFileName = fileName;
        mContentType = contentType;
        mFileUrl = fileUrl;
        mAttachmentType = attachmentType;
        mFileType = fileType;
        mFileSize = fileSize;
        mDescription = description;
        mIsPreviewAvailable = isPreviewAvailable;
        mCreatedAt = Utils.getUTCDate();
    }

    public long getId() {
        return mId;
    }

    public void setId(long mId) {
        this.mId = mId;
    }

    public String getUuid() {
        return mUuid;
    }

    public void setUuid(String mUuid) {
        this.mUuid = mUuid;
    }

    public BroadcastCard getCard() {
        return mCard;
    }

    public void setCard(BroadcastCard mCard) {
        this.mCard = mCard;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String mFileName) {
        this.mFileName = mFileName;
    }

    public String getContentType() {
        return mContentType;
    }

    public void setContentType(String mContentType) {
        this.mContentType = mContentType;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public void setFileSize(long mFileSize) {
        this.mFileSize = mFileSize;
    }

    public boolean isPreviewAvailable() {
        return mIsPreviewAvailable;
    }

    public void setPreviewAvailable(boolean mIsPreviewAvailable) {
        this.mIsPreviewAvailable = mIsPreviewAvailable;
    }

    public String getAttachmentType() {
        return mAttachmentType;
    }

    public void setAttachmentType(String mAttachmentType) {
        this.mAttachmentType = mAttachmentType;
    }

    public String getFileType() {
        return mFileType;
    }

    public void setFileType(String mFileType) {
        this.mFileType = mFileType;
    }

    public String getFileUrl() {
        return mFileUrl;
    }

    public void setFileUrl(String mFileUrl) {
        this.mFileUrl = mFileUrl;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public Date getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(Date mCreatedAt) {
        this.mCreatedAt = mCreatedAt;
    }

    public long getUpdatedAt() {
        return mUpdatedAt;
    }

    public void setUpdatedAt(long mUpdatedAt) {
        this.mUpdatedAt = mUpdatedAt;
    }

    public long getDownloadId() {
        return mDownloadId;
    }

    public void setDownloadId(long mDownloadId) {
        this.mDownloadId = mDownloadId;
    }

    /**
     * Issues one DELETE with an IN clause on broadcast_card_id. For cardIds [3, 7] it deletes
     * every attachment of cards 3 and 7 and returns how many rows went.
     */
    public static <T> int deleteAttachmentsForCards(List<Long> cardIds) {
        // -1 marks a failed query, which keeps it apart from a successful delete of zero rows.
        int deleteCount = -1;
        try {
            DeleteBuilder<?, ?> deleteBuilder = DBHelper.getDao(BroadcastCardAttachment.class).deleteBuilder();
            deleteBuilder.where().in(BroadcastCardAttachment.Columns.CARD_ID, cardIds);
            deleteCount = deleteBuilder.delete();
        } catch (SQLException e) {
            // The exception is only printed; callers learn of the failure only through the -1
            // result.
            e.printStackTrace();
        }
        return deleteCount;
    }

}
