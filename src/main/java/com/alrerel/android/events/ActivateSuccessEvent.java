/*
 * Success event holding the parsed ActivateResponse here, while the raw Retrofit Response is
 * stored by the base class and read through getResponse.
 */
package com.alrerel.android.events;

import com.alrerel.android.network.response.ActivateResponse;

import retrofit.client.Response;

public class ActivateSuccessEvent extends AbstractSuccessEvent {
    ActivateResponse mResult;

    public ActivateSuccessEvent(ActivateResponse result, Response successResponse) {
        super(successResponse);
        mResult = result;
    }

    public ActivateResponse getResult() {
        return mResult;
    }
}
