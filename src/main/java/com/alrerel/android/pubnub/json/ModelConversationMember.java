/*
 * Read-only event for conversation members being added or removed. It holds a type, a uuid, a
 * created date and a Conversation that lists receivers. EventType holds the two type strings;
 * compare them with getEventType() using equals, not ==.
 */
package com.alrerel.android.pubnub.json;

import com.alrerel.android.utils.Utils;

import java.util.Date;
import java.util.List;

public class ModelConversationMember {
    String eventType;
    String created_date;
    String uuid;
    Conversation conversation;

    public String getEventType() {
        return eventType;
    }

    /**
     * Converts created_date through Utils.getDate on each call.
     */
    public Date getCreatedDate() {
        return Utils.getDate(created_date);
    }

    public String getUuid() {
        return uuid;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public static class Conversation {
        String membersType;
        String uuid;
        String name;
        String mode;
        List<Receiver> receivers;

        public String getUuid() {
            return uuid;
        }

        public String getName() {
            return name;
        }

        public String getMode() {
            return mode;
        }

        public String getMembersType() {
            return membersType;
        }

        /**
         * Returns the list itself, so changes the caller makes show up in this object; it is null
         * if no list was assigned.
         */
        public List<Receiver> getReceivers() {
            return receivers;
        }

        /**
         * Exposes its fields both publicly and through getters, so either form of access reads the
         * same values.
         */
        public static class Receiver {
            public String firstName;
            public String lastName;
            public String layerId;
            public String alrerelId;
            public String email;
            public String phone;
            public boolean avatar;
            public String avatarUpdatedAt;

            public String getFirstName() {
                return firstName;
            }

            public String getLastName() {
                return lastName;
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

            public boolean isAvatar() {
                return avatar;
            }

            public String getAvatarUpdatedAt() {
                return avatarUpdatedAt;
            }
        }
    }

    /**
     * Interface fields are implicitly public static final, so these are compile-time String
     * constants.
     */
    public interface EventType {
        String CONVERSATION_MEMBERS_ADDED = "conversation_members_added";
        String CONVERSATION_MEMBERS_REMOVED = "conversation_members_removed";
    }
}
