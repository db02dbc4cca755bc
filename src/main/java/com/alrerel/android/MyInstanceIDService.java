/*
 * Responds to Instance ID token refreshes by requesting a GCM token and comparing it with the one
 * PrefHelper holds. When the two differ, it saves the new token and passes the app's version
 * number and version string to DeviceController.updateCurrentVersion. onTokenRefresh simply
 * delegates to refreshAllTokens.
 */
package com.alrerel.android;

import com.alrerel.android.controllers.DeviceController;
import com.alrerel.android.ui.AbstractAppsUpdatedActivity;
import com.alrerel.android.utils.PrefHelper;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;

import java.io.IOException;

public class MyInstanceIDService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        refreshAllTokens();

    }

    private void refreshAllTokens() {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String registrationId = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM");
            // A null here, as when no token has been saved yet, counts as a change below, so the
            // first token fetched is always stored.
            String gcmRegistrationId = PrefHelper.getGCMRegistrationId();

            // Only store and report the token when it changed
            if (gcmRegistrationId == null || !gcmRegistrationId.equals(registrationId)) {
                PrefHelper.storeGCMRegistrationId(registrationId);
                DeviceController.getInstance().updateCurrentVersion(AbstractAppsUpdatedActivity.getVersion(this),
                        AbstractAppsUpdatedActivity.getVersionString(this));
            }
        } catch (IOException e) {
            // An IOException from getToken is only printed, which leaves the saved id as it was
            // until onTokenRefresh runs again.
            e.printStackTrace();
        }

    }
}
