package com.alrerel.android.jobs;

import android.support.annotation.NonNull;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.response.model.DeviceInitializationResponse;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Ui;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import retrofit.RetrofitError;

import timber.log.Timber;

@Deprecated
public class DeviceInitializationJob extends AbstractJob {

    public static final int PRIORITY = 1;

    /**
     * The active flag is set when the job is constructed, not when it runs. A non-null response
     * or a failed run clears it.
     */
    public DeviceInitializationJob() {
        super(new Params(PRIORITY).requireNetwork().persist());
        PrefHelper.setDeviceInitalizationActive(true);
    }

    @Override
    public void onRun() throws Throwable {
        Timber.d("+++++++ Starting Device Initialization Process");
        DeviceInitializationResponse initializationResponse = null;
        try {
                initializationResponse =AlrerelApp.getApi().deviceInitialization();
        } catch (RetrofitError re) {
            Timber.e("retrofit error---> " + re.getMessage());
            throw re;
        }
        // A RetrofitError is logged and rethrown, so shouldReRunOnThrowable clears the active flag.
        if (initializationResponse != null) {
            PrefHelper.setDeviceInitalizationStatus(true);
            ConversationManager.getInstance().deviceInitialization(initializationResponse);
            Ui.sendBroadcast(AlrerelApp.getContext(), IntentFactory.conversationUpdated());
            Ui.sendBroadcast(AlrerelApp.getContext(), IntentFactory.contactSynced());
            Ui.sendBroadcast(AlrerelApp.getContext(), IntentFactory.unreadCountChanged());
            PrefHelper.setDeviceInitalizationActive(false);
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(@NonNull Throwable throwable, int runCount, int maxRunCount) {
        // On failure the next service start queues the job again; this run is not retried.
        PrefHelper.setDeviceInitalizationActive(false);
        return new RetryConstraint(false);
    }
}
