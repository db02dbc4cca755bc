/*
 * Lets a BroadcastReplyToUser travel inside an Android Parcel. writeToParcel writes the user's
 * fields in a fixed order, and the Parcel constructor, which CREATOR calls, reads them back in
 * that order into a new object returned by getParcel. Two related objects are nested as their own
 * wrappers: the card, which is unwrapped without a check, and the contact, which may be absent and
 * is null-checked. The avatar flag travels as a one-element boolean array and the creation date as
 * a Serializable. Any change must be made on both the read and write sides at the same position.
 */
package com.alrerel.android.persist.db.broadcasts;

import android.os.Parcel;
import android.os.Parcelable;

import com.alrerel.android.persist.db.contacts.AlrerelContact;

import java.util.Date;

import org.parceler.ParcelWrapper;
import org.parceler.Parcels;

public class BroadcastReplyToUser$$Parcelable
        implements Parcelable, ParcelWrapper<com.alrerel.android.persist.db.broadcasts.BroadcastReplyToUser> {

    private com.alrerel.android.persist.db.broadcasts.BroadcastReplyToUser broadcastReplyToUser;

    public static final Parcelable.Creator<com.alrerel.android.persist.db.broadcasts.BroadcastReplyToUser$$Parcelable> CREATOR
            = new Parcelable.Creator<com.alrerel.android.persist.db.broadcasts.BroadcastReplyToUser$$Parcelable>() {
        @Override
        public BroadcastReplyToUser$$Parcelable createFromParcel(Parcel in) {
            return new BroadcastReplyToUser$$Parcelable(in);
        }

        @Override
        public BroadcastReplyToUser$$Parcelable[] newArray(int size) {
            return new BroadcastReplyToUser$$Parcelable[size];
        }
    };

    public BroadcastReplyToUser$$Parcelable(Parcel parcel) {
        com.alrerel.android.persist.db.broadcasts.BroadcastReplyToUser broadcastReplyToUser;
        broadcastReplyToUser = new com.alrerel.android.persist.db.broadcasts.BroadcastReplyToUser();
        broadcastReplyToUser.mAlrerelId = parcel.readLong();
        // Expects a non-null card wrapper and casts its content to BroadcastCard; this class's
        // loader resolves the wrapper type.
        broadcastReplyToUser.mCard = (BroadcastCard) ((ParcelWrapper) parcel.readParcelable(com.alrerel.android.persist.db.broadcasts.BroadcastReplyToUser$$Parcelable.class.getClassLoader())).getParcel();
        broadcastReplyToUser.mPosition = parcel.readString();
        broadcastReplyToUser.mLayerId = parcel.readString();
        broadcastReplyToUser.mId = parcel.readLong();
        broadcastReplyToUser.mUpdatedAt = parcel.readLong();
        broadcastReplyToUser.mFirstName = parcel.readString();
        // A null date round-trips as null through writeSerializable and readSerializable.
        broadcastReplyToUser.mCreatedAt = (Date) parcel.readSerializable();
        broadcastReplyToUser.mEmail = parcel.readString();
        broadcastReplyToUser.mLastName = parcel.readString();
        // The avatar flag is element 0 of the array written by writeToParcel.
        broadcastReplyToUser.mIsAvatarPresent = parcel.createBooleanArray()[0];
        broadcastReplyToUser.mAvatarUpdatedAt = parcel.readLong();
        // The contact is optional. If none was written, readParcelable gives null, and the check
        // below keeps mAlrerelContact null instead of calling getParcel on null.
        ParcelWrapper contactWrapper = (ParcelWrapper) parcel.readParcelable(com.alrerel.android.persist.db.broadcasts.BroadcastReplyToUser$$Parcelable.class.getClassLoader());
        broadcastReplyToUser.mAlrerelContact = contactWrapper == null ? null : (AlrerelContact) contactWrapper.getParcel();
        broadcastReplyToUser.mPhoneNumber = parcel.readString();
        this.broadcastReplyToUser = broadcastReplyToUser;
    }

    /**
     * Wraps an existing object for writing; the reference is kept as is.
     */
    public BroadcastReplyToUser$$Parcelable(com.alrerel.android.persist.db.broadcasts.BroadcastReplyToUser broadcastReplyToUser) {
        this.broadcastReplyToUser = broadcastReplyToUser;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(broadcastReplyToUser.mAlrerelId);
        parcel.writeParcelable(Parcels.wrap(broadcastReplyToUser.mCard), flags);
        parcel.writeString(broadcastReplyToUser.mPosition);
        parcel.writeString(broadcastReplyToUser.mLayerId);
        parcel.writeLong(broadcastReplyToUser.mId);
        parcel.writeLong(broadcastReplyToUser.mUpdatedAt);
        parcel.writeString(broadcastReplyToUser.mFirstName);
        parcel.writeSerializable(broadcastReplyToUser.mCreatedAt);
        parcel.writeString(broadcastReplyToUser.mEmail);
        parcel.writeString(broadcastReplyToUser.mLastName);
        parcel.writeBooleanArray(new boolean[]{broadcastReplyToUser.mIsAvatarPresent});
        parcel.writeLong(broadcastReplyToUser.mAvatarUpdatedAt);
        // The contact goes after the avatar timestamp and before the phone number, which matches
        // the read order above.
        parcel.writeParcelable(Parcels.wrap(broadcastReplyToUser.mAlrerelContact), flags);
        parcel.writeString(broadcastReplyToUser.mPhoneNumber);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    @Override
    public com.alrerel.android.persist.db.broadcasts.BroadcastReplyToUser getParcel() {
        return broadcastReplyToUser;
    }

}
