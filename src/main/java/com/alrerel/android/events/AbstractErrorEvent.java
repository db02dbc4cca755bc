/*
 * Base for failure events: it stores the RetrofitError given at construction and returns it
 * unchanged from getError.
 */
package com.alrerel.android.events;

import retrofit.RetrofitError;

public abstract class AbstractErrorEvent {
    private RetrofitError mError;

    public AbstractErrorEvent(RetrofitError errorResponse) {
        mError = errorResponse;
    }

    public RetrofitError getError() {
        return mError;
    }
}
