/*
 * Models a users-left event for Gson: the event uuid and time, the conversation uuid and the list
 * of layerIds that left.
 */
package com.alrerel.android.pubnub.json;

import java.util.List;

public class ModelUserLeft {
    public UserLeft usersLeft;

    public UserLeft getUsersLeft() {
        return usersLeft;
    }

    public static class UserLeft {
        String uuid;
        String createdAt;
        String conversationUuid;
        /**
         * Stays null when the JSON has no layerIds, and getLayerIds then returns null.
         */
        List<String> layerIds;

        public String getUuid() {
            return uuid;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public String getConversationUuid() {
            return conversationUuid;
        }

        public List<String> getLayerIds() {
            return layerIds;
        }
    }
}
