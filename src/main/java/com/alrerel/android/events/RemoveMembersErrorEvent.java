/*
 * Failure event that hands its RetrofitError to the base holder and adds nothing else.
 */
package com.alrerel.android.events;

import retrofit.RetrofitError;

public class RemoveMembersErrorEvent extends AbstractErrorEvent {
    public RemoveMembersErrorEvent(RetrofitError errorResponse) {
        super(errorResponse);
    }
}
