/*
 * Models a user as sent in JSON: layerId, name, first email and phone, alrerelId as text, an
 * avatar flag and an avatar update time. Fields are public and also have getters and setters, and
 * the six-argument constructor fills every field but the avatar ones.
 */
package com.alrerel.android.pubnub.json;

public class NodeUser {

    public String layerId;

    public String firstName;

    public String lastName;

    public String email;

    public String phone;

    /**
     * Text here, while ModelUserPrompt.Contact holds alrerelId as a long.
     */
    public String alrerelId;

    public boolean avatar;

    /**
     * A long here, while ModelNewConversation.Conversation and ModelUserLeftCompany.User keep
     * avatarUpdatedAt as text.
     */
    public long avatarUpdatedAt;

    public NodeUser() {
    }

    /**
     * avatar stays false and avatarUpdatedAt 0, since this constructor does not set them.
     */
    public NodeUser(String layerId, String firstName, String lastName, String email, String phone, String alrerelId) {
        this.layerId = layerId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.phone = phone;
        this.alrerelId = alrerelId;
    }

    public String getLayerId() {
        return layerId;
    }

    public void setLayerId(String layerId) {
        this.layerId = layerId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAlrerelId() {
        return alrerelId;
    }

    public void setAlrerelId(String alrerelId) {
        this.alrerelId = alrerelId;
    }

    public boolean isAvatar() {
        return avatar;
    }

    public void setAvatar(boolean avatar) {
        this.avatar = avatar;
    }

    public long getAvatarUpdatedAt() {
        return avatarUpdatedAt;
    }

    public void setAvatarUpdatedAt(long avatarUpdatedAt) {
        this.avatarUpdatedAt = avatarUpdatedAt;
    }
}
