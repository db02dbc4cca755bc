// Stand-in for Google Play services (not on the machine): a framework DialogFragment telling that the services
// are missing.
package com.google.android.gms.common;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class ErrorDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return GooglePlayServicesUtil.getErrorDialog(ConnectionResult.SERVICE_MISSING, getActivity(), 0);
    }
}
