/*
 * Sends one prebuilt contact request wrapper to the server's update call, passes the returned
 * contacts to ContactsManager and then sends a local contactSynced broadcast. The job needs
 * network and is persisted, and it is retried on any failure except a 4xx RetrofitError.
 */
package com.alrerel.android.jobs;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.request.model.ContactRequestWrapper;
import com.alrerel.android.response.model.ContactSyncResponseWrapper;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import retrofit.RetrofitError;

public class UpdateContactSyncJob extends AbstractJob {

    public static final int PRIORITY = 1;
    private ContactRequestWrapper contactRequest;

    public UpdateContactSyncJob(ContactRequestWrapper contactRequest) {
        super(new Params(PRIORITY).requireNetwork().persist());
        this.contactRequest = contactRequest;
    }

    @Override
    public void onRun() throws Throwable {
        super.onRun();
        ContactSyncResponseWrapper response = AlrerelApp.getApi().updateContacts(contactRequest);
        // The reply is used without a null check, so a null reply throws here, and as a
        // non-Retrofit throwable it is retried.
        ContactsManager.getInstance().updateAlrerelInfo(response.getContacts());
        sendBroadCastToLoader();
    }

    private void sendBroadCastToLoader() {
        Context context = AlrerelApp.getContext();
        LocalBroadcastManager.getInstance(context).sendBroadcast(IntentFactory.contactSynced());
    }


    @Override
    protected RetryConstraint shouldReRunOnThrowable(@NonNull Throwable throwable, int runCount, int maxRunCount) {
        // For example a 401 reply stops retries, while a 503 or a timeout with no response is
        // retried.
        RetryConstraint retryConstraint = new RetryConstraint(true);
        if (throwable instanceof RetrofitError) {
            RetrofitError re = (RetrofitError) throwable;
            // client errors (4xx) are not retried
            if (re.getResponse() != null) {
                int status = re.getResponse().getStatus();
                retryConstraint.setRetry(status < 400 || status > 499);
            }
        }
        return retryConstraint;
    }

}
