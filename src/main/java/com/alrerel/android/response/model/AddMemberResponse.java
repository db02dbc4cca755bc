/*
 * Holds a response with a message array and a conversation that lists its receivers.
 */
package com.alrerel.android.response.model;

import com.alrerel.android.request.model.AlienUserMessageRequest;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AddMemberResponse {

    @SerializedName("message")
    String[] message;

    public Conversation conversation;

    /**
     * Returns only the first message; the array must be present and non-empty, or this throws.
     */
    public String getMessage() {
        return message[0];
    }

    public Conversation getConversation() {
        return conversation;
    }

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    public static class Conversation {
        private List<AlienUserMessageRequest.Receiver> receivers;

        public List<AlienUserMessageRequest.Receiver> getReceivers() {
            return receivers;
        }

        public void setReceivers(List<AlienUserMessageRequest.Receiver> receivers) {
            this.receivers = receivers;
        }
    }
}
