/*
 * Builds a confirm dialog that names the contact and either the phone number or, when that is
 * null, the contact's first e-mail, with a "don't ask again" box. The fields come from newInstance
 * or, after the system rebuilds the fragment, from its arguments in onCreate. Pressing invite
 * saves the box's state as the user invite option and runs a UserInvitationStep for the contact,
 * number and from value; cancel changes nothing.
 */
package com.alrerel.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;

import com.alrerel.android.R;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.model.UserInvitationStep;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.utils.PrefHelper;
import com.google.common.base.Strings;

/**
 * Confirms inviting a contact, by SMS to phoneNumber or by e-mail when it is null. "Don't ask
 * again" makes later invites go out without this dialog.
 */
public class InviteDialogFragment extends DialogFragment {

    private AlrerelContact mContact;
    private String mPhoneNumber;
    private int mFrom;

    /**
     * contact must not be null, because its id is read for the arguments.
     */
    public static InviteDialogFragment newInstance(AlrerelContact contact, String phoneNumber, int from) {
        InviteDialogFragment fragment = new InviteDialogFragment();
        fragment.mContact = contact;
        fragment.mPhoneNumber = phoneNumber;
        fragment.mFrom = from;
        // A fragment rebuilt by the system reads the contact again by this id.
        Bundle args = new Bundle();
        args.putLong("contactId", contact.getId());
        args.putString("phoneNumber", phoneNumber);
        args.putInt("from", from);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mContact is set only when newInstance built this instance, so null means the values must
        // be read back from the arguments.
        if (mContact == null) {
            mContact = ContactsManager.getInstance().getContactById(getArguments().getLong("contactId"));
            mPhoneNumber = getArguments().getString("phoneNumber");
            mFrom = getArguments().getInt("from");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final CheckBox dontAsk = new CheckBox(getActivity());
        dontAsk.setText(R.string.ui_invite_dont_ask);
        String address = mPhoneNumber != null ? mPhoneNumber : mContact.getFirstEmail();
        // A null display name shows as an empty string in the message, so formatting does not
        // fail.
        return new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.ui_invite_confirm, Strings.nullToEmpty(mContact.getDisplayName()), address))
                .setView(dontAsk)
                .setPositiveButton(R.string.invite, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Written on every confirm, so an unchecked box stores false.
                        PrefHelper.setUserInviteOption(dontAsk.isChecked());
                        new UserInvitationStep(mContact, mPhoneNumber, mFrom).performAction();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
