/*
 * Carries a User through a Parcel for the parceler library. writeToParcel writes the thirteen
 * fields in one fixed sequence. The Parcel constructor reads them back in the same sequence into a
 * new User, which getParcel returns. Adding or reordering a field on one side without the other
 * shifts every read that follows. Company and DeviceState travel as nested wrappers.
 */
package com.alrerel.android.network.response.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;
import org.parceler.Parcels;

public class User$$Parcelable implements Parcelable, ParcelWrapper<User> {

  private User user;

  public User$$Parcelable(User user) {
    this.user = user;
  }

  /**
   * Read order must mirror writeToParcel. Company and device state travel as their own wrappers
   * and may be null.
   */
  public User$$Parcelable(Parcel in) {
    user = new User();
    user.id = in.readLong();
    user.accessToken = in.readString();
    user.layerId = in.readString();
    user.alrerelId = in.readString();
    user.email = in.readString();
    user.phone = in.readString();
    user.firstName = in.readString();
    user.lastName = in.readString();
    user.position = in.readString();
    // avatar travels as an int; it is written as 1 for true and 0 for false, and any value other
    // than 1 reads back as false.
    user.avatar = in.readInt() == 1;
    user.avatarUpdatedAt = in.readString();
    user.company = Parcels.unwrap(in.readParcelable(User$$Parcelable.class.getClassLoader()));
    user.deviceState = Parcels.unwrap(in.readParcelable(User$$Parcelable.class.getClassLoader()));
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(user.id);
    dest.writeString(user.accessToken);
    dest.writeString(user.layerId);
    dest.writeString(user.alrerelId);
    dest.writeString(user.email);
    dest.writeString(user.phone);
    dest.writeString(user.firstName);
    dest.writeString(user.lastName);
    dest.writeString(user.position);
    dest.writeInt(user.avatar ? 1 : 0);
    dest.writeString(user.avatarUpdatedAt);
    dest.writeParcelable(Parcels.wrap(user.company), flags);
    dest.writeParcelable(Parcels.wrap(user.deviceState), flags);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * The platform looks up this public static CREATOR to rebuild the wrapper from a Parcel, calling
   * the Parcel constructor through createFromParcel.
   */
  public static final Creator CREATOR = new Creator();

  @Override
  public User getParcel() {
    return user;
  }

  private static final class Creator implements Parcelable.Creator<User$$Parcelable> {
    @Override
    public User$$Parcelable createFromParcel(Parcel source) {
      return new User$$Parcelable(source);
    }

    @Override
    public User$$Parcelable[] newArray(int size) {
      return new User$$Parcelable[size];
    }
  }
}
