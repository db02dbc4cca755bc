/*
 * Failure event that hands its RetrofitError to the base holder and adds nothing else.
 */
package com.alrerel.android.events;

import retrofit.RetrofitError;

public class ContactSyncErrorEvent extends AbstractErrorEvent {
    public ContactSyncErrorEvent(RetrofitError errorResponse) {
        super(errorResponse);
    }
}
