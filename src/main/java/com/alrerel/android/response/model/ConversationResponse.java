package com.alrerel.android.response.model;

/**
 * A single conversation as the server holds it, in the same shape as a device-init entry.
 */
public class ConversationResponse {

    public DeviceInitializationResponse.Entry conversation;

    public DeviceInitializationResponse.Entry getConversation() {
        return conversation;
    }
}
