/*
 * Models a conversation as sent in outgoing JSON: its uuid, an optional name, a group-mode flag
 * and a receiver list of NodeUser. The constructor builds it from a stored Conversation, choosing
 * the uuid by mode and keeping only members that have a contact and are not deleted.
 */
package com.alrerel.android.pubnub.json;

import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.persist.db.conversations.Member;
import com.alrerel.android.utils.Lists;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class NodeConversation {

    public String uuid;

    public String name;

    /**
     * true means group mode; the no-argument constructor leaves it true.
     */
    public boolean mode = true;

    public List<NodeUser> receivers;

    public NodeConversation() {}

    public NodeConversation(Conversation conversation) {
        // A generated conversation name is left out, so name stays null.
        if (!conversation.isConvNameGenerated()) {
            name = conversation.getConvName();
        }
        // one-to-one conversations are not group mode
        mode = !conversation.getType().equals("1-0-1");
        // Group conversations use the local uuid and one-to-one conversations use the server
        // conversation uuid.
        if (mode) {
            uuid = conversation.getUuid();
        } else {
            uuid = conversation.getServerConvUuid();
        }
        receivers = Lists.newArrayList();
        // Iterates over a copy of the member list rather than the list itself.
        for (Member member : new ArrayList<>(conversation.getMembers())) {
            AlrerelContact alrerelContact = member.getContact();
            // Members without a contact are logged and skipped; deleted members are skipped
            // silently.
            if (alrerelContact != null) {
                if (!member.isDeleted()) {
                    // Each receiver takes only the contact's first email and first phone number.
                    NodeUser newReceiver = new NodeUser(
                            alrerelContact.getLayerId(),
                            alrerelContact.getFirstName(),
                            alrerelContact.getLastName(),
                            alrerelContact.getFirstEmail(),
                            alrerelContact.getFirstPhoneNumber(),
                            alrerelContact.getAlrerelId());
                    receivers.add(newReceiver);
                }
            } else {
                Timber.e("----- NodeConversation :: NodeUser :: contact from conversation member is null");
            }
        }
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public List<NodeUser> getReceivers() {
        return receivers;
    }
}
