/*
 * Lets a BroadcastCardAttachment travel inside an Android Parcel. writeToParcel writes the
 * attachment's fields in a fixed order. The Parcel constructor, which CREATOR calls, reads them
 * back in that same order into a fresh attachment, and getParcel hands that attachment out. The
 * owning card is nested as its own wrapper through Parcels.wrap, the preview flag travels as a
 * one-element boolean array and the creation date as a Serializable. The read and write sequences
 * must stay in step: adding or moving a field on one side only shifts every later value.
 */
package com.alrerel.android.persist.db.broadcasts;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.parceler.ParcelWrapper;
import org.parceler.Parcels;

public class BroadcastCardAttachment$$Parcelable
        implements Parcelable, ParcelWrapper<com.alrerel.android.persist.db.broadcasts.BroadcastCardAttachment> {

    private com.alrerel.android.persist.db.broadcasts.BroadcastCardAttachment attachment;

    public static final Parcelable.Creator<com.alrerel.android.persist.db.broadcasts.BroadcastCardAttachment$$Parcelable> CREATOR
            = new Parcelable.Creator<com.alrerel.android.persist.db.broadcasts.BroadcastCardAttachment$$Parcelable>() {
        @Override
        public BroadcastCardAttachment$$Parcelable createFromParcel(Parcel in) {
            return new BroadcastCardAttachment$$Parcelable(in);
        }

        @Override
        public BroadcastCardAttachment$$Parcelable[] newArray(int size) {
            return new BroadcastCardAttachment$$Parcelable[size];
        }
    };

    public BroadcastCardAttachment$$Parcelable(Parcel parcel) {
        com.alrerel.android.persist.db.broadcasts.BroadcastCardAttachment attachment;
        attachment = new com.alrerel.android.persist.db.broadcasts.BroadcastCardAttachment();
        attachment.mUuid = parcel.readString();
        attachment.mAttachmentType = parcel.readString();
        // The card comes back as a Parcelable wrapper and is unwrapped at once, so this line
        // expects a non-null wrapper that holds a BroadcastCard. This class's loader is used to
        // resolve the wrapper's class.
        attachment.mCard = (BroadcastCard) ((ParcelWrapper) parcel.readParcelable(com.alrerel.android.persist.db.broadcasts.BroadcastCardAttachment$$Parcelable.class.getClassLoader())).getParcel();
        attachment.mFileUrl = parcel.readString();
        attachment.mFileType = parcel.readString();
        attachment.mId = parcel.readLong();
        attachment.mUpdatedAt = parcel.readLong();
        // Element 0 of the one-element array written by writeToParcel holds the flag.
        attachment.mIsPreviewAvailable = parcel.createBooleanArray()[0];
        attachment.mDownloadId = parcel.readLong();
        attachment.mDescription = parcel.readString();
        attachment.mFileSize = parcel.readLong();
        // A null date written by writeSerializable reads back as null.
        attachment.mCreatedAt = (Date) parcel.readSerializable();
        attachment.mFileName = parcel.readString();
        attachment.mContentType = parcel.readString();
        this.attachment = attachment;
    }

    /**
     * Wraps an existing attachment for writing; the reference is kept as is.
     */
    public BroadcastCardAttachment$$Parcelable(com.alrerel.android.persist.db.broadcasts.BroadcastCardAttachment attachment) {
        this.attachment = attachment;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(attachment.mUuid);
        parcel.writeString(attachment.mAttachmentType);
        // Parcels.wrap finds the card's own wrapper type, so the card's fields are nested inside
        // this parcel.
        parcel.writeParcelable(Parcels.wrap(attachment.mCard), flags);
        parcel.writeString(attachment.mFileUrl);
        parcel.writeString(attachment.mFileType);
        parcel.writeLong(attachment.mId);
        parcel.writeLong(attachment.mUpdatedAt);
        parcel.writeBooleanArray(new boolean[]{attachment.mIsPreviewAvailable});
        parcel.writeLong(attachment.mDownloadId);
        parcel.writeString(attachment.mDescription);
        parcel.writeLong(attachment.mFileSize);
        parcel.writeSerializable(attachment.mCreatedAt);
        parcel.writeString(attachment.mFileName);
        parcel.writeString(attachment.mContentType);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    @Override
    public com.alrerel.android.persist.db.broadcasts.BroadcastCardAttachment getParcel() {
        return attachment;
    }

}
