/*
 * Runs the first-time device sync screen and moves on to TabActivity when sync is done. onCreate
 * decides from preferences and the reset extra whether to start DeviceInitManager's sync or leave
 * at once. While the screen is up, progress comes two ways: EventBus progress events fill the
 * donut view and percent text, and StatusWatcher broadcasts change the stage message or, on the
 * completion action, open TabActivity. The EventBus registration lasts from onCreate to onDestroy,
 * the broadcast receiver from onStart to onStop.
 */
package com.alrerel.android.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.BindView;

import com.alrerel.android.R;
import com.alrerel.android.common.ActivityState;
import com.alrerel.android.conversations.DeviceInitManager;
import com.alrerel.android.events.BotSyncProgressEvent;
import com.alrerel.android.events.BroadcastSyncProgressEvent;
import com.alrerel.android.events.CompanySyncProgressEvent;
import com.alrerel.android.events.ContactSyncProgressEvent;
import com.alrerel.android.events.ConversationSyncProgressEvent;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.widget.DonutSyncProgressView;
import com.google.common.collect.ImmutableMap;

import de.greenrobot.event.EventBus;

import java.util.Map;

public class AlrerelSyncingActivity extends AbstractBaseActivity {
    private static final String TAG = AlrerelSyncingActivity.class.getName();

