package com.alrerel.android;

import android.content.Context;

import com.alrerel.android.utils.Constants;

/**
 * The access token sent with every authenticated call, kept in the token store under
 * Constants.KEY_AUTH_TOKEN (the same preference PrefHelper.getAuthToken reads).
 */
public class AuthTokenManager {

    private static AuthTokenManager sInstance;
    private final ITokenStore mStore;

    private AuthTokenManager(Context context) {
        mStore = new ReleaseTokenStore(context.getApplicationContext());
    }

    public static synchronized AuthTokenManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AuthTokenManager(context);
        }
        return sInstance;
    }

    public String get() {
        return mStore.get(Constants.KEY_AUTH_TOKEN);
    }

    public void set(String token) {
        mStore.set(Constants.KEY_AUTH_TOKEN, token);
    }
}
