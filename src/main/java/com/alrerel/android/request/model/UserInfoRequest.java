package com.alrerel.android.request.model;

/**
 * The profile fields the user enters; they are sent as the user[...] parts of updateUserInfo.
 */
public class UserInfoRequest {

    private String firstName;
    private String lastName;
    private String position;

    public UserInfoRequest(String firstName, String lastName, String position) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.position = position;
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
}
