/*
 * Asks the user to confirm an invitation to a contact, showing the contact's first name and how
 * long ago getInvitedOn says they were invited. Send posts an InviteConfirmationEvent on EventBus
 * with the contact and the source value, and both buttons dismiss the dialog. A touch outside does
 * not close it.
 */
package com.alrerel.android.ui;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alrerel.android.R;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.events.InviteConfirmationEvent;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.utils.Utils;
import com.google.common.base.Strings;
import com.squareup.phrase.Phrase;

import de.greenrobot.event.EventBus;

import timber.log.Timber;

public class InviteConfirmationDialog extends DialogFragment {
    AlrerelContact mAlrerelContact;
    String mPhoneNumber;
    ContactsManager mContactsManager;
    /**
     * Passed unchanged into the InviteConfirmationEvent.
     */
    int mFrom;
    @BindView(R.id.confirm_text)
    TextView mConfirmText;
    @BindView(R.id.send)
    Button mSendAgain;
    @BindView(R.id.cancel)
    Button mCancel;

    /**
     * The contact must be set here because onCreateView reads it without a null check. Its id goes
     * in the arguments with the number and source, so a fragment rebuilt by the system reads it
     * again.
     */
    public static InviteConfirmationDialog newInstance(AlrerelContact alrerelContact, String phoneNumber, int from) {
        InviteConfirmationDialog inviteConfirmationDialog = new InviteConfirmationDialog();
        inviteConfirmationDialog.setValues(alrerelContact, phoneNumber, from);
        Bundle args = new Bundle();
        args.putLong("contactId", alrerelContact.getId());
        args.putString("phoneNumber", phoneNumber);
        args.putInt("from", from);
        inviteConfirmationDialog.setArguments(args);
        return inviteConfirmationDialog;
    }

    private void setValues(AlrerelContact alrerelContact, String phoneNumber, int from) {
        this.mAlrerelContact = alrerelContact;
        this.mPhoneNumber = phoneNumber;
        this.mFrom = from;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContactsManager = ContactsManager.getInstance();
        // The contact is null only when the fragment was built without newInstance's setValues.
        // The contact found by id is used as is.
        if (mAlrerelContact == null) {
            setValues(mContactsManager.getContactById(getArguments().getLong("contactId")),
                    getArguments().getString("phoneNumber"), getArguments().getInt("from"));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requested here, before the dialog's content is set, to hide the title bar.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View rootView = inflater.inflate(R.layout.invite_confirmation_dialog, container, false);
        getDialog().setCanceledOnTouchOutside(false);
        ButterKnife.bind(this, rootView);

        // nullToEmpty keeps a missing first name from reaching Phrase as null.
        CharSequence confirmText = Phrase.from(getActivity(), R.string.invite_confirm_text)
                .put("name", Strings.nullToEmpty(mAlrerelContact.getFirstName()))
                .put("time", getTimeLapse())
                .format();
        mConfirmText.setText(confirmText);

        setClickAction();

        return rootView;
    }

    /**
     * If the relative text for the invite time lacks the localized "ago" word, it is read as a
     * whole number and used for the duration_seconds plural. For example, "30" becomes the plural
     * for 30 followed by a space and "ago". Text that is not a number is wrapped in the invited_on
     * phrase instead.
     */
    private String getTimeLapse() {
        String timeLapse = Utils.timeStampRelativeInMillis(mAlrerelContact.getInvitedOn());
        String ago = getResources().getString(R.string.ago);
        if (!timeLapse.contains(ago)) {
            try {
                timeLapse = getResources().getQuantityString(R.plurals.duration_seconds, Integer.parseInt(timeLapse),
                        Integer.parseInt(timeLapse));
                timeLapse = timeLapse + " " + ago;
            } catch (NumberFormatException ne) {
                Timber.e(ne, "NumberFormatExp");
                CharSequence invitedOn = Phrase.from(getActivity(), R.string.invited_on)
                        .put("invited_on", timeLapse)
                        .format();

                timeLapse = String.valueOf(invitedOn);
            }
        }
        return timeLapse;
    }

    private void setClickAction() {
        // The dialog itself sends nothing; posting the event hands the contact and mFrom to
        // whatever subscriber handles it, before dismissing.
        mSendAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new InviteConfirmationEvent(mAlrerelContact, mFrom));
                getDialog().dismiss();
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
    }
}
