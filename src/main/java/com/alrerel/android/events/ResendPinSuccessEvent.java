/*
 * Success event holding a parsed SignUpResponse, returned by getResult, while the raw Retrofit
 * Response stays in the base class.
 */
package com.alrerel.android.events;

import com.alrerel.android.response.model.SignUpResponse;

import retrofit.client.Response;

public class ResendPinSuccessEvent extends AbstractSuccessEvent {
    SignUpResponse result;

    public ResendPinSuccessEvent(SignUpResponse result, Response successResponse) {
        super(successResponse);
        this.result = result;
    }

    public SignUpResponse getResult() {
        return result;
    }
}
