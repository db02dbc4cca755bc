package com.alrerel.android.jobs;

import com.birbit.android.jobqueue.Params;

/**
 * This abstract class is extended by {@link ContactSyncJob}, {@link BotsSyncJob},
 * {@link ConversationSyncJob}. An Ordered JobQueue ensure a task is processed only after the
 * previous one is executed.
 */
public abstract class AbstractDeviceInitJob extends AbstractJob {

  /**
   * All subclasses share this group, so the queue runs them one at a time, in order.
   */
  private static final String JOB_GROUP = "DEVICE-INIT"; // ordered queue
  public static final int PRIORITY = 1;


  public AbstractDeviceInitJob() {
    // These jobs wait for network and persist, so they survive app restarts.
    super(new Params(PRIORITY).requireNetwork().persist().groupBy(JOB_GROUP));
  }

  /**
   * This is the same as the default, plus a tag to identify the job in the queue.
   */
  public AbstractDeviceInitJob(String tag) {
    super(new Params(PRIORITY).requireNetwork().persist().groupBy(JOB_GROUP).addTags(tag));
  }

}
