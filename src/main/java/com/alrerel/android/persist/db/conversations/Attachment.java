/*
 * Persists one chat file or media item as an ORMLite row in the attachments table, tied to its
 * message, sender contact and conversation. The progress codes record its upload and download
 * state. It also implements Android's Parcelable so that a reduced copy can pass between
 * components. The static delete helpers mark rows with a deleted flag rather than removing them,
 * and report how many rows changed. A few transient fields live only in memory.
 */
package com.alrerel.android.persist.db.conversations;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alrerel.android.common.MessageContentType;
import com.alrerel.android.model.CardResponse;
import com.alrerel.android.model.cards.input.CardInput;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.parceler.Transient;

@DatabaseTable(tableName = "attachments")
public class Attachment implements Parcelable {

	/**
	 * Codes stored in the progress column for upload and download state, and for a file that was
	 * deleted.
	 */
	public static final int PROGRESS_UPLOADING = 0;
	public static final int PROGRESS_UPLOADED = 2;
	public static final int PROGRESS_DOWNLOADING = 3;
	public static final int PROGRESS_DOWNLOADED = 4;
	public static final int PROGRESS_WAITING_FOR_DOWNLOAD = 5;
	public static final int FILE_DELETED = 6;


	@DatabaseField(generatedId = true)
	protected long id;

	/**
	 * Indexed so a message's attachments can be found quickly. Saving with an unsaved message
	 * creates the message row first, and because auto-refresh is off, a loaded attachment's
	 * message has only its id filled in.
	 */
	@DatabaseField(indexName = "attachments_msg_index", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = false)
	protected ChatMessage message;

	/**
	 * Not refreshed on load, so only the contact's id is filled in, and saving does not insert the
	 * contact.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = false)
	protected AlrerelContact contact;

	/**
	 * The column is declared by hand as an SQL foreign key with on delete cascade, so where SQLite
	 * enforces foreign keys, deleting a conversation row also deletes its attachment rows.
	 */
	@DatabaseField(foreign = true, foreignAutoCreate = true, index = true,
			columnDefinition = "integer references conversations(id) on delete cascade")
	protected Conversation conversation;

	@DatabaseField
	protected String localUri;
	@DatabaseField
	protected long serverUuid;
	@DatabaseField
	protected String serverUri;
	@DatabaseField
	protected String attachmentName;
	@DatabaseField
	protected String attachmentType;
	@DatabaseField
	protected Date createdAt;
	@DatabaseField
	protected long size;
	@DatabaseField(indexName = "attachment_progress_index", defaultValue = "1")
	protected int progress;
	@DatabaseField
	protected String mimeType;
	@DatabaseField
	protected String info;
	@DatabaseField(defaultValue = "-1")
	protected long downloadID;

	@DatabaseField
	protected String videoImageServerUri;
	@DatabaseField
	protected String videoImageLocalUri;
	@DatabaseField
	protected String videoLocalUri;
	@DatabaseField
	protected int width;
	@DatabaseField
	protected int height;
	/**
	 * Soft-delete marker, indexed for filtering. deleteAttachmentsForMessages sets it to true in
	 * bulk instead of removing rows.
	 */
	@DatabaseField(indexName = "attachment_deleted_index", defaultValue = "false")
	protected boolean deleted;
    /**
     * Kept only in memory: it has no database column, Parceler skips it, and Java serialization
     * ignores it.
     */
    @Transient
    public transient CardResponse inputsResponse;

    public long getDownloadID() {
        return downloadID;
    }

    public void setDownloadID(long downloadID) {
        this.downloadID = downloadID;
    }

    @DatabaseField
	protected int tryCount;

	public int getTryCount() {
		return tryCount;
	}

	public void setTryCount(int tryCount) {
		this.tryCount = tryCount;
	}

	/**
	 * ORMLite also calls this when it reads rows, so the current time set here is then replaced by
	 * the stored createdAt.
	 */
	public Attachment() {
		createdAt = new Date();
	}

	public long getId() {
		return id;
	}

	public AlrerelContact getContact() {
		return contact;
	}

	public void setContact(AlrerelContact contact) {
		this.contact = contact;
	}

	public Conversation getConversation() {
		return conversation;
	}

	public void setConversation(Conversation conversation) {
		this.conversation = conversation;
	}

	public String getLocalUri() {
		return localUri;
	}

	public void setLocalUri(String localUri) {
		this.localUri = localUri;
	}

	public long getServerUuid() {
		return serverUuid;
	}

