/*
 * Shows a dialog with one multi-line field for coworker e-mail addresses, checks them when send is
 * pressed, and passes the parsed list to an InviteListener before closing. The fragment is
 * retained across configuration changes, which keeps the listener that show stores in a plain
 * field. onDestroyView clears the dismiss message so the retained dialog is not closed along with
 * the view. An invalid entry shows an error and leaves the dialog open.
 */
package com.alrerel.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.alrerel.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the e-mail addresses of coworkers to invite and hands them to the listener.
 */
public class InviteCoworkersDialogFragment extends DialogFragment {

    public interface InviteListener {
        void onInvite(List<String> emails);
    }

    /**
     * Not saved in the arguments, so a fragment the system rebuilds from scratch has no listener;
     * onClick checks for null.
     */
    private InviteListener mListener;

    public static InviteCoworkersDialogFragment show(Activity activity, InviteListener listener) {
        InviteCoworkersDialogFragment fragment = new InviteCoworkersDialogFragment();
        fragment.mListener = listener;
        fragment.setRetainInstance(true);
        fragment.show(activity.getFragmentManager(), "invite_coworkers_dialog");
        return fragment;
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText emails = new EditText(getActivity());
        emails.setHint(R.string.ui_coworker_emails_hint);
        emails.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.invite_coworkers)
                .setView(emails).setPositiveButton(R.string.send_invite, null).setNegativeButton(R.string.cancel, null)
                .create();
        // The button is wired after show, so an invalid address keeps the dialog open.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<String> list = new ArrayList<>();
                        for (String email : emails.getText().toString().split("[,;\\s]+")) {
                            if (!email.isEmpty()) {
                                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                                    // One bad address rejects the whole input, so the list is
                                    // emptied and the error below is shown.
                                    list.clear();
                                    break;
                                }
                                list.add(email);
                            }
                        }
                        // Also reached when the field is empty or holds only separators, since
                        // every token was empty.
                        if (list.isEmpty()) {
                            emails.setError(getString(R.string.email_id_is_invalid_text));
                            return;
                        }
                        if (mListener != null) {
                            mListener.onInvite(list);
                        }
                        dismiss();
                    }
                });
            }
        });
        return dialog;
    }
}
