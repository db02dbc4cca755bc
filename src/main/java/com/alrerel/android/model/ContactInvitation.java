/*
 * Picks how to invite a contact, using the email when there is one and falling back to the phone
 * numbers stored for that contact. initialInvite either shows InviteDialogFragment or calls
 * UserInvitationStep.performAction directly, depending on PrefHelper.getUserInviteOption().
 * resendInvite always goes through InviteConfirmationDialog. When a contact has more than one
 * number, PhoneDialogFragment is shown with all of them. The context given to the constructor must
 * be an AppCompatActivity, because showFragment casts it to find the fragment manager.
 */
package com.alrerel.android.model;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.contacts.ContactPhone;
import com.alrerel.android.ui.InviteConfirmationDialog;
import com.alrerel.android.ui.InviteDialogFragment;
import com.alrerel.android.ui.PhoneDialogFragment;
import com.alrerel.android.utils.PrefHelper;

import java.util.ArrayList;
import java.util.List;

public class ContactInvitation {

    private Context mContext;

    public ContactInvitation(Context context) {
        mContext = context;
    }

    public void initialInvite(AlrerelContact contact, int source) {
        if (!TextUtils.isEmpty(contact.getFirstEmail())) {
            // When the invite option is false, the user sees a dialog first. When it is true,
            // UserInvitationStep runs at once and no dialog is shown. A null phone number marks
            // the email path.
            if (!PrefHelper.getUserInviteOption()) {
                showInviteDialog(contact, null, source);
            } else {
                UserInvitationStep uia = new UserInvitationStep(contact, null, source);
                uia.performAction();
            }
        } else {
            List<ContactPhone> phoneNumbers = getPhoneNumbers(contact);
            // A contact with neither an email nor any phone number gets no dialog and no action.
            if (!phoneNumbers.isEmpty()) {
                if (phoneNumbers.size() == 1) {
                    if (!PrefHelper.getUserInviteOption()) {
                        showInviteDialog(contact, phoneNumbers.get(0).getPhNumber(), source);
                    } else {
                        UserInvitationStep uia =
                                new UserInvitationStep(contact, phoneNumbers.get(0).getPhNumber(), source);
                        uia.performAction();
                    }
                } else {
                    showPhoneDialog(contact, phoneNumbers, source);
                }
            }
        }
    }

    public void resendInvite(AlrerelContact contact, int source) {
        if (!TextUtils.isEmpty(contact.getFirstEmail())) {
            showInviteConfirmDialog(contact, null, source);
        } else {
            List<ContactPhone> phoneNumbers = getPhoneNumbers(contact);
            // Exactly one number goes straight to confirmation. Any other count, including zero,
            // opens the phone dialog, which gets an empty list in the zero case.
            if (phoneNumbers.size() == 1) {
                showInviteConfirmDialog(contact, phoneNumbers.get(0).getPhNumber(), source);
            } else {
                showPhoneDialog(contact, phoneNumbers, source);
            }
        }
    }

    private void showInviteDialog(AlrerelContact contact, String phoneNumber, int source) {
        InviteDialogFragment fragment = InviteDialogFragment.newInstance(contact, phoneNumber, source);
        showFragment(fragment);
    }

    private void showInviteConfirmDialog(AlrerelContact contact, String phoneNumber, int source) {
        InviteConfirmationDialog fragment = InviteConfirmationDialog.newInstance(contact, phoneNumber, source);
        showFragment(fragment);
    }

    private void showPhoneDialog(AlrerelContact contact, List<ContactPhone> phoneNumbers, int source) {
        PhoneDialogFragment fragment = PhoneDialogFragment.newInstance(contact, phoneNumbers, source);
        showFragment(fragment);
    }

    /**
     * Looks the contact up again by id in ContactsManager and returns a new list of its phones. It
     * returns an empty list when the lookup finds nothing.
     */
    private List<ContactPhone> getPhoneNumbers(AlrerelContact alrerelContact) {
        AlrerelContact contact = ContactsManager.getInstance().getContactById(alrerelContact.getId());
        return contact != null ? new ArrayList<>(contact.getcPhones()) : new ArrayList<ContactPhone>();
    }

    private void showFragment(DialogFragment fragment) {
        // Throws ClassCastException unless mContext is an AppCompatActivity. Every dialog here is
        // shown through the framework FragmentManager under the tag "dialog_fragment".
        FragmentManager manager = ((AppCompatActivity) mContext).getFragmentManager();
        fragment.show(manager, "dialog_fragment");
    }
}