	public void setServerUuid(long serverUuid) {
		this.serverUuid = serverUuid;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public String getAttachmentName() {
		return attachmentName;
	}

	public void setAttachmentName(String attachmentName) {
		this.attachmentName = attachmentName;
	}

	public String getAttachmentType() {
		return attachmentType;
	}

	public void setAttachmentType(String attachmentType) {
		// Stores an image type as photo, so both read back as one type. A null argument throws
		// NullPointerException because equals is called on it.
		if (attachmentType.equals(MessageContentType.IMAGE.value())) {
			attachmentType = MessageContentType.PHOTO.value();
		}
		if (attachmentType.equals(MessageContentType.VIDEO.value())) {
			attachmentType = MessageContentType.VIDEO.value();
		}
		attachmentType = attachmentType.equals(MessageContentType.FILE.value()) ? MessageContentType.FILE.value() : attachmentType;
		this.attachmentType = attachmentType;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public ChatMessage getMessage() {
		return message;
	}

	public void setMessage(ChatMessage message) {
		this.message = message;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getServerUri() {
		return serverUri;
	}

	public void setServerUri(String serverUri) {
		this.serverUri = serverUri;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getVideoImageServerUri() {
		return videoImageServerUri;
	}

	public void setVideoImageServerUri(String videoImageServerUri) {
		this.videoImageServerUri = videoImageServerUri;
	}

	public String getVideoImageLocalUri() {
		return videoImageLocalUri;
	}

	public void setVideoImageLocalUri(String videoImageLocalUri) {
		this.videoImageLocalUri = videoImageLocalUri;
	}

	public String getVideoLocalUri() {
		return videoLocalUri;
	}

	public void setVideoLocalUri(String videoLocalUri) {
		this.videoLocalUri = videoLocalUri;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("localUri", localUri).add("serverUuid", serverUuid)
				.add("serverUri", serverUri).add("attachmentName", attachmentName).add("attachmentType", attachmentType)
				.add("mimeType", mimeType).add("progress", progress).add("info", info)
				.add("videoImageServerUri", videoImageServerUri).add("videoImageLocalUri", videoImageLocalUri)
				.add("videoLocalUri", videoLocalUri).add("size", size).add("createdAt", createdAt).toString();
	}

	// Falls back to the server URI when there is no local copy.
	public String getAttachmentUri() {
		String localUri = getLocalUri();
		// An empty or a null local URI both count as missing, so the server URI is returned
		// instead, and that may itself be null.
		if (TextUtils.isEmpty(localUri)) {
			if (!TextUtils.isEmpty(localUri)) {
				setProgress(Attachment.PROGRESS_DOWNLOADING);
			}
			localUri = getServerUri();
		}
		return localUri;
	}

    public boolean isIncomingFile() {
        // Treats 0, the Java default, and -1 as unset server ids. For example, 0 or -1 gives false
        // and 42 gives true.
        return serverUuid != 0 && serverUuid != -1;
    }


    public boolean isAttachmentUploadable() {
        String type = getAttachmentType();
        // Only the image, photo, file, video and audio types return true; every other type that
        // fromString yields returns false.
        switch ( MessageContentType.fromString( type ) ) {
            case  IMAGE:
            case PHOTO:
            case FILE:
            case VIDEO:
            case AUDIO:
                return true;
            default:
                return false;
        }
    }


	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads the five values in the same order that writeToParcel writes them. Every other field
	 * keeps its Java default, so in the copy createdAt is null and progress is 0.
	 */
	public Attachment(Parcel in) {
		id = in.readLong();
		localUri = in.readString();
		serverUri = in.readString();
		attachmentName = in.readString();
		attachmentType = in.readString();
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Adding a field here needs a matching read at the same position in the Parcel
		// constructor, because a Parcel is read back strictly in write order.
		parcel.writeLong(id);
		parcel.writeString(localUri);
		parcel.writeString(serverUri);
		parcel.writeString(attachmentName);
		parcel.writeString(attachmentType);
	}

	public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>() {
		@Override
		public Attachment createFromParcel(Parcel parcel) {
			return new Attachment(parcel);
		}

		@Override
		public Attachment[] newArray(int i) {
			return new Attachment[i];
		}
	};

	public static int deleteAttachmentsForMessage(long msgId) {
		// Wraps the single id in a list so that both paths share one update query.
		return deleteAttachmentsForMessages(Lists.newArrayList(msgId));
	}

	/**
	 * Returns the number of rows marked deleted, or -1 after printing the stack trace when the
	 * query throws SQLException.
	 */
	public static <T> int deleteAttachmentsForMessages(List<Long> list) {
		try {
			Dao<Attachment, T> dao = (Dao<Attachment, T>) DBHelper.getDao(Attachment.class);
			UpdateBuilder<Attachment, T> deleteBuilder = dao.updateBuilder();

			// message_id is the column ORMLite derives for the foreign message field, so this
			// matches every attachment of the listed messages.
			deleteBuilder.where().in("message_id", list);
			// Sets the flag instead of deleting, so the rows remain in the table and stay visible
			// to any query that does not check deleted.
			deleteBuilder.updateColumnValue("deleted", true);
			return deleteBuilder.update();
		} catch (SQLException e) {
			e.printStackTrace();
			return -1;
		}

	}

    /**
     * This field and the four below are stored under explicit snake_case column names, and none of
     * them is written to the Parcel.
     */
    @DatabaseField(columnName = "uuid")
    private String UUID;
    @DatabaseField(columnName = "link_show_case_url")
    private String linkShowCaseUrl;
    @DatabaseField(columnName = "link_url")
    private String linkUrl;
    @DatabaseField(columnName = "description")
    private String description;
    @DatabaseField(columnName = "inputs")
    private String inputs;
    /**
     * In memory only, like inputsResponse. Nothing in this class fills it from the inputs column.
     */
    @Transient
    public transient List<CardInput> loadedInputs;

    public String getUUID() {
        return UUID;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getLinkShowCaseUrl() {
        return linkShowCaseUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public void setLinkShowCaseUrl(String linkShowCaseUrl) {
        this.linkShowCaseUrl = linkShowCaseUrl;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setInputs(String inputs) {
        this.inputs = inputs;
    }

    public String getInputs() {
        return inputs;
    }

}
