/*
 * Builds the request body for adding contacts to a conversation: addMember turns each selected
 * contact into a Receiver and returns them in a one-entry map under the key "conversation".
 */
package com.alrerel.android.request.model;

import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddMemberRequest {

    @SerializedName("receivers")
    private AlienUserMessageRequest.Receiver[] receivers;

    public AlienUserMessageRequest.Receiver[] getReceivers() {
        return receivers;
    }

    public void setReceivers(AlienUserMessageRequest.Receiver[] receivers) {
        this.receivers = receivers;
    }

    /**
     * Unlike the message request builder, every receiver here gets layer id, email, both names and
     * the address-book uuid together, not just one identifier. An empty list yields an empty
     * receivers array.
     */
    public static Map<String, AddMemberRequest> addMember(List<AlrerelContact> selectedMembers) {
        Map<String, AddMemberRequest> requestMap = new HashMap<>();
        final AddMemberRequest req = new AddMemberRequest();
        final AlienUserMessageRequest.Receiver[] receivers = new AlienUserMessageRequest.Receiver[selectedMembers.size()];
        int pos = 0;

        for (AlrerelContact ac : selectedMembers) {
            final AlienUserMessageRequest.Receiver receiver = new AlienUserMessageRequest.Receiver();
            receiver.setLayerId(ac.getLayerId());
            receiver.setEmail(ac.getFirstEmail());
            receiver.setFirstName(ac.getFirstName());
            receiver.setLastName(ac.getLastName());
            receiver.setAbUuid(ac.getUuid());
            receivers[pos] = receiver;
            pos++;
        }
        req.setReceivers(receivers);
        // The map's single key is the wrapper object the request is serialized under.
        requestMap.put("conversation", req);
        return requestMap;
    }
}
