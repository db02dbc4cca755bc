/*
 * Handles each scheduled Play services GCM task by returning 0 without doing any work.
 */
package com.alrerel.android;

import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

public class GCMTaskService extends GcmTaskService {
    @Override
    public int onRunTask(TaskParams taskParams) {
        return 0;
    }
}
