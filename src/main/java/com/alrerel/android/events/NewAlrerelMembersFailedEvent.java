package com.alrerel.android.events;

import retrofit.RetrofitError;

/**
 * Failure counterpart of NewAlrerelMembersEvent; carries only the Retrofit error.
 */
public class NewAlrerelMembersFailedEvent extends AbstractErrorEvent {
    public NewAlrerelMembersFailedEvent(RetrofitError error) {
        super(error);
    }
}
