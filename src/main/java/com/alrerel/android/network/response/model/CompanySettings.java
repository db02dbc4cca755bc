/*
 * Company feature flags; a new instance syncs device contacts and leaves the other five off.
 */
package com.alrerel.android.network.response.model;

import org.parceler.Parcel;

@Parcel
public class CompanySettings{

  public boolean hideCompanyNumbers = false;
  public boolean syncDeviceContacts = true;
  public boolean hideCalendar = false;
  public boolean appLockEnabled = false;
  public boolean useInternalStorage = false;
  public boolean blockRootedDevices = false;

}
