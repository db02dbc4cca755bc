/*
 * Models an event where a user leaves a company, for Gson. It carries the event uuid and type, the
 * departing user's profile and the uuids of the conversations affected. Every field is read
 * through getters with no setters, so instances are filled only by deserialization.
 */
package com.alrerel.android.pubnub.json;

import java.util.ArrayList;

public class ModelUserLeftCompany {

    String uuid;
    String eventType;
    User user;
    /**
     * Each entry holds just a conversation uuid; the list stays null when the JSON has none.
     */
    ArrayList<Conversation> conversations;

    public String getEventType() {
        return eventType;
    }

    public String getUuid() {
        return uuid;
    }

    public User getUser() {
        return user;
    }

    public ArrayList<Conversation> getConversations() {
        return conversations;
    }

    public static class Conversation {
        String uuid;

        public String getUuid() {
            return uuid;
        }
    }

    /**
     * Every field but avatar is text, including status, statusUpdatedAt and joinedDate, which
     * ModelUserPrompt.Contact keeps as numbers; converting between them needs explicit parsing.
     */
    public static class User {

        String layerId;
        String firstName;
        String lastName;
        String email;
        String phone;
        String position;
        String status;
        String alrerelId;
        String statusUpdatedAt;
        String joinedDate;
        String avatarUpdatedAt;

        /**
         * Defaults to false when the JSON has no avatar value.
         */
        boolean avatar;

        public String getPosition() {
            return position;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getPhone() {
            return phone;
        }

        public String getEmail() {
            return email;
        }

        public boolean isAvatar() {
            return avatar;
        }

        public String getAvatarUpdatedAt() {
            return avatarUpdatedAt;
        }

        public String getStatus() {
            return status;
        }

        public String getLayerId() {
            return layerId;
        }

        public String getAlrerelId() {
            return alrerelId;
        }

        public String getStatusUpdatedAt() {
            return statusUpdatedAt;
        }

        public String getJoinedDate() {
            return joinedDate;
        }
    }


}
