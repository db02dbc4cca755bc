package com.alrerel.android.gcm;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import com.alrerel.android.controllers.DeviceController;
import com.alrerel.android.ui.AbstractAppsUpdatedActivity;
import com.alrerel.android.utils.PrefHelper;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.Random;

import timber.log.Timber;

/**
 * This class is used to Register for GCM push notifications, and store the
 * GCM registration Id.
 * 
 */
public class RegisterGcmIntentService extends JobIntentService {

  /**
   * Maximum number of attempts to register for GCM Push Notifications.
   */
  private static final int MAX_ATTEMPTS = 5;

  /**
   * Time to wait before retrying the registration.
   */
  private static final int BACKOFF_MILLI_SECONDS = 2000;

  /**
   * Used to generate delay for retries to avoid synchronized requests.
   */
  private static final Random random = new Random();

  /**
   * Instance of GoogleCloudMessaging used in this class.
   */
  private GoogleCloudMessaging gcm;


  @Override
  protected void onHandleWork(@NonNull Intent intent) {
    gcm = GoogleCloudMessaging.getInstance(this);

    Timber.d("About to register with GCM...");
    // A registration id passed in the intent is used as is; only without one is a new id
    // requested, and that request can return null.
    String gcmRegistrationId = intent.getStringExtra("registration_id");
    if (gcmRegistrationId == null) {
      gcmRegistrationId = getRegistrationIdFromGcm();
    }
    if (gcmRegistrationId != null) {
      android.util.Log.d("PushRegistrationID", "Registration id received");
      String oldRegistrationId = PrefHelper.getGCMRegistrationId();
      // The id is stored and the device version reported only when the id is new or has changed;
      // an unchanged id does nothing more.
      if (oldRegistrationId == null || !oldRegistrationId.equals(gcmRegistrationId)) {
        // Updating the registration ID in Shared Preference only if the registration ID has changed.
        PrefHelper.storeGCMRegistrationId(gcmRegistrationId);
        DeviceController.getInstance().updateCurrentVersion(AbstractAppsUpdatedActivity.getVersion(this), AbstractAppsUpdatedActivity.getVersionString(this));
      }
    }
  }

  /**
   * Gets GCM Registration ID with multiple attempts.
   * 
   * @return The GCM registration ID.
   */
  private String getRegistrationIdFromGcm() {
    String gcmRegistrationId;
    try {
      InstanceID instanceID = InstanceID.getInstance(this);
      String token = instanceID.getToken("YOUR_GCM_SENDER_ID",
          "GCM");
      android.util.Log.d("GCM", "Token received");
      return token;

    } catch (IOException e) {
      e.printStackTrace();
      // Multiple attempts to register with GCM service.
      long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);

      int i;
      // This loop runs only after the InstanceID token request throws IOException. It makes up to
      // 5 attempts, with 4 waits between them.
      for (i = 1; i <= MAX_ATTEMPTS; i++) {
        try {
          gcm.unregister();
          gcmRegistrationId = gcm.register("YOUR_GCM_SENDER_ID");
          Timber.d("GCM Reg Id received");
          return gcmRegistrationId;
        } catch (Exception ex) {
          // There is no wait after the last attempt; the loop ends and null is returned.
          if (i != MAX_ATTEMPTS) {
            Timber.d("GCM failed, retrying again...");
            try {
              Thread.sleep(backoff);
            } catch (InterruptedException e2) {
              // Interrupted while waiting - exit.
              Thread.currentThread().interrupt();
              // Restoring the interrupt flag lets the caller see the interruption; registration
              // stops with no id.
              return null;
            }
            // increase backoff exponentially
            backoff *= 2;
          }
        }
      }
    }

    // Reached only when every attempt failed.
    return null;
  }

}
