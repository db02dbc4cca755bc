/*
 * Builds a visit activity record for a conversation. create stamps created_at with
 * Utils.getTimeStampUnix() and fixes type to "user_visit".
 */
package com.alrerel.android.pubnub.json;

import com.alrerel.android.utils.Utils;

public class ModelActivity {
    public Activity activity;

    public static ModelActivity create(String conversationUuid, String layer_id) {
        Activity activity = new Activity();
        activity.created_at = Utils.getTimeStampUnix();
        activity.conversation_uuid = conversationUuid;
        activity.layer_id = layer_id;
        activity.type = "user_visit";
        ModelActivity m = new ModelActivity();
        m.activity = activity;
        return m;
    }

    /**
     * Fields are package-private with no accessors; create is the one place in this file that
     * fills them.
     */
    public static class Activity {
        String conversation_uuid;
        String type;
        String created_at;
        String layer_id;
    }
}
