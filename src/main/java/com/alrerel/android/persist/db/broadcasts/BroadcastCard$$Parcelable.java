/*
 * Carries a BroadcastCard across an Android Parcel by writing its fields one by one in a fixed
 * order and reading them back in that same order into a fresh card. CREATOR rebuilds a wrapper
 * from a parcel, the card constructor wraps an existing card for writing, and getParcel hands the
 * card back to the Parceler library. The two foreign collections are neither written nor read, so
 * a card rebuilt here has them null.
 */
package com.alrerel.android.persist.db.broadcasts;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class BroadcastCard$$Parcelable
    implements Parcelable, ParcelWrapper<BroadcastCard> {

  private BroadcastCard broadcastCard;

  public static final Parcelable.Creator<BroadcastCard$$Parcelable> CREATOR = new Creator<BroadcastCard$$Parcelable>() {
    @Override
    public BroadcastCard$$Parcelable createFromParcel(Parcel parcel) {
      return new BroadcastCard$$Parcelable(parcel);
    }

    @Override
    public BroadcastCard$$Parcelable[] newArray(int size) {
      return new BroadcastCard$$Parcelable[size];
    }
  };

  /**
   * Reads must follow writeToParcel exactly; moving or adding a field on only one side shifts
   * every later read onto the wrong value.
   */
  public BroadcastCard$$Parcelable(Parcel parcel) {
    BroadcastCard card;
    card = new BroadcastCard();
    card.mUuid = parcel.readString();
    // Each boolean travels as a one-element array, so element 0 is taken.
    card.mIsAcknowledged = parcel.createBooleanArray()[0];
    card.mShowcaseFileLocalPath = parcel.readString();
    card.mIsResultVisible = parcel.createBooleanArray()[0];
    card.mHeadline = parcel.readString();
    card.mId = parcel.readLong();
    // Dates go through Java serialization, so a null date round-trips as null.
    card.mUpdatedAt = (java.util.Date)parcel.readSerializable();
    card.mExpiresIn = parcel.readLong();
    card.mDownloadId = parcel.readLong();
    // The sender was written as a Parceler wrapper, so it is read back as a Parcelable with this
    // class's loader and then unwrapped with getParcel.
    card.mSender = (com.alrerel.android.persist.db.broadcasts.BroadcastSender)((ParcelWrapper)parcel.readParcelable(com.alrerel.android.persist.db.broadcasts.BroadcastCard$$Parcelable.class.getClassLoader())).getParcel();
    card.mType = parcel.readString();
    card.mCreatedAt = (java.util.Date)parcel.readSerializable();
    card.mBody = parcel.readString();
    card.mShowcaseFileUpdatedAt = parcel.readLong();
    card.deleted = parcel.createBooleanArray()[0];
    card.mIsShowcaseFilePresent = parcel.createBooleanArray()[0];
    card.mExpiresAt = (java.util.Date)parcel.readSerializable();
    card.mConvUuid = parcel.readString();
    broadcastCard = card;
  }

  public BroadcastCard$$Parcelable(com.alrerel.android.persist.db.broadcasts.BroadcastCard card) {
    broadcastCard = card;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeString(broadcastCard.mUuid);
    parcel.writeBooleanArray(new boolean[]{broadcastCard.mIsAcknowledged});
    parcel.writeString(broadcastCard.mShowcaseFileLocalPath);
    parcel.writeBooleanArray(new boolean[]{broadcastCard.mIsResultVisible});
    parcel.writeString(broadcastCard.mHeadline);
    parcel.writeLong(broadcastCard.mId);
    parcel.writeSerializable(broadcastCard.mUpdatedAt);
    parcel.writeLong(broadcastCard.mExpiresIn);
    parcel.writeLong(broadcastCard.mDownloadId);
    parcel.writeParcelable(org.parceler.Parcels.wrap(broadcastCard.mSender), flags);
    parcel.writeString(broadcastCard.mType);
    parcel.writeSerializable(broadcastCard.mCreatedAt);
    parcel.writeString(broadcastCard.mBody);
    parcel.writeLong(broadcastCard.mShowcaseFileUpdatedAt);
    parcel.writeBooleanArray(new boolean[]{broadcastCard.deleted});
    parcel.writeBooleanArray(new boolean[]{broadcastCard.mIsShowcaseFilePresent});
    parcel.writeSerializable(broadcastCard.mExpiresAt);
    parcel.writeString(broadcastCard.mConvUuid);
  }

  @Override
  public int describeContents() {
    // No field is written as a file descriptor, so no special contents are flagged.
    return 0;
  }

  @Override
  public com.alrerel.android.persist.db.broadcasts.BroadcastCard getParcel() {
    return broadcastCard;
  }
}
