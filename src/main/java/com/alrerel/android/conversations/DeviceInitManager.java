/*
 * Lazily created singleton that queues the device initialization jobs on the app's job manager. It
 * always queues conversations, broadcasts, company bots and default bots, and it puts device
 * contacts first when preferences ask for them. A DeviceInitCompleteJob is queued after the loop
 * over these jobs. SyncJobs maps each kind of sync to a factory that builds a fresh Job on every
 * get call.
 */
package com.alrerel.android.conversations;

import android.content.Context;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.jobs.BotsSyncJob;
import com.alrerel.android.jobs.BroadcastSyncJob;
import com.alrerel.android.jobs.CompanyBotsSyncJob;
import com.alrerel.android.jobs.CompanyContactSyncJob;
import com.alrerel.android.jobs.ContactSyncJob;
import com.alrerel.android.jobs.ConversationSyncJob;
import com.alrerel.android.jobs.DeviceInitCompleteJob;
import com.alrerel.android.utils.PrefHelper;
import com.birbit.android.jobqueue.Job;
import com.google.common.collect.Lists;

import java.util.List;

import timber.log.Timber;

/**
 * Device inits everything on this device. Conversations, broadcasts, bots and contacts.
 */
public class DeviceInitManager {

    private Context mContext;

    /**
     * Private, so Holder's static field is the only instance.
     */
    private DeviceInitManager() {
        mContext = AlrerelApp.getContext();
    }

    public static DeviceInitManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Every call builds new job instances, so calling it twice queues every job twice.
     */
    public void startDeviceSync() {
        List<Job> jobs = Lists.newArrayList();
        jobs.add(SyncJobs.CONVERSATIONS.get());
        jobs.add(SyncJobs.BROADCASTS.get());
        jobs.add(SyncJobs.COMPANYBOTS.get());
        jobs.add(SyncJobs.DEFAULTBOTS.get());

        if (PrefHelper.shouldSyncDeviceContacts()) {
            // Inserted at index 0 so the contacts job is queued ahead of the others.
            jobs.add(0, SyncJobs.CONTACTS.get());
        } else {
            // When contacts are skipped, preferences record them as already synced with no contact
            // job pending.
            PrefHelper.markContactsSynced(true);
            PrefHelper.setContactSyncJob(false);
        }
        for (Job job : jobs) {
            AlrerelApp.getJobManager().addJobInBackground(job);
        }

        // Queued only after the loop has added every sync job.
        AlrerelApp.getJobManager().addJobInBackground(new DeviceInitCompleteJob());
        Timber.e("Jobs Added...");
    }

    /**
     * The JVM initializes Holder once, on the first access to INSTANCE from getInstance.
     */
    private static class Holder {
        static final DeviceInitManager INSTANCE = new DeviceInitManager();
    }

    public enum SyncJobs {
        CONTACTS {
            @Override
            public Job get() {
                return new ContactSyncJob();
            }
        },
        COMPANY {
            @Override
            public Job get() {
                return new CompanyContactSyncJob();
            }
        },
        CONVERSATIONS {
            @Override
            public Job get() {
                return new ConversationSyncJob();
            }
        },
        BROADCASTS {
            @Override
            public Job get() {
                // The last message timetoken is read when get is called, not when the enum loads.
                return new BroadcastSyncJob(PrefHelper.getDeviceState().getLastMessageTimetoken());
            }
        },
        COMPANYBOTS {
            @Override
            public Job get() {
                return new CompanyBotsSyncJob();
            }
        },
        DEFAULTBOTS {
            @Override
            public Job get() {
                return new BotsSyncJob();
            }
        };

        /**
         * Each call returns a new Job, since one instance is not shared between queue runs.
         */
        public abstract Job get();
    }

}
