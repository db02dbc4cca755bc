/*
 * Success event holding a parsed SuccessResponse, with the raw Retrofit Response in the base
 * class; the parsed result can be replaced later through its setter.
 */
package com.alrerel.android.events;

import com.alrerel.android.response.model.SuccessResponse;

import retrofit.client.Response;

public class RemoveMembersSuccessEvent extends AbstractSuccessEvent {

    private SuccessResponse mSuccessResponse;

    /**
     * The first argument is the parsed body; the second, successResponse1, is the raw Response
     * passed to the base.
     */
    public RemoveMembersSuccessEvent(SuccessResponse successResponse, Response successResponse1) {
        super(successResponse1);
        this.mSuccessResponse = successResponse;
    }

    public SuccessResponse getSuccessResponse() {
        return mSuccessResponse;
    }

    public void setSuccessResponse(SuccessResponse mSuccessResponse) {
        this.mSuccessResponse = mSuccessResponse;
    }
}
