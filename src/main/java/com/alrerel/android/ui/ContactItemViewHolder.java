/*
 * Base view holder for contact rows. It gives subclasses two helpers that pass a contact and a
 * source code to a new ContactInvitation built from the holder's context, either as a first invite
 * or as a resend.
 */
package com.alrerel.android.ui;

import android.view.View;

import com.alrerel.android.model.ContactInvitation;
import com.alrerel.android.persist.db.contacts.AlrerelContact;

import uk.co.ribot.easyadapter.ItemViewHolder;

abstract class ContactItemViewHolder extends ItemViewHolder<AlrerelContact>{

    public ContactItemViewHolder(View view) {
        super(view);
    }

    public void initialInvite(AlrerelContact contact, int from) {
        ContactInvitation ci = new ContactInvitation(getContext());
        ci.initialInvite(contact, from);
    }

    public void resendInvite(AlrerelContact contact, int from) {
        ContactInvitation ci = new ContactInvitation(getContext());
        ci.resendInvite(contact, from);
    }

}
