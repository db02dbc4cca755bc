// Stand-in for Google Play services (not on the machine): a framework DialogFragment that shows the error dialog
// it is given, or, when rebuilt by the system without one, a dialog telling that the services are missing.
package com.google.android.gms.common;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class ErrorDialogFragment extends DialogFragment {
    private Dialog mDialog;

    public static ErrorDialogFragment newInstance(Dialog dialog) {
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        fragment.mDialog = dialog;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (mDialog == null) {
            return GooglePlayServicesUtil.getErrorDialog(ConnectionResult.SERVICE_MISSING, getActivity(), 0);
        }
        return mDialog;
    }
}
