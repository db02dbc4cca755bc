/*
 * Parses the phone_changed event into PhoneChangedEventModel and replaces the current profile with
 * the user object it carries. It also stores the new access token when one is present. An event
 * that has no user object changes nothing.
 */
package com.alrerel.android.pubnub;

import android.text.TextUtils;

import com.alrerel.android.core.account.ProfileManager;
import com.alrerel.android.utils.PrefHelper;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import timber.log.Timber;

/**
 * Event phone_changed: the signed-in user's phone changed and the server sent the updated profile
 * with a new access token.
 */
public class PhoneChangedHandler implements PubnubEventHandler {

    /**
     * Snake_case naming maps keys such as access_token, first_name and alrerel_id onto the
     * camelCase fields of User.
     */
    private static final Gson sParser = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    @Override
    public void handle(String json, String key) {
        PhoneChangedEventModel model = sParser.fromJson(json, PhoneChangedEventModel.class);
        Timber.d("Parsed Message Phone Changed: %s", json);
        if (model != null && model.user != null) {
            // The profile is replaced before the token is checked, so it is updated even when no
            // token comes with it.
            ProfileManager.getInstance().setCurrentProfile(model.user);
            // An empty or missing token leaves the stored auth token as it was, so the session
            // keeps its old token.
            if (!TextUtils.isEmpty(model.user.accessToken)) {
                PrefHelper.setAuthToken(model.user.accessToken);
            }
        }
    }

    public static class PhoneChangedEventModel {
        public String eventType;
        public User user;

        public static class User {
            public String accessToken;
            public String companyName;
            public String companyId;
            public String layerId;
            public String email;
            public String phone;
            public String firstName;
            public String lastName;
            public boolean avatar;
            public String avatarUpdatedAt;
            public String position;
            public String alrerelId;
        }
    }
}
