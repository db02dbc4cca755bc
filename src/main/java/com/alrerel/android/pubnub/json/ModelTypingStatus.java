/*
 * Models a typing notice that is sent and received as JSON. create builds an outgoing notice from
 * the current profile, a new GUID and the current Unix time, attaching a conversation only when a
 * conversation uuid is given. On the receiving side isForGroup tells whether a conversation is
 * attached, and getUuid and getMode read from that conversation.
 */
package com.alrerel.android.pubnub.json;

import com.alrerel.android.core.account.ProfileManager;
import com.alrerel.android.utils.Utils;

public class ModelTypingStatus {

    public TypingStatus typingStatus;

    public static class TypingStatusUser {
        public String firstName;
        public String lastName;
        public String layerId;

        public TypingStatusUser() {
        }
    }

    public static class TypingStatus {

        /**
         * Defaults to 1, and create sets 1 again explicitly.
         */
        public int typingAction = 1;
        public String createdAt;
        public boolean secret;
        /**
         * Named Uuid with a capital letter, so that is the JSON key Gson uses for it.
         */
        public String Uuid;
        public TypingStatusUser user;
        public NodeConversation conversation;

        public TypingStatus() {}
    }

    /**
     * True whenever a conversation is attached, whatever its mode flag; create attaches one for
     * every non-null conversationUuid.
     */
    public boolean isForGroup() {
        return typingStatus != null && typingStatus.conversation != null;
    }

    /**
     * Throws NullPointerException unless isForGroup is true.
     */
    public String getUuid() {
        return typingStatus.conversation.getUuid();
    }

    /**
     * Returns the conversation's mode flag; needs isForGroup to be true first.
     */
    public boolean getMode() {
        return typingStatus.conversation.mode;
    }

    public TypingStatusUser getSender(){
        return typingStatus.user;
    }

    public static ModelTypingStatus create(ProfileManager profileManager,
                                           String conversationUuid,
                                           boolean convSecret,
                                           boolean convMode) {
        ModelTypingStatus modelTypingStatus = new ModelTypingStatus();

        TypingStatusUser typingStatusUser = new TypingStatusUser();
        typingStatusUser.firstName = profileManager.getFirstName();
        typingStatusUser.lastName = profileManager.getLastName();
        typingStatusUser.layerId = profileManager.getLayerId();

        TypingStatus typingStatus = new TypingStatus();
        typingStatus.createdAt = Utils.getTimeStampUnix();
        typingStatus.secret = convSecret;
        typingStatus.Uuid = Utils.generateGUID();
        typingStatus.user = typingStatusUser;
        typingStatus.typingAction = 1;

        // A null uuid leaves conversation null, so the notice carries no conversation and
        // isForGroup reports false.
        if (conversationUuid != null) {
            NodeConversation nodeConversation = new NodeConversation();
            nodeConversation.uuid = conversationUuid;
            nodeConversation.mode = convMode;
            typingStatus.conversation = nodeConversation;
        }

        modelTypingStatus.typingStatus = typingStatus;
        return modelTypingStatus;
    }
}
