/*
 * Failure event that only hands its RetrofitError to the base holder.
 */
package com.alrerel.android.events;

import retrofit.RetrofitError;

public class ResendPinErrorEvent extends AbstractErrorEvent {
    public ResendPinErrorEvent(RetrofitError error) {
        super(error);
    }
}
