/*
 * Wraps a Retrofit failure from signup in the shared error-event base type.
 */
package com.alrerel.android.events.auth;

import com.alrerel.android.events.AbstractErrorEvent;

import retrofit.RetrofitError;

public class SignupErrorEvent extends AbstractErrorEvent{
    public SignupErrorEvent(RetrofitError error) {
        super(error);
    }
}
