/*
 * Dialog that lists a contact's phone numbers so one can be picked for an invitation. newInstance
 * fills the fields directly and also stores the contact id and source in the arguments; if the
 * system recreates the fragment, onCreate finds no contact and reloads it by id from
 * ContactsManager. Tapping a number either opens InviteDialogFragment or runs UserInvitationStep
 * at once, depending on a PrefHelper option, and the dialog then closes.
 */
package com.alrerel.android.ui;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alrerel.android.R;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.model.UserInvitationStep;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.contacts.ContactPhone;
import com.alrerel.android.utils.PrefHelper;

import java.util.ArrayList;
import java.util.List;

import uk.co.ribot.easyadapter.EasyAdapter;
import uk.co.ribot.easyadapter.ItemViewHolder;
import uk.co.ribot.easyadapter.PositionInfo;
import uk.co.ribot.easyadapter.annotations.LayoutId;
import uk.co.ribot.easyadapter.annotations.ViewId;

public class PhoneDialogFragment extends DialogFragment {

    /**
     * Contact, numbers and source are set together by setValues; mFrom is passed unchanged to the
     * invite step or dialog.
     */
    AlrerelContact mAlrerelContact;
    List<ContactPhone> mPhoneNumbers;
    int mFrom;
    @BindView(R.id.phone_list)
    ListView mPhoneListView;

    /**
     * Values are kept in fields. The contact id and source also go in the arguments, so a fragment
     * rebuilt by the system reads the contact and its numbers again.
     */
    public static PhoneDialogFragment newInstance(AlrerelContact alrerelContact,
                                                  List<ContactPhone> phoneNumbers, int from) {
        PhoneDialogFragment phoneDialogFragment = new PhoneDialogFragment();
        phoneDialogFragment.setValues(alrerelContact, phoneNumbers, from);
        Bundle args = new Bundle();
        args.putLong("contactId", alrerelContact.getId());
        args.putInt("from", from);
        phoneDialogFragment.setArguments(args);
        return phoneDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Here the phone collection is copied into a new list, which the adapter then uses.
        if (mAlrerelContact == null) {
            AlrerelContact contact = ContactsManager.getInstance().getContactById(getArguments().getLong("contactId"));
            setValues(contact, new ArrayList<>(contact.getcPhones()), getArguments().getInt("from"));
        }
    }

    private void setValues(AlrerelContact alrerelContact,
                           List<ContactPhone> phoneNumbers, int from) {
        mAlrerelContact = alrerelContact;
        mPhoneNumbers = phoneNumbers;
        mFrom = from;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =
            inflater.inflate(R.layout.phone_dialog, container, false);
        getDialog().setTitle(getString(R.string.choose_phonenumber));
        // Binding must come before displayPhoneNumbers and setListItemClick, which both use
        // mPhoneListView.
        ButterKnife.bind(this, v);
        displayPhoneNumbers();
        setListItemClick();
        return v;
    }

    private void displayPhoneNumbers() {
        mPhoneListView.setAdapter(new EasyAdapter(getActivity(), PhoneNumberHolder.class, mPhoneNumbers));
        // Single choice highlights only the tapped number.
        mPhoneListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    private void setListItemClick() {
        mPhoneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {
                // The list has no header, so position indexes mPhoneNumbers directly. With the
                // invite option off the number goes to InviteDialogFragment; with it on,
                // UserInvitationStep acts immediately.
                if (!PrefHelper.getUserInviteOption()) {
                    showInviteDialog(mAlrerelContact,
                        mPhoneNumbers.get(position).getPhNumber(),
                        mFrom);
                } else {
                    UserInvitationStep uia = new UserInvitationStep(mAlrerelContact,
                        mPhoneNumbers.get(position).getPhNumber(), mFrom);
                    uia.performAction();
                }
                // Dismissed in both branches right after the number is handled.
                dismiss();
            }
        });
    }

    private void showInviteDialog(AlrerelContact alrerelContact,
                                  String phNumber, int from) {
        InviteDialogFragment inviteDialogFragment = InviteDialogFragment
            .newInstance(alrerelContact, phNumber, from);
        // Shown with the activity's fragment manager, so it does not depend on this dialog, which
        // is dismissed straight after.
        inviteDialogFragment.show(getActivity().getFragmentManager(), "dialog_fragment");
    }

    @LayoutId(R.layout.phone_list_item)
    public static class PhoneNumberHolder extends ItemViewHolder<ContactPhone> {

        @ViewId(R.id.phone_number)
        TextView phoneNumber;

        public PhoneNumberHolder(View view) {
            super(view);
        }

        @Override
        public void onSetValues(ContactPhone contactPhone, PositionInfo positionInfo) {
            // A null entry leaves the row's text as it is.
            if (contactPhone != null) {
                phoneNumber.setText(contactPhone.getPhNumber());
            }
        }
    }
}
