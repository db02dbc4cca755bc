/*
 * Success event pairing a parsed AllContactsResponse, kept here and returned by getResult, with
 * the raw Retrofit Response kept by the base class.
 */
package com.alrerel.android.events;

import com.alrerel.android.network.response.AllContactsResponse;

import retrofit.client.Response;

public class CompanyContactSyncSuccessEvent extends AbstractSuccessEvent {
    private AllContactsResponse mResult;

    public CompanyContactSyncSuccessEvent(AllContactsResponse result, Response successResponse) {
        super(successResponse);
        mResult = result;
    }

    public AllContactsResponse getResult() {
        return mResult;
    }
}
