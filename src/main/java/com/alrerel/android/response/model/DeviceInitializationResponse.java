/*
 * Gson model for one page of conversations. The paging counters come from PaginatedResponse, and
 * entries holds one Entry per conversation. Each Entry carries the conversation's own fields, its
 * creator as a User and its members as Receiver objects. A Receiver can also be built from a
 * ModelNewConversation receiver by copying it field by field, so code typed to Receiver can take
 * conversations from either model. Fields are private and Gson fills them by reflection, so it
 * needs no setters. The setters on Entry let an entry be built or changed in code.
 */
package com.alrerel.android.response.model;

import com.alrerel.android.pubnub.json.ModelNewConversation;

import java.util.List;

/**
 * A page of the user's conversations, each with its creator and members.
 */
public class DeviceInitializationResponse extends PaginatedResponse {

    /**
     * Left null when the JSON has no entries key, so check it before iterating.
     */
    private List<Entry> entries;

    public List<Entry> getEntries() {
        return entries;
    }

    public static class Entry {
        private String uuid;
        private String name;
        private String description;
        private String mode;
        private int membersType;
        /**
         * Kept as the raw string from the server; nothing in this class parses it into a time.
         */
        private String createdAt;
        private boolean avatar;
        private String avatarUpdatedAt;
        private User user;
        private List<Receiver> receivers;

        public String getUuid() {
            return uuid;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getMode() {
            return mode;
        }

        public void setMode(String mode) {
            this.mode = mode;
        }

        public int getMembersType() {
            return membersType;
        }

        public void setMembersType(int membersType) {
            this.membersType = membersType;
        }

        /**
         * The accessor names use created_at but the field is createdAt. Gson reads the field and
         * not these methods, so only the field name and the parser's naming policy decide the JSON
         * key.
         */
        public String getCreated_at() {
            return createdAt;
        }

        public void setCreated_at(String createdAt) {
            this.createdAt = createdAt;
        }

        public boolean isAvatar() {
            return avatar;
        }

        public void setAvatar(boolean avatar) {
            this.avatar = avatar;
        }

        /**
         * A String here, while ModelBroadcast carries avatarUpdatedAt as a number.
         */
        public String getAvatarUpdatedAt() {
            return avatarUpdatedAt;
        }

        public User getUser() {
            return user;
        }

        public void setUser(User user) {
            this.user = user;
        }

        public List<Receiver> getReceivers() {
            return receivers;
        }

        public void setReceivers(List<Receiver> receivers) {
            this.receivers = receivers;
        }

        /**
         * Prints only uuid, mode and name; description, creator and receivers are left out.
         */
        @Override
        public String toString() {
            return "Entry " + uuid + " mode: " + mode + " name: " + name;
        }
    }

    /**
     * A member of a conversation.
     */
    public static class Receiver {
        private String firstName;
        private String lastName;
        private String layerId;
        private String position;
        private String email;
        private String phone;
        private int status;
        /**
         * A number, while Entry keeps its times as strings.
         */
        private long statusUpdatedAt;
        private boolean muted;
        private String companyName;
        private boolean myCompany;
        private boolean avatar;
        /**
         * A String, the same type as User.alrerelId, but a long in ModelBroadcast's ReplyTo.
         */
        private String alrerelId;

        /**
         * Lets Gson and other code create an empty receiver with every field at its default.
         */
        public Receiver() {
        }

        /**
         * Copies every field of the new-conversation receiver one to one. The argument must not be
         * null, or the first getter call throws NullPointerException.
         */
        public Receiver(ModelNewConversation.Conversation.Receiver receiver) {
            firstName = receiver.getFirstName();
            lastName = receiver.getLastName();
            layerId = receiver.getLayerId();
            position = receiver.getPosition();
            email = receiver.getEmail();
            phone = receiver.getPhone();
            status = receiver.getStatus();
            statusUpdatedAt = receiver.getStatusUpdatedAt();
            muted = receiver.isMuted();
            companyName = receiver.getCompanyName();
            myCompany = receiver.isMyCompany();
            avatar = receiver.isAvatar();
            alrerelId = receiver.getAlrerelId();
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getLayerId() {
            return layerId;
        }

        public String getPosition() {
            return position;
        }

        public String getEmail() {
            return email;
        }

        public String getPhone() {
            return phone;
        }

        public int getStatus() {
            return status;
        }

        public long getStatusUpdatedAt() {
            return statusUpdatedAt;
        }

        public boolean isMuted() {
            return muted;
        }

        public String getCompanyName() {
            return companyName;
        }

        public boolean isMyCompany() {
            return myCompany;
        }

        public boolean isAvatar() {
            return avatar;
        }

        public String getAlrerelId() {
            return alrerelId;
        }
    }

    /**
     * The conversation's creator.
     */
    public static class User {
        private String firstName;
        private String lastName;
        private String layerId;
        private String email;
        private String phone;
        /**
         * The same String type as Receiver.alrerelId, so a creator and a member can be compared on
         * this value directly.
         */
        private String alrerelId;
        /**
         * Only a flag; unlike Entry, the creator has no avatar timestamp.
         */
        private boolean avatar;

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getLayerId() {
            return layerId;
        }

        public String getEmail() {
            return email;
        }

        public String getPhone() {
            return phone;
        }

        public String getAlrerelId() {
            return alrerelId;
        }

        public boolean isAvatar() {
            return avatar;
        }
    }
}
