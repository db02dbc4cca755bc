/*
 * Loads one more page of a conversation's history on request: it looks up the conversation by uuid
 * and runs OnDemandMessageHistorySyncTask from that conversation's next page with the given page
 * size. Failures are never retried.
 */
package com.alrerel.android.jobs;

import android.support.annotation.NonNull;

import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.conversations.OnDemandMessageHistorySyncTask;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.birbit.android.jobqueue.RetryConstraint;

import timber.log.Timber;

public class OnDemandMessageHistorySyncJob extends AbstractDeviceInitJob {

    protected String mConvUuid;
    /**
     * The default of 10 is always overwritten by the constructor.
     */
    protected int mPageSize = 10;

    public OnDemandMessageHistorySyncJob(String convUuid, int pageSize) {
        mConvUuid = convUuid;
        mPageSize = pageSize;
    }

    @Override
    public void onRun() throws Throwable {

        Timber.d("0=> About to Run OnDemand Sync Task");

        // A null lookup makes getNextPage below throw, which ends the job without a retry.
        Conversation mConv =ConversationManager.getInstance().getConversation(mConvUuid);


        OnDemandMessageHistorySyncTask mTask = new OnDemandMessageHistorySyncTask(mConv);
        mTask.doSync(mPageSize,mConv.getNextPage());
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(@NonNull Throwable throwable, int runCount, int maxRunCount) {
        return new RetryConstraint(false);
    }
}
