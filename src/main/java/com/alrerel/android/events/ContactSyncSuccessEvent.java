/*
 * Success event pairing a parsed ContactSyncResponseWrapper, returned by getResult, with the raw
 * Retrofit Response kept by the base class.
 */
package com.alrerel.android.events;

import com.alrerel.android.response.model.ContactSyncResponseWrapper;

import retrofit.client.Response;

public class ContactSyncSuccessEvent extends AbstractSuccessEvent {
    ContactSyncResponseWrapper mResult;

    public ContactSyncSuccessEvent(ContactSyncResponseWrapper result, Response successResponse) {
        super(successResponse);
        mResult = result;
    }

    public ContactSyncResponseWrapper getResult() {
        return mResult;
    }
}
