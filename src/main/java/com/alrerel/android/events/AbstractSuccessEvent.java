/*
 * Base for success events: it keeps the Retrofit client Response passed to its constructor and
 * returns it from getResponse.
 */
package com.alrerel.android.events;

import retrofit.client.Response;

public abstract class AbstractSuccessEvent {
    private Response mResponse;

    public AbstractSuccessEvent(Response successResponse) {
        mResponse = successResponse;
    }

    public Response getResponse() {
        return mResponse;
    }
}
