/*
 * Request body for renaming a conversation: the constructor wraps the new name in a nested
 * conversation object, which is the only content sent.
 */
package com.alrerel.android.request.model;

public class ConversationUpdateRequest {

    private Conversation conversation;

    public Conversation getConversation() {
        return conversation;
    }

    public ConversationUpdateRequest(String name) {
        this.conversation = new Conversation(name);
    }

    public class Conversation {
        private String name;

        public Conversation(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

}
