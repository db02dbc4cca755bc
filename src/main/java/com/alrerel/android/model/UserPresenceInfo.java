package com.alrerel.android.model;

/**
 * Answer to the presence query: status "1" online or "2" last seen at status_updated_at.
 */
public class UserPresenceInfo {

    private User user;

    public User getUser() {
        return user;
    }

    public static class User {
        private String statusName;
        private String statusUpdatedAt;

        public String getStatusName() {
            return statusName;
        }

        public String getStatusUpdatedAt() {
            return statusUpdatedAt;
        }
    }
}
