/*
 * Starts crash reporting and attaches the current user's identity to it. A shared instance is made
 * on the first getInstance call and keeps that call's Context; enableCrashLogging starts
 * Crashlytics through Fabric with the application context, then calls setUserMetaData.
 */
package com.alrerel.android.network.tracking;

import android.content.Context;

import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import org.json.JSONObject;

public class TrackingToolsManager {

  private Context context;
  private static TrackingToolsManager sInstance;

  public static TrackingToolsManager getInstance(Context c) {
    // Later calls return the first instance and ignore their argument.
    if (sInstance == null) sInstance = new TrackingToolsManager(c);
    return sInstance;
  }

  public TrackingToolsManager(Context c) {
    this.context = c;
  }

  public void enableCrashLogging() {

    // Both tests compare fixed strings, and "release" contains itself, so this branch runs on
    // every call.
    if ("release".contains("staging") ||
        "release".contains("release"))

    {
      Fabric.with(context.getApplicationContext(), new Crashlytics());
      setUserMetaData();
    }
  }

  public void setUserMetaData() {
    JSONObject metadata = new JSONObject();

    try {
      // Any failure here, including a null self contact, is caught below and skips the Crashlytics
      // identifier calls.
      AlrerelContact self = ContactsManager.getInstance().getSelf(false);

      metadata.put("user_name", self.getDisplayableName());
      metadata.put("layer_id", self.getLayerId());
      metadata.put("db_version", 131);

      Crashlytics.setUserIdentifier(self.getDisplayableName());
      Crashlytics.setString("layer_id", self.getLayerId());


    } catch (Throwable e) {
      // failures while reading the user's details are ignored
    }
  }

}
