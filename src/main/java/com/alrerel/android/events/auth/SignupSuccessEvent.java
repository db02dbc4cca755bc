/*
 * Pairs the parsed signup response body with the raw Retrofit response, which goes to the shared
 * success-event base.
 */
package com.alrerel.android.events.auth;

import com.alrerel.android.events.AbstractSuccessEvent;
import com.alrerel.android.response.model.SignUpResponse;

import retrofit.client.Response;

public class SignupSuccessEvent extends AbstractSuccessEvent {
    /**
     * Parsed body, stored and returned exactly as passed in.
     */
    private SignUpResponse mResult;

    public SignupSuccessEvent(SignUpResponse result, Response response) {
        super(response);
        mResult = result;
    }

    public SignUpResponse getResult() {
        return mResult;
    }
}
