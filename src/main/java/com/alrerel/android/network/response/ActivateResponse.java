package com.alrerel.android.network.response;

import com.alrerel.android.network.response.model.User;

/**
 * Answer to an activation (PIN, e-mail or flash call): the signed-in user with its access token.
 */
public class ActivateResponse {

    private User user;

    public User getUser() {
        return user;
    }
}
