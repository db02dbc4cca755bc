/*
 * Models a presence update for Gson as a list of users, each with a layerId and an update time
 * kept as text.
 */
package com.alrerel.android.pubnub.json;

import java.util.ArrayList;

public class ModelPresence {

    /**
     * Stays null when the JSON has no users, and getUsers then returns null.
     */
    ArrayList<PresenceUser> users;

    public ArrayList<PresenceUser> getUsers() {
        return users;
    }

    public void setUsers(ArrayList<PresenceUser> users) {
        this.users = users;
    }

    /**
     * The no-argument constructor lets Gson or callers create an empty user and fill it through
     * the setters.
     */
    public static class PresenceUser {

        String layerId;
        String updatedAt;

        public PresenceUser () {}

        public String getLayerId() {
            return layerId;
        }

        public void setLayerId(String layerId) {
            this.layerId = layerId;
        }

        public String getUpdatedAt() {
            return updatedAt;
        }

        public void setUpdatedAt(String updatedAt) {
            this.updatedAt = updatedAt;
        }
    }
}
