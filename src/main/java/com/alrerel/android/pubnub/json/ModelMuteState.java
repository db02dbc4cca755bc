/*
 * Models a mute-state event for Gson: an event type plus a conversation with its uuid, name, mode,
 * members type and receivers, exposed only through getters.
 */
package com.alrerel.android.pubnub.json;

import java.util.List;

public class ModelMuteState {

    String eventType;

    Conversation conversation;

    public String getEventType() {
        return eventType;
    }

    public Conversation getConversation() {
        return conversation;
    }

    /**
     * mode and membersType are text here; ModelNewConversation.Conversation keeps membersType as
     * an int.
     */
    public static class Conversation {

        String uuid;
        String name;
        String mode;
        String membersType;

        /**
         * Stays null when the JSON has no receivers.
         */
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

        public List<Receiver> getReceivers() {
            return receivers;
        }
    }

    /**
     * Holds each receiver's layerId and name only.
     */
    public static class Receiver{
        String layerId;
        String firstName;
        String lastName;

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getLayerId() {
            return layerId;
        }
    }
}
