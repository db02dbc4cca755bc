/*
 * Wraps a Company as a Parcelable for the parceler library. writeToParcel writes id, name,
 * settings and users_count in a fixed order, and the Parcel constructor reads them back in that
 * same order into a new Company. settings travels as a nested wrapper made by Parcels.wrap and is
 * unwrapped on reading. The platform uses CREATOR to rebuild instances.
 */
package com.alrerel.android.network.response.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;
import org.parceler.Parcels;

public class Company$$Parcelable implements Parcelable, ParcelWrapper<Company> {

  private Company company;

  public Company$$Parcelable(Company company) {
    this.company = company;
  }

  /**
   * Read order must mirror writeToParcel.
   */
  public Company$$Parcelable(Parcel in) {
    company = new Company();
    company.id = in.readLong();
    company.name = in.readString();
    // The class loader is passed so that the nested settings wrapper class can be resolved while
    // unmarshalling.
    company.settings = Parcels.unwrap(in.readParcelable(Company$$Parcelable.class.getClassLoader()));
    company.users_count = in.readInt();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(company.id);
    dest.writeString(company.name);
    dest.writeParcelable(Parcels.wrap(company.settings), flags);
    dest.writeInt(company.users_count);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator CREATOR = new Creator();

  @Override
  public Company getParcel() {
    return company;
  }

  private static final class Creator implements Parcelable.Creator<Company$$Parcelable> {
    @Override
    public Company$$Parcelable createFromParcel(Parcel source) {
      return new Company$$Parcelable(source);
    }

    @Override
    public Company$$Parcelable[] newArray(int size) {
      return new Company$$Parcelable[size];
    }
  }
}
