package com.alrerel.android.network.response.model;

import org.parceler.Parcel;

/**
 * Fields are package-private or public so Company$$Parcelable in this package can fill them.
 */
@Parcel
public class Company {
    long id;
    String name;
    public CompanySettings settings;
    public int users_count;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
