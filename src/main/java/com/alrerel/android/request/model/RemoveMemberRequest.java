/*
 * Turns one or more contacts into an array of receivers and wraps it in a map under the single key
 * conversation, giving a nested request body. The single-contact overload puts the contact in a
 * list and delegates to the list version.
 */
package com.alrerel.android.request.model;

import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.utils.Lists;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoveMemberRequest {

    @SerializedName("receivers")
    private AlienUserMessageRequest.Receiver[] receivers;

    public AlienUserMessageRequest.Receiver[] getReceivers() {
        return receivers;
    }

    public void setReceivers(AlienUserMessageRequest.Receiver[] receivers) {
        this.receivers = receivers;
    }

    public static Map<String, RemoveMemberRequest> removeMember(AlrerelContact alrerelContact) {
        List<AlrerelContact> selectedMembers = Lists.newArrayList();
        selectedMembers.add(alrerelContact);
        return removeMember(selectedMembers);
    }

    /**
     * Keeps list order, so the contact at index i becomes receivers[i]; an empty list yields an
     * empty receivers array rather than null.
     */
    public static Map<String, RemoveMemberRequest> removeMember(List<AlrerelContact> selectedMembers) {
        Map<String, RemoveMemberRequest> requestMap = new HashMap<>();
        RemoveMemberRequest req = new RemoveMemberRequest();
        AlienUserMessageRequest.Receiver[] receivers = new AlienUserMessageRequest.Receiver[selectedMembers.size()];
        int pos = 0;
        for (AlrerelContact ac : selectedMembers) {
            AlienUserMessageRequest.Receiver receiver = new AlienUserMessageRequest.Receiver();
            receiver.setLayerId(ac.getLayerId());
            // Only the first email and the company phone are copied, so any other addresses of the
            // contact are not sent.
            receiver.setEmail(ac.getFirstEmail());
            receiver.setFirstName(ac.getFirstName());
            receiver.setLastName(ac.getLastName());
            receiver.setAbUuid(ac.getUuid());
            receiver.setPhone(ac.getCompanyPhone());
            receivers[pos] = receiver;
            pos++;
        }
        req.setReceivers(receivers);
        // A new map is returned on each call, with this request as its only entry.
        requestMap.put("conversation", req);
        return requestMap;
    }
}
