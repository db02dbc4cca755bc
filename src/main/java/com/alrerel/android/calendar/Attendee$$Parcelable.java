/*
 * Carries an Attendee across a Parcel by writing its name, email and status as three strings, then
 * reading them back in the same order into a new Attendee; getParcel returns the wrapped object.
 */
package com.alrerel.android.calendar;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class Attendee$$Parcelable implements Parcelable, ParcelWrapper<Attendee> {

  private Attendee attendee;

  public Attendee$$Parcelable(Attendee attendee) {
    this.attendee = attendee;
  }

  /**
   * Read order must mirror writeToParcel.
   */
  public Attendee$$Parcelable(Parcel in) {
    attendee = new Attendee();
    attendee.name = in.readString();
    attendee.email = in.readString();
    attendee.status = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(attendee.name);
    dest.writeString(attendee.email);
    dest.writeString(attendee.status);
  }

  @Override
  public int describeContents() {
    // Zero, because nothing written here is a file descriptor.
    return 0;
  }

  /**
   * Android looks up this public static field by name to rebuild the wrapper from a Parcel, even
   * though the Creator class itself is private.
   */
  public static final Creator CREATOR = new Creator();

  @Override
  public Attendee getParcel() {
    return attendee;
  }

  private static final class Creator implements Parcelable.Creator<Attendee$$Parcelable> {
    @Override
    public Attendee$$Parcelable createFromParcel(Parcel source) {
      return new Attendee$$Parcelable(source);
    }

    @Override
    public Attendee$$Parcelable[] newArray(int size) {
      return new Attendee$$Parcelable[size];
    }
  }
}
