/*
 * Holds a message sender's identity: names, layer and alrerel ids, an avatar flag, and emails and
 * phones. The create factories copy these fields from a NodeUser, either given directly or taken
 * from a ModelMessage. Email and phone are each kept twice, as a latest single value and as a list
 * that every setEmail or setPhone call appends to.
 */
package com.alrerel.android.network.messaging;

import com.alrerel.android.pubnub.json.ModelMessage;
import com.alrerel.android.pubnub.json.NodeUser;
import com.alrerel.android.utils.Lists;

import java.util.ArrayList;

public class MessageSender {
    String firstName;
    String lastName;
    String layerId;
    /**
     * Starts non-null so setEmail can append at once; setEmails replaces the list, and later
     * setEmail calls append to whatever list was passed in.
     */
    ArrayList<String> emails = Lists.newArrayList();
    ArrayList<String> phones = Lists.newArrayList();
    String alrerelId;
    boolean avatar;
    String email;
    String phone;

    public MessageSender() {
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

    public String getLayerId() {
        return layerId;
    }

    public void setLayerId(String layerId) {
        this.layerId = layerId;
    }

    public ArrayList<String> getEmails() {
        return emails;
    }

    public void setEmails(ArrayList<String> emails) {
        this.emails = emails;
    }

    /**
     * Appends rather than replaces: calling it with "a" then "b" leaves emails as [a, b] and email
     * as "b", and a null argument becomes a null list entry.
     */
    public void setEmail(String email) {
        this.emails.add(email);
        this.email = email;
    }

    public ArrayList<String> getPhones() {
        return phones;
    }

    public void setPhones(ArrayList<String> phones) {
        this.phones = phones;
    }

    public void setPhone(String phone) {
        this.phones.add(phone);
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

    public String getEmail() {

        return email;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Copies the same seven fields as create(NodeUser) from the message's user, so a message whose
     * getUser returns null fails on the first field read.
     */
    public static MessageSender create(ModelMessage message) {
        NodeUser user = message.getUser();
        MessageSender messageSender = new MessageSender();
        messageSender.setFirstName(user.firstName);
        messageSender.setLastName(user.lastName);
        messageSender.setEmail(user.email);
        messageSender.setPhone(user.phone);
        messageSender.setLayerId(user.layerId);
        messageSender.setAlrerelId(user.getAlrerelId());
        messageSender.setAvatar(user.avatar);
        return messageSender;
    }

    public static MessageSender create(NodeUser user) {
        MessageSender messageSender = new MessageSender();
        messageSender.setFirstName(user.firstName);
        messageSender.setLastName(user.lastName);
        messageSender.setEmail(user.email);
        messageSender.setPhone(user.phone);
        messageSender.setLayerId(user.layerId);
        messageSender.setAlrerelId(user.getAlrerelId());
        messageSender.setAvatar(user.avatar);
        return messageSender;
    }
}
