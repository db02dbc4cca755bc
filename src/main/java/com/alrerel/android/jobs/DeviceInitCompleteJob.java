/*
 * Broadcasts the device-init-complete intent, then sets the device-init-complete preference to
 * true and clears the data-reset preference; unlike most sibling jobs it does not call the
 * superclass onRun.
 */
package com.alrerel.android.jobs;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Ui;

public class DeviceInitCompleteJob extends AbstractDeviceInitJob {
    @Override
    public void onRun() throws Throwable {
        Ui.sendBroadcast(AlrerelApp.getContext(), IntentFactory.deviceInitComplete());
        PrefHelper.setDeviceInitComplete(true);
        PrefHelper.setDataReset(false);
        LogUtils.d(getClass().getName(), "DeviceInitCompleteJob");
    }
}
