/*
 * Builds the update prompt from three values held in preferences: the version name for the title,
 * the message text and the force flag. The update button opens the app's store page. In the
 * optional case the later button and any cancel both set the user-closed flag. In the forced case
 * there is no later button, and back presses or outside taps don't close the dialog.
 */
package com.alrerel.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.alrerel.android.R;
import com.alrerel.android.utils.PrefHelper;

/**
 * Announces the new version the server pushed. A forced update can't be dismissed; closing an
 * optional one is remembered so it is not offered again.
 */
public class AppUpdatedDialogFragment extends DialogFragment {

    public static DialogFragment newInstance() {
        return new AppUpdatedDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean force = PrefHelper.getPushAppVersionForce();
        // The force flag is read only when the dialog is built; a later change takes effect only
        // when the dialog is created again.
        setCancelable(!force);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.ui_update_title, PrefHelper.getPushAppVersionName()))
                .setMessage(PrefHelper.getPushAppVersionMessage())
                .setPositiveButton(R.string.ui_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStore();
                    }
                });
        if (!force) {
            builder.setNegativeButton(R.string.ui_later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PrefHelper.setPushAppVersionUserClosed(true);
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        PrefHelper.setPushAppVersionUserClosed(true);
    }

    private void openStore() {
        String pkg = getActivity().getPackageName();
        try {
            // The market link needs an installed store app. Without one, startActivity throws
            // ActivityNotFoundException and the web store page for the same package is opened
            // instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
        }
    }
}
