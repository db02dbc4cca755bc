/*
 * Read-only event for an updated contact. It holds a type, a uuid and a User with identifiers,
 * name, position, contact details, status and its update time, join date, and avatar flag and
 * time. All dates stay raw strings; nothing here parses them.
 */
package com.alrerel.android.pubnub.json;

public class ModelContactUpdated {
    String  eventType;
    String uuid;
    User user;

    public String getEventType() {
        return eventType;
    }

    public String getUuid() {
        return uuid;
    }

    public User getUser() {
        return user;
    }

    /**
     * Has getters only, so its fields are filled by reflection or by code in this package.
     */
    public static class User {
        String layerId;
        String alrerelId;
        String firstName;
        String lastName;
        String position;
        String email;
        String phone;
        String status;
        String statusUpdatedAt;
        String joinedDate;
        /**
         * A flag read through isAvatar, separate from the avatarUpdatedAt string; false when
         * unset.
         */
        boolean avatar;
        String avatarUpdatedAt;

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
