/*
 * Turns calendar attendee lists into contacts through the shared ContactsManager singleton,
 * lowercasing emails before each lookup. startAttendeeConversation opens a chat with the other
 * person in a meeting. It chooses the first or the second attendee depending on whether the first
 * one is the current user. getContactList resolves attendees to contacts, leaving out the user and
 * attendees without an email. For an email it does not know, it creates a contact from the
 * calendar data.
 */
package com.alrerel.android.model;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.alrerel.android.R;
import com.alrerel.android.calendar.Attendee;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.ui.ChatActivity;
import com.alrerel.android.utils.Lists;

import java.util.List;

public class AttendeeConversation {
    ContactsManager mContactsManager;
    Context mContext;
    public AttendeeConversation(Context ctx)
    {
        this.mContext = ctx;
        this.mContactsManager = ContactsManager.getInstance();
    }
    public void startAttendeeConversation(List<Attendee> attendeeList)
    {
        // The list must hold at least one attendee, and two when the first one is the user;
        // otherwise get(1) throws.
        AlrerelContact ct = mContactsManager.getSelf(false);
        AlrerelContact contact = mContactsManager.getContactByEmail(lowerEmail(attendeeList.get(0).getEmail()));
        // The user's first email is compared with the first attendee's lowercased email to decide
        // which entry is the other person.
        if(!ct.getFirstEmail().equals(lowerEmail(attendeeList.get(0).getEmail())))
        {
            if(contact != null)
            {
                String uuid = contact.getUuid();
                // A found contact with an empty uuid does nothing, not even a toast.
                if(!TextUtils.isEmpty(uuid))
                {
                    ChatActivity.open(mContext, uuid, contact, false, null);
                }
            } else {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.contact_not_exist), Toast.LENGTH_LONG).show();
            }
        } else {
            contact = mContactsManager.getContactByEmail(lowerEmail(attendeeList.get(1).getEmail()));
            if(contact != null)
            {
                String uuid = contact.getUuid();
                if(!TextUtils.isEmpty(uuid))
                {
                    ChatActivity.open(mContext, uuid, contact, false, null);
                }
            } else {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.contact_not_exist), Toast.LENGTH_LONG).show();
            }
        }
    }

    public List<AlrerelContact> getContactList(List<Attendee> attendeeList)
    {
        List<AlrerelContact> contactList = Lists.newArrayList();
        AlrerelContact self = mContactsManager.getSelf(false);
        for(Attendee attendee: attendeeList)
        {
            AlrerelContact ac = null;
            if(attendee.getEmail() != null)
                ac = mContactsManager.getContactByEmail(attendee.getEmail().toLowerCase());
            // For an unknown address, null emails and the user's own first email are dropped; any
            // other address becomes a new contact built from the attendee.
            if(ac == null) {
                if(attendee.getEmail() == null)
                    continue;
                if(attendee.getEmail().toLowerCase().equals(self.getFirstEmail()))
                    continue;
                ac = ContactsManager.getInstance().createContactFromCalendar(attendee);
            } else {
                // For a known contact, an entry that shares the user's layer id is skipped.
                // Otherwise the record is looked up again by layer id, and a null result is
                // dropped below.
                if(ac.getLayerId() != null && ac.getLayerId().equals(self.getLayerId()))
                    continue;
                if(ac.getLayerId() != null)
                    ac = mContactsManager.getContactByLayerId(ac.getLayerId());
            }
            if(attendee.getEmail() != null && ac != null)
                ac.setEmail(attendee.getEmail().toLowerCase());
            if(ac != null)
                contactList.add(ac);

        }
        return contactList;
    }

    private static String lowerEmail(String email)
    {
        // Null passes through unchanged, so a lookup for an attendee without an email is made with
        // null.
        return email == null ? null : email.toLowerCase();
    }
}
