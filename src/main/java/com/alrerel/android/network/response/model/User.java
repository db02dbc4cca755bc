/*
 * A read-only view of the user. It has no setters, so only code in this package, User$$Parcelable
 * among it, writes the fields, and everything outside reads them through the getters.
 */
package com.alrerel.android.network.response.model;

import org.parceler.Parcel;

/**
 * The signed-in user as the server returns it on activation and profile updates. Fields are
 * package-private so User$$Parcelable in this package can fill them.
 */
@Parcel
public class User {
    long id;
    /**
     * The access token is stored with the profile, so every copy of this object, parcelled copies
     * included, carries the token.
     */
    String accessToken;
    String layerId;
    String alrerelId;
    String email;
    String phone;
    String firstName;
    String lastName;
    String position;
    /**
     * avatar only records whether an avatar exists; avatarUpdatedAt is kept as the string it
     * arrived as.
     */
    boolean avatar;
    String avatarUpdatedAt;
    Company company;
    DeviceState deviceState;

    public long getId() {
        return id;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getLayerId() {
        return layerId;
    }

    public String getAlrerelId() {
        return alrerelId;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPosition() {
        return position;
    }

    public boolean isAvatar() {
        return avatar;
    }

    public String getAvatarUpdatedAt() {
        return avatarUpdatedAt;
    }

    public Company getCompany() {
        return company;
    }

    public DeviceState getDeviceState() {
        return deviceState;
    }
}
