/*
 * Failure event that hands its RetrofitError to the base holder and adds nothing else.
 */
package com.alrerel.android.events;

import retrofit.RetrofitError;

public class CompanyContactsErrorEvent extends AbstractErrorEvent {

    public CompanyContactsErrorEvent(RetrofitError errorResponse) {
        super(errorResponse);
    }
}
