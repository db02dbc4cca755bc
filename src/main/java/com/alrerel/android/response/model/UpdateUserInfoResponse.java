/*
 * Gson model for the reply to a profile update, holding the updated user.
 */
package com.alrerel.android.response.model;

import com.alrerel.android.network.response.model.User;

public class UpdateUserInfoResponse {

    private User user;

    public User getUser() {
        return user;
    }
}
