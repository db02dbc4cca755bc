/*
 * Read-only event for a conversation admin change. It holds a type, a uuid, a created date
 * converted on demand, and the Conversation with its Owner. Only created_date is parsed, via
 * Utils.getDate; the conversation's createdAt stays a raw string.
 */
package com.alrerel.android.pubnub.json;

import com.alrerel.android.utils.Utils;

import java.util.Date;

public class ModelConversationAdminChanged {
    String eventType;
    String created_date;
    String uuid;
    Conversation conversation;

    public String getEventType() {
        return eventType;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Converts on every call rather than caching, so repeated calls repeat the conversion.
     */
    public Date getCreatedDate() {
        return Utils.getDate(created_date);
    }

    public Conversation getConversation() {
        return conversation;
    }

    public static class Conversation {
        String uuid;
        String mode;
        /**
         * An int here, defaulting to 0 when unset.
         */
        int membersType;
        String name;
        String createdAt;
        Owner owner;

        public String getUuid() {
            return uuid;
        }

        public String getMode() {
            return mode;
        }

        public int getMembersType() {
            return membersType;
        }

        public String getName() {
            return name;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public Owner getOwner() {
            return owner;
        }
    }

    /**
     * A separate static class, so an Owner can be created without a Conversation.
     */
    public static class Owner {
        String firstName;
        String lastName;
        String layerId;
        String phone;
        String email;
        String alrerelId;

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getLayerId() {
            return layerId;
        }

        public String getPhone() {
            return phone;
        }

        public String getEmail() {
            return email;
        }

        public String getAlrerelId() {
            return alrerelId;
        }
    }
}
