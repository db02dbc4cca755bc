/*
 * Shows a titled success message whose OK button finishes the hosting activity. show stores the
 * title in the arguments, so a dialog rebuilt by the system keeps it.
 */
package com.alrerel.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.alrerel.android.R;

/**
 * Confirms that coworker invites went out; OK closes the invite screen.
 */
public class InviteSuccessDialogFragment extends DialogFragment {

    public static InviteSuccessDialogFragment show(Activity activity, String title) {
        InviteSuccessDialogFragment fragment = new InviteSuccessDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        fragment.show(activity.getFragmentManager(), "invite_success_dialog");
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setMessage(R.string.ui_invite_success_text)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK finishes the activity; closing the dialog another way leaves the
                        // screen open.
                        getActivity().finish();
                    }
                })
                .create();
    }
}
