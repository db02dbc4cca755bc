/*
 * Failure event that only hands its RetrofitError to the shared base holder.
 */
package com.alrerel.android.events;

import retrofit.RetrofitError;

public class ActivateErrorEvent extends AbstractErrorEvent {
    public ActivateErrorEvent(RetrofitError errorResponse) {
        super(errorResponse);
    }
}
