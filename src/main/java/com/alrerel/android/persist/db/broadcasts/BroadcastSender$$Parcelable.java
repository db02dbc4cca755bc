/*
 * Wraps a BroadcastSender so it can travel in an Android Parcel, copying its persisted fields one
 * by one. writeToParcel writes sixteen fields in a fixed order and the Parcel constructor reads
 * them back in that same order into a new BroadcastSender. CREATOR is the hook Android uses to
 * call that constructor, and getParcel hands back the wrapped object. The cards collection is
 * never written, so a rebuilt sender has no cards loaded.
 */
package com.alrerel.android.persist.db.broadcasts;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.parceler.ParcelWrapper;

public class BroadcastSender$$Parcelable
    implements Parcelable, ParcelWrapper<com.alrerel.android.persist.db.broadcasts.BroadcastSender>
{

  /**
   * The wrapped sender; writeToParcel reads from it and getParcel returns it.
   */
  private com.alrerel.android.persist.db.broadcasts.BroadcastSender broadcastSender$$0;

  /**
   * Reads must follow exactly the field order and types used in writeToParcel, because a Parcel
   * has no field names; adding, removing or swapping one line on either side shifts every later
   * value.
   */
  public BroadcastSender$$Parcelable(Parcel parcel$$0) {
    broadcastSender$$0 = new com.alrerel.android.persist.db.broadcasts.BroadcastSender();
    broadcastSender$$0.mUuid = parcel$$0 . readString ();
    broadcastSender$$0.mAlrerelId = parcel$$0 . readLong ();
    broadcastSender$$0.mLastCardUuid = parcel$$0 . readString ();
    broadcastSender$$0.mAvatarFilePath = parcel$$0 . readString ();
    broadcastSender$$0.mId = parcel$$0 . readLong ();
    // Dates come back through readSerializable, so a null Date written by writeSerializable is
    // restored as null.
    broadcastSender$$0.mUpdatedAt = ((Date)parcel$$0 . readSerializable ());
    broadcastSender$$0.mCompanyId = parcel$$0 . readString ();
    broadcastSender$$0.mLastCardTime = ((Date)parcel$$0 . readSerializable ());
    broadcastSender$$0.mCreatedAt = ((Date)parcel$$0 . readSerializable ());
    broadcastSender$$0.mUnreadCardCount = parcel$$0 . readInt ();
    // Each boolean was written as a one-element array, so element 0 of the array read back is the
    // value.
    broadcastSender$$0.mHasCardsFetched = parcel$$0 . createBooleanArray ()[0];
    broadcastSender$$0.mIsAvatarPresent = parcel$$0 . createBooleanArray ()[0];
    broadcastSender$$0.deleted = parcel$$0 . createBooleanArray ()[0];
    broadcastSender$$0.mDisplayName = parcel$$0 . readString ();
    broadcastSender$$0.mAvatarUpdatedAt = parcel$$0 . readLong ();
    broadcastSender$$0.mLastCardHeadline = parcel$$0 . readString ();
  }

  /**
   * Keeps a reference to the given sender rather than copying it, so later changes to that sender
   * show up in what writeToParcel writes.
   */
  public BroadcastSender$$Parcelable(com.alrerel.android.persist.db.broadcasts.BroadcastSender broadcastSender$$2) {
    broadcastSender$$0 = broadcastSender$$2;
  }

  @Override
  public void writeToParcel(Parcel parcel$$1, int flags) {
    parcel$$1 . writeString (broadcastSender$$0 .mUuid);
    parcel$$1 . writeLong (broadcastSender$$0 .mAlrerelId);
    parcel$$1 . writeString (broadcastSender$$0 .mLastCardUuid);
    parcel$$1 . writeString (broadcastSender$$0 .mAvatarFilePath);
    parcel$$1 . writeLong (broadcastSender$$0 .mId);
    parcel$$1 . writeSerializable (broadcastSender$$0 .mUpdatedAt);
    parcel$$1 . writeString (broadcastSender$$0 .mCompanyId);
    parcel$$1 . writeSerializable (broadcastSender$$0 .mLastCardTime);
    parcel$$1 . writeSerializable (broadcastSender$$0 .mCreatedAt);
    parcel$$1 . writeInt (broadcastSender$$0 .mUnreadCardCount);
    // Booleans go out wrapped in one-element arrays; the constructor unwraps them with
    // createBooleanArray()[0], and both sides must keep this form.
    parcel$$1 . writeBooleanArray (new boolean[] {broadcastSender$$0 .mHasCardsFetched}
);
    parcel$$1 . writeBooleanArray (new boolean[] {broadcastSender$$0 .mIsAvatarPresent}
);
    parcel$$1 . writeBooleanArray (new boolean[] {broadcastSender$$0 .deleted}
);
    parcel$$1 . writeString (broadcastSender$$0 .mDisplayName);
    parcel$$1 . writeLong (broadcastSender$$0 .mAvatarUpdatedAt);
    parcel$$1 . writeString (broadcastSender$$0 .mLastCardHeadline);
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so no content flags are reported.
    return 0;
  }

  @Override
  public com.alrerel.android.persist.db.broadcasts.BroadcastSender getParcel() {
    // Returns the same instance held in broadcastSender$$0, whether it was wrapped directly or
    // rebuilt from a parcel.
    return broadcastSender$$0;
  }

  /**
   * Android looks up this static CREATOR field to rebuild instances from a Parcel;
   * createFromParcel delegates to the Parcel constructor.
   */
  public static final Parcelable.Creator<BroadcastSender$$Parcelable> CREATOR = new Parcelable.Creator<BroadcastSender$$Parcelable>() {


    @Override
    public BroadcastSender$$Parcelable createFromParcel(Parcel parcel$$3) {
      return new BroadcastSender$$Parcelable(parcel$$3);
    }

    @Override
    public BroadcastSender$$Parcelable[] newArray(int size) {
      return new BroadcastSender$$Parcelable[size];
    }
  }

;

}
