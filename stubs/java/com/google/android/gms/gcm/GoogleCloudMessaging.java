// Stand-in for Google Play services' GoogleCloudMessaging (not served): registers with the install's InstanceID
// token, which unregister() keeps; a push intent's type is its "message_type" extra, a plain message when there is none.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import timber.log.Timber;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        return InstanceID.getInstance(mContext).getToken(senderIds[0], "GCM");
    }

    public void unregister() throws IOException {
        Timber.d("GCM unregister: the token stays the same for the install");
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
