/*
 * Builds and exposes a read acknowledgement made of the reader (AckUser) and the message that was
 * read (AckMessage). Either create fills both at once, or setUser and setReadAck set them one at a
 * time; a bare new ModelAck() leaves both null.
 */
package com.alrerel.android.pubnub.json;

import com.alrerel.android.utils.Utils;

public class ModelAck {
    AckUser user;
    AckMessage readAck;

    /**
     * readAt comes from Utils.getTimeStampWithDecimal() when create runs, so the ack records the
     * time it was built.
     */
    public static ModelAck create(String messageUuid, String layerId, String firstName, String lastName) {

        ModelAck ack = new ModelAck();
        AckUser u = new AckUser();
        u.firstName = firstName;
        u.lastName = lastName;
        u.layerId = layerId;

        AckMessage m = new AckMessage();
        m.messageUuid = messageUuid;
        m.readAt = Utils.getTimeStampWithDecimal();
        ack.user = u;
        ack.readAck = m;
        return ack;
    }

    public AckUser getUser() {
        return user;
    }

    public AckMessage getReadAck() {
        return readAck;
    }

    /**
     * Replaces readAck with a new object; the caller supplies the time string as given.
     */
    public void setReadAck(String muuid, String time) {
        readAck = new AckMessage();
        readAck.messageUuid = muuid;
        readAck.readAt = time;
    }

    /**
     * Copies the three fields out of u, so later changes to u's fields don't reach this ack; a
     * null u throws NullPointerException.
     */
    public void setUser(NodeUser u) {
        user = new AckUser();
        user.layerId = u.getLayerId();
        user.firstName = u.getFirstName();
        user.lastName = u.getLastName();
    }

    public static class AckUser {
        String firstName;
        String lastName;
        String layerId;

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

    public static class AckMessage {
        String messageUuid;
        String readAt;

        public String getMessageUuid() {
            return messageUuid;
        }

        public String getReadAt() {
            return readAt;
        }
    }
}
