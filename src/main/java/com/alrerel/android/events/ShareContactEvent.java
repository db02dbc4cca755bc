/*
 * Holds a list of recipient contacts by reference, set in the constructor and returned as is by
 * getRecipients.
 */
package com.alrerel.android.events;

import com.alrerel.android.persist.db.contacts.AlrerelContact;

import java.util.List;

public class ShareContactEvent {
    List<AlrerelContact> mRecipients;

    public ShareContactEvent(List<AlrerelContact> recipients) {
        mRecipients = recipients;
    }

    public List<AlrerelContact> getRecipients() {
        return mRecipients;
    }
}
