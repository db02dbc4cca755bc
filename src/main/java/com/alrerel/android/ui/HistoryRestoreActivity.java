/*
 * Shows and drives the restore of message history. The start button queues a HistorySyncJob in the
 * background, and the job's progress comes back as EventBus events handled on the main thread.
 * Each handler rewrites the conversation and broadcast status lines and the four timestamp views.
 * On every resume, the status saved in MessageHistorySyncPreferences picks which layout is shown.
 * The pause button only writes status 3 there, and the paused and completed layouts read their
 * counts straight from the history_sync table with one raw query.
 */
package com.alrerel.android.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.events.HistoryPrepareEvent;
import com.alrerel.android.events.HistoryRestoreEvent;
import com.alrerel.android.events.HistoryRestoreProgressEvent;
import com.alrerel.android.jobs.HistorySyncJob;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.common.HistorySync;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.MessageHistorySyncPreferences;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HistoryRestoreActivity extends AbstractBaseActivity {

    /**
     * Returns one row of four counts: total and done rows with type 1, then total and done rows
     * with type 2. handlePausedState reads them by position 0 to 3, so the column order must stay
     * fixed.
     */
    private static final String PROGRESS_QUERY = "select " +
            "(select count(*) from history_sync where type = 1) as cTotal, " +
            "(select count(*) from history_sync where type = 1 and done = 1) as cDone, " +
            "(select count(*) from history_sync where type = 2) as bTotal, " +
            "(select count(*) from history_sync where type = 2 and done = 1) as bDone";
    /**
     * Returns the same four counts as PROGRESS_QUERY, then the sums of itemCount per type at
     * positions 4 and 5, which handleCompleteState reads. SUM over no rows gives SQL NULL rather
     * than 0.
     */
    private static final String PROGRESS_QUERY_WITH_ITEM_COUNTS = "select " +
            "(select count(*) from history_sync where type = 1) as cTotal, " +
            "(select count(*) from history_sync where type = 1 and done = 1) as cDone, " +
            "(select count(*) from history_sync where type = 2) as bTotal, " +
            "(select count(*) from history_sync where type = 2 and done = 1) as bDone, " +
            "(select SUM(itemCount) from history_sync where type = 1) as messagesCount, " +
            "(select SUM(itemCount) from history_sync where type = 2) as cardsCount;";
    /**
     * Shared by all four timestamp views. The pattern shows day, month and 12-hour time with
     * seconds and an AM/PM marker, but no year.
     */
    private static final SimpleDateFormat sFormat = new SimpleDateFormat("dd, MMM hh:mm:ss a");

    @BindView(R.id.tvMessage)
    TextView tvMessage;
    @BindView(R.id.btStartHistoryFetch)
    Button btnStartHistory;

    @BindView(R.id.tvConvStartTime)
    TextView tvConvStartTime;

    @BindView(R.id.tvConvEndTime)
    TextView tvConvEndTime;

    @BindView(R.id.tvConvState)
    TextView tvConvState;

    @BindView(R.id.tvBroadcastStartTime)
    TextView tvBCStartTime;

    @BindView(R.id.tvBroadcastEndTime)
    TextView tvBCEndTime;

    @BindView(R.id.tvBroadcastState)
    TextView tvBCState;

    @BindView(R.id.btPauseHistoryFetch)
    Button btnPauseHistoryFetch;
    /**
     * updateTimeStamps replaces this with a new instance on each call, and the other methods use
     * whichever instance was set last.
     */
    private MessageHistorySyncPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_restore);
        ButterKnife.bind(this);
        enableHomeUp();

        preferences = new MessageHistorySyncPreferences();

        //Pause button stays hidden until a fetch is started
        btnPauseHistoryFetch.setVisibility(View.GONE);

        // Registered here so that events posted before the first onResume are caught. EventBus
        // rejects registering the same subscriber twice, which is why onResume checks first.
        EventBus.getDefault().register(this);
        // Keeps the display from sleeping while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause unregisters, so a return from the background must register again; the check
        // skips the first resume after onCreate, which is already registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Any status other than 2, 3 or 4 leaves the initial layout, where only the start button
        // shows.
        if (preferences.getStatus() == 4) {
            handleCompleteState();
        } else if (preferences.getStatus() == 3) {
            handlePausedState();
        } else if (preferences.getStatus() == 2) {
            handleRunningState();
        }
        updateTimeStamps();
    }

    /**
     * Each view shows a formatted time, or "--" when the stored value is 0. For example, the
     * broadcast end time shows "--" until an event with type 2 and state 2 stores one.
     */
    private void updateTimeStamps() {
        preferences = new MessageHistorySyncPreferences();
        if (preferences.getConvStartTime() != 0) {
            tvConvStartTime.setText(sFormat.format(new Date(preferences.getConvStartTime())));
        } else {
            tvConvStartTime.setText("--");
        }
        if (preferences.getConvEndTime() != 0) {
            tvConvEndTime.setText(sFormat.format(new Date(preferences.getConvEndTime())));
        } else {
            tvConvEndTime.setText("--");
        }

        if (preferences.getBCStartTime() != 0) {
            tvBCStartTime.setText(sFormat.format(new Date(preferences.getBCStartTime())));
        } else {
            tvBCStartTime.setText("--");
        }
        if (preferences.getBCEndTime() != 0) {
            tvBCEndTime.setText(sFormat.format(new Date(preferences.getBCEndTime())));
        } else {
            tvBCEndTime.setText("--");
        }
    }

    @OnClick(R.id.btStartHistoryFetch)
    public void startHistoryFetch() {
        LogUtils.d(getClass().getName(), "Started history fetch");
        // The buttons swap as soon as the job is queued, so the start button can't queue a second
        // job until a pause or failure shows it again.
        btnStartHistory.setVisibility(View.GONE);
        // The job is added on a background thread, and this screen learns of its progress only
        // through the event handlers below.
        AlrerelApp.getJobManager().addJobInBackground(new HistorySyncJob());
        btnPauseHistoryFetch.setVisibility(View.VISIBLE);
    }

    private void handleRunningState() {
        try {
            btnPauseHistoryFetch.setVisibility(View.VISIBLE);
            btnStartHistory.setVisibility(View.GONE);
            btnPauseHistoryFetch.setText("Pause");
        } catch (Exception ex) {
            LogUtils.crashlyticsLog(ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // Returns true for every item, home or not, so no item reaches the default handling.
        return true;
    }

    /**
     * Type 1 events update the conversation line and type 2 events the broadcast line. Type -1
     * carries the overall state: 0 shows "Preparing..." on both lines, 3 moves to the paused
     * layout and 2 to the completed one. State 3 on either single type marks both lines failed.
     */
    public void onEventMainThread(HistoryRestoreEvent event) {
        if (event.getType() == 1) {
            if (event.getState() == 1) {
                setStatusLineConversations("Started.");
            } else if (event.getState() == 2) {
                setStatusLineConversations("Complete.");
            } else if (event.getState() == 3) {
                handleFailedState();
            }
        } else if (event.getType() == 2) {
            preferences.setBCStartTime();
            if (event.getState() == 1) {
                setStatusLineBroadcasts("Started.");
            } else if (event.getState() == 2) {
                setStatusLineBroadcasts("Complete.");
                // Broadcast times are stored here from events; this class only reads the
                // conversation times and never writes them.
                preferences.setBCEndTime();
            } else if (event.getState() == 3) {
                handleFailedState();
            }
        } else if (event.getType() == -1) { //Overall sync state, not tied to a type
            if (event.getState() == 0) {
                setStatusLineConversations("Preparing...");
                setStatusLineBroadcasts("Preparing...");
            } else if (event.getState() == 3) {
                handlePausedState();
            } else if (event.getState() == 2) {
                handleCompleteState();
            }
        }
        // Runs after every event so the timestamp views pick up any time stored since the last
        // refresh.
        updateTimeStamps();
    }

    /**
     * Shows done/total for each type; for example, 40 of 120 conversations done shows "Paused.
     * 40/120". The start button then returns labelled "Resume". A SQL error is logged and leaves
     * the views as they were.
     */
    private void handlePausedState() {
        try {
            Dao<HistorySync, ?> dao = DBHelper.getDao(HistorySync.class);
            GenericRawResults<String[]> res = dao.queryRaw(PROGRESS_QUERY);
            // The query has only scalar subqueries, so it always yields exactly one row.
            String[] result = res.getFirstResult();
            String cTotal = result[0];
            String cDone = result[1];
            String bTotal = result[2];
            String bDone = result[3];
            setStatusLineConversations(String.format("Paused. %s/%s", cDone, cTotal));
            setStatusLineBroadcasts(String.format("Paused. %s/%s", bDone, bTotal));
            btnPauseHistoryFetch.setVisibility(View.GONE);
            btnStartHistory.setVisibility(View.VISIBLE);
            btnStartHistory.setText("Resume");
        } catch (SQLException ex) {
            LogUtils.crashlyticsLog(ex);
        }
    }

    /**
     * Shows the start button so the user can try again, and marks both lines failed whichever type
     * reported the failure.
     */
    private void handleFailedState() {
        btnStartHistory.setVisibility(View.VISIBLE);
        setStatusLineConversations("Failed.");
        setStatusLineBroadcasts("Failed.");
        updateTimeStamps();
    }

    /**
     * The message and timestamps are set before the query, so they still show if the query fails.
     * Each line reads done/total followed by the item sum, for example "Completed. 12/12 (3400)".
     */
    private void handleCompleteState() {
        tvMessage.setText("You have already completed device restore.");
        updateTimeStamps();
        try {
            Dao<HistorySync, ?> dao = DBHelper.getDao(HistorySync.class);
            GenericRawResults<String[]> res = dao.queryRaw(PROGRESS_QUERY_WITH_ITEM_COUNTS);
            String[] result = res.getFirstResult();
            String cTotal = result[0];
            String cDone = result[1];
            String bTotal = result[2];
            String bDone = result[3];
            String messagesCount = result[4];
            String cardsCount = result[5];
            setStatusLineConversations(String.format("Completed. %s/%s (%s)", cDone, cTotal, messagesCount));
            setStatusLineBroadcasts(String.format("Completed. %s/%s (%s)", bDone, bTotal, cardsCount));
            btnPauseHistoryFetch.setVisibility(View.GONE);
            btnStartHistory.setVisibility(View.GONE);
        } catch (SQLException ex) {
            LogUtils.crashlyticsLog(ex);
        }
    }

    /**
     * Overwrites only the line for the event's type; for example, current 5 and total 20 shows "In
     * progress (5/20)". Events of other types change no line but still refresh the timestamps.
     */
    public void onEventMainThread(HistoryRestoreProgressEvent event) {
        if (event.getType() == 1) {
            setStatusLineConversations(String.format("In progress (%s/%s)", event.getCurrent(), event.getTotal()));
        } else if (event.getType() == 2) {
            setStatusLineBroadcasts(String.format("In progress (%s/%s)", event.getCurrent(), event.getTotal()));
        }
        updateTimeStamps();
    }

    /**
     * Sets both lines to zero done out of the announced totals, before any progress event arrives.
     */
    public void onEventMainThread(HistoryPrepareEvent event) {
        setStatusLineConversations(String.format("0/%s (Waiting...)", event.getConversationsCount()));
        setStatusLineBroadcasts(String.format("0/%s (Waiting...)", event.getBroadcastsCount()));
        updateTimeStamps();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onCreate or onResume, so no events are delivered while
        // the activity is in the background.
        EventBus.getDefault().unregister(this);
    }

    @OnClick(R.id.btPauseHistoryFetch)
    public void pauseHistory() {
        btnPauseHistoryFetch.setText("Pausing...");
        preferences.setStatus(3);
    }

    private void setStatusLineConversations(String line) {
        tvConvState.setText(line);
    }

    private void setStatusLineBroadcasts(String line) {
        tvBCState.setText(line);
    }

}
