/*
 * Wraps one message object with its uuid, attachments and a boxed createdAt that is null when
 * absent.
 */
package com.alrerel.android.response.model;

import com.alrerel.android.pubnub.json.MeChannelMessage;

import java.util.List;

public class FormSubmissionResponse {

    public MessageObject message;

    public class MessageObject {
        public String uuid;
        public List<MeChannelMessage.Attachments> attachments;
        public Double createdAt;
    }

}
