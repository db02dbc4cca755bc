/*
 * Success event pairing a parsed NewAlrerelMemberResponse with the raw Retrofit Response held by
 * the base; getResponseWrapper returns the parsed one and getResponse the raw one.
 */
package com.alrerel.android.events;

import com.alrerel.android.response.model.NewAlrerelMemberResponse;

import retrofit.client.Response;

public class NewAlrerelMembersEvent extends AbstractSuccessEvent {
    private NewAlrerelMemberResponse responseWrapper;

    public NewAlrerelMembersEvent(NewAlrerelMemberResponse contactResponse, Response successResponse) {
        super(successResponse);
        responseWrapper = contactResponse;
    }

    public NewAlrerelMemberResponse getResponseWrapper() {
        return responseWrapper;
    }
}
