/*
 * Serializable request body holding the list of Message objects to send; this class offers no
 * getter.
 */
package com.alrerel.android.network.request;

import java.io.Serializable;
import java.util.List;

public class SendMessageRequest implements Serializable {
    List<Message> messages;

    public void setMessages(List<Message> messages) {
        this.messages = messages;
    }
}
