/*
 * Parcelable wrapper for DeviceState that writes the last message timetoken as a long and the
 * conversation count as an int, then builds a new DeviceState from them; CREATOR lets Android
 * recreate it.
 */
package com.alrerel.android.network.response.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class DeviceState$$Parcelable implements Parcelable, ParcelWrapper<DeviceState> {

  private DeviceState deviceState;

  public DeviceState$$Parcelable(DeviceState deviceState){
    this.deviceState = deviceState;
  }

  public DeviceState$$Parcelable(Parcel in) {
    deviceState = new DeviceState();
    // Reads in the same order as writeToParcel, the long first and then the int; swapping them
    // would misread both values.
    deviceState.lastMessageTimetoken = in.readLong();
    deviceState.conversationCount = in.readInt();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(deviceState.lastMessageTimetoken);
    dest.writeInt(deviceState.conversationCount);
  }

  @Override
  public int describeContents() {
    return 0;
  }


  public static final Creator CREATOR = new Creator();

  @Override
  public DeviceState getParcel() {
    return deviceState;
  }

  private static final class Creator implements Parcelable.Creator<DeviceState$$Parcelable>
  {
    @Override
    public DeviceState$$Parcelable createFromParcel(Parcel source) {
      return new DeviceState$$Parcelable(source);
    }

    @Override
    public DeviceState$$Parcelable[] newArray(int size) {
      return new DeviceState$$Parcelable[size];
    }
  }
}
