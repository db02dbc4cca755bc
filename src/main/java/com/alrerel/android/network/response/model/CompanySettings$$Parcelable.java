/*
 * Android Parcelable wrapper for CompanySettings. The wrapping constructor and getParcel hold an
 * existing instance, writeToParcel flattens its six flags, and the Parcel constructor builds a new
 * instance from them. Android uses CREATOR to rebuild single wrappers and arrays of them.
 */
package com.alrerel.android.network.response.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class CompanySettings$$Parcelable implements Parcelable, ParcelWrapper<CompanySettings> {

  private CompanySettings companySettings;

  public CompanySettings$$Parcelable(CompanySettings companySettings){
    this.companySettings = companySettings;
  }

  public CompanySettings$$Parcelable(Parcel in) {
    companySettings = new CompanySettings();
    // Each flag was written as a one-element boolean array, so it is read with createBooleanArray
    // and its first element; the reads must follow the write order exactly or values land in the
    // wrong fields.
    companySettings.hideCalendar = in.createBooleanArray()[0];
    companySettings.useInternalStorage = in.createBooleanArray()[0];
    companySettings.hideCompanyNumbers = in.createBooleanArray()[0];
    companySettings.syncDeviceContacts = in.createBooleanArray()[0];
    companySettings.appLockEnabled = in.createBooleanArray()[0];
    companySettings.blockRootedDevices = in.createBooleanArray()[0];
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeBooleanArray(new boolean[] {companySettings.hideCalendar});
    dest.writeBooleanArray(new boolean[] {companySettings.useInternalStorage});
    dest.writeBooleanArray(new boolean[] {companySettings.hideCompanyNumbers});
    dest.writeBooleanArray(new boolean[] {companySettings.syncDeviceContacts});
    dest.writeBooleanArray(new boolean[] {companySettings.appLockEnabled});
    dest.writeBooleanArray(new boolean[] {companySettings.blockRootedDevices});
  }

  /**
   * Zero means the parcel holds no file descriptors.
   */
  @Override
  public int describeContents() {
    return 0;
  }


  /**
   * Must be public, static and named CREATOR for Android to rebuild the wrapper from a Parcel.
   */
  public static final Creator CREATOR = new Creator();

  @Override
  public CompanySettings getParcel() {
    return companySettings;
  }

  private static final class Creator implements Parcelable.Creator<CompanySettings$$Parcelable> {
    @Override
    public CompanySettings$$Parcelable createFromParcel(Parcel source) {
      return new CompanySettings$$Parcelable(source);
    }

    @Override
    public CompanySettings$$Parcelable[] newArray(int size) {
      return new CompanySettings$$Parcelable[size];
    }
  }
}