    @BindView(R.id.syncing)
    TextView mMessage;
    TextView mProgressPercent;
    DonutSyncProgressView mSyncProgressBar;
    TextView mTextViewProgress;
    /**
     * True only when the starting intent carries reset=true, which forces a new sync even if one
     * already finished.
     */
    boolean reset;
    /**
     * Created with the activity; onStart registers it and onStop unregisters it.
     */
    StatusWatcher mWatcher = new StatusWatcher();

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_syncing_account);
        mSyncProgressBar = (DonutSyncProgressView) findViewById(R.id.syncProgressBar);
        mTextViewProgress = (TextView) findViewById(R.id.tvProgress);
        mProgressPercent = (TextView) findViewById(R.id.tvProgressPercent);
        try {
            // getExtras is null when the intent has no extras; the catch then leaves reset false.
            reset = getIntent().getExtras().getBoolean("reset");
        } catch (Exception e) {

        }
        setActionBar();
        // Registering before starting sync lets the onEventMainThread handlers receive progress
        // events from the very start.
        EventBus.getDefault().register(this);
        deviceInitialization();
        // The screen stays on for the whole sync.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void setActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            if (Build.VERSION.SDK_INT >= 18) {
                actionBar.setHomeAsUpIndicator(null);
            }
        }
    }

    public void deviceInitialization() {
        LogUtils.d(TAG, "Device Initialization Status: " + PrefHelper.getDeviceInitializationStatus());
        LogUtils.d(TAG, "Device Initialization Active: " + PrefHelper.getDeviceInitializationActive());
        // When init has already succeeded or is still running, the user moves straight on unless
        // reset asks for a new run; in every other case a fresh sync starts.
        if (PrefHelper.getDeviceInitializationStatus() || PrefHelper.getDeviceInitializationActive()) {
            if (!reset) {
                openNextActivity();
            } else {
                LogUtils.d(TAG, "Starting Device Initialization 1");
                DeviceInitManager.getInstance().startDeviceSync();
                LogUtils.d(TAG, "Starting Device Initialization 2");
            }
        } else {
            LogUtils.d(TAG, "Starting Device Initialization 1");
            DeviceInitManager.getInstance().startDeviceSync();
            LogUtils.d(TAG, "Starting Device Initialization 2");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityState.saveCurrentState(getIntent(), this);
        // The default message is shown first; the receiver is registered before preferences are
        // read, so a stage or completion broadcast sent after the check still reaches it.
        displayMessage(R.string.syncing_contacts);
        mWatcher.watch(this);

        // While init runs, the message follows the first stage flag set, checked as contacts,
        // company, conversations, broadcasts; bots have no flag here and appear only through
        // StatusWatcher. When init is not running but is complete, the screen moves on.
        if (PrefHelper.getDeviceInitializationActive()) {
            if (PrefHelper.isContactSyncJobStarted()) {
                displayMessage(R.string.syncing_contacts);
            } else if (PrefHelper.isCompanyContactSyncStarted()) {
                displayMessage(R.string.syncing_company_contacts);
            } else if (PrefHelper.isConversationSyncStarted()) {
                displayMessage(R.string.syncing_conversations);
            } else if (PrefHelper.isBroadcastSyncStarted()) {
                displayMessage(R.string.syncing_broadcasts);
            }

        } else if (PrefHelper.isDeviceInitComplete()) {
            openNextActivity();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mWatcher.unwatch(this);
    }

    private void displayMessage(@StringRes int resourceId) {
        mMessage.setText(resourceId);
    }

    /**
     * Marks the group admin and avatar-only contact sync states as "Done", saves state on the
     * TabActivity intent, and finishes so Back cannot return to this screen.
     */
    private void openNextActivity() {
        PrefHelper.setGroupAdminSyncState("Done");
        PrefHelper.setAvatarOnlyContactsSyncState("Done");
        Intent intent = new Intent(AlrerelSyncingActivity.this, TabActivity.class);
        ActivityState.saveCurrentState(intent, this);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Each stage owns a quarter of the bar: contacts 0–25, bots 25–50, conversations 50–75,
     * broadcasts 75–100. The stage fraction is scaled to 25 with integer division, so 30 of 120
     * contacts gives 30*25/120 = 6. The bar only moves forward, and a smaller or equal value
     * leaves bar and text unchanged; getTotal is a divisor and must be nonzero.
     */
    public void onEventMainThread(ContactSyncProgressEvent event) {
        int deviceInitPercentDone = ((event.getCurrent() * 25) / event.getTotal());
        if (mSyncProgressBar.getProgress() < deviceInitPercentDone) {
            mSyncProgressBar.setProgress(deviceInitPercentDone);
            setStatusLine(String.format("%s of %s", event.getCurrent(), event.getTotal()));
            setProgressPercent(deviceInitPercentDone);
        }
    }

    /**
     * For example, 30 of 120 conversations gives 50 + 6 = 56%.
     */
    public void onEventMainThread(ConversationSyncProgressEvent event) {
        int deviceInitPercentDone = ((event.getCurrent() * 25) / event.getTotal());
        if (mSyncProgressBar.getProgress() < (50 + deviceInitPercentDone)) {
            mSyncProgressBar.setProgress((50 + deviceInitPercentDone));
            setStatusLine(String.format("%s of %s", event.getCurrent(), event.getTotal()));
            setProgressPercent((50 + deviceInitPercentDone));
        }
    }

    public void onEventMainThread(BroadcastSyncProgressEvent event) {
        int deviceInitPercentDone = ((event.getCurrent() * 25) / event.getTotal());
        if (mSyncProgressBar.getProgress() < (75 + deviceInitPercentDone)) {
            mSyncProgressBar.setProgress(75 + deviceInitPercentDone);
            setStatusLine(String.format("%s of %s", event.getCurrent(), event.getTotal()));
            setProgressPercent((75 + deviceInitPercentDone));
        }
    }

    /**
     * Bots fill the second quarter, so 10 of 10 bots gives 25 + 25 = 50%.
     */
    public void onEventMainThread(BotSyncProgressEvent event) {
        int deviceInitPercentDone = ((event.getCurrent() * 25) / event.getTotal());
        if (mSyncProgressBar.getProgress() < (25 + deviceInitPercentDone)) {
            mSyncProgressBar.setProgress(25 + deviceInitPercentDone);
            setStatusLine(String.format("%s of %s", event.getCurrent(), event.getTotal()));
            setProgressPercent((25 + deviceInitPercentDone));
        }
    }

    public void onEventMainThread(CompanySyncProgressEvent event) {
        //currently no use of this event
    }

    private void setStatusLine(String message) {
        mTextViewProgress.setText(message);
    }

    private void setProgressPercent(int current, int total) {
        int progress = (current * 100) / total;
        String progressMessage = progress + "%";
        mProgressPercent.setText(progressMessage);
    }

    private void setProgressPercent(int current) {
        String progressMessage = current + "%";
        mProgressPercent.setText(progressMessage);
    }

    public class StatusWatcher extends BroadcastReceiver {

        /**
         * Each watched action maps to its stage message; the completion action maps to 0, which
         * onReceive treats as the signal to leave. getIntentFilters builds the filter from these
         * keys, so every delivered action has an entry.
         */
        final Map<String, Integer> mActionsAndMessages = ImmutableMap.<String, Integer>builder()
                .put("com.alrerel.action.ACTION_CONTACT_SYNC_STARTED", R.string.syncing_contacts)
                .put("com.alrerel.action.ACTION_BOT_SYNC_STARTED", R.string.syncing_bots)
                .put("com.alrerel.action.ACTION_COMPANY_SYNC_STARTED", R.string.syncing_company_contacts)
                .put("com.alrerel.action.ACTION_CONVERSATION_SYNC_STARTED", R.string.syncing_conversations)
                .put("com.alrerel.action.ACTION_RELOAD_BROADCASTS", R.string.syncing_broadcasts)
                .put("com.alrerel.action.ACTION_DEVICE_INIT_COMPLETE", 0)
                .build();

        public void watch(Context context) {
            Ui.listenBroadcast(context, this, getIntentFilters());
        }

        private IntentFilter getIntentFilters() {
            final IntentFilter filter = new IntentFilter();
            for (final String action : mActionsAndMessages.keySet()) {
                filter.addAction(action);
            }
            return filter;
        }

        public void unwatch(Context context) {
            Ui.unlistenBroadcast(context, this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only map keys are registered, so every action that arrives has a value here; a new
            // stage clears the status line because the old counts belong to the previous stage.
            final int msgRes = mActionsAndMessages.get(intent.getAction());
            if (msgRes != 0) {
                displayMessage(msgRes);
                setStatusLine("");
            } else {
                openNextActivity();
            }

        }
    }
}
