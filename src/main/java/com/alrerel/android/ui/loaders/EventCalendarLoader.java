package com.alrerel.android.ui.loaders;

import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.alrerel.android.calendar.AlrerelCalendar;
import com.alrerel.android.calendar.CalendarManager;
import com.alrerel.android.utils.Ui;

import java.util.List;

/**
 * Loads the calendar listing from the given CalendarManager and reloads when a refresh broadcast
 * arrives.
 */
public class EventCalendarLoader extends AsyncTaskLoader<List<AlrerelCalendar>> {


    CalendarManager mCalendarManager;
    private List<AlrerelCalendar> mData;
    private EventCalendarReceiver mEventCalendarReceiver;

    public EventCalendarLoader(Context context, CalendarManager calendarManager) {
        super(context);
        mCalendarManager = calendarManager;
    }

    @Override
    public List<AlrerelCalendar> loadInBackground() {
        return mCalendarManager.getCalendarListing();
    }

    @Override
    public void deliverResult(List<AlrerelCalendar> data) {
        // After a reset the result is dropped and mData is left as it was.
        if (isReset()) {
            // An async query came in while the loader is stopped.  We
            // don't need the result.
            releaseResources(data);
        } else {
            // The previous list is released only after the new one is delivered.
            List<AlrerelCalendar> oldApps = mData;
            mData = data;

            if (isStarted()) {
                // If the Loader is currently started, we can immediately
                // deliver its results.
                super.deliverResult(data);
            }
            //This is the old data being freed
            if (oldApps != null && oldApps != data) {
                releaseResources(oldApps);
            }
        }
    }

    @Override
    protected void onStartLoading() {
        // Cached data goes out first, but a load may still follow below.
        if (mData != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mData);
        }

        // Start watching for changes in the calendar data.
        if (mEventCalendarReceiver == null) {
            // Registration happens in the constructor, and onReset clears this field, so the next
            // start registers exactly once again.
            mEventCalendarReceiver = new EventCalendarReceiver(this);
        }

        // Take care of building the new data, if it has changed or been removed.
        if (takeContentChanged() || mData == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }

    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        // Ensure the loader is stopped first
        onStopLoading();

        // At this point we can release the resources associated with 'mData'
        if (mData != null) {
            releaseResources(mData);
            mData = null;
        }

        // Stop monitoring for changes.
        if (mEventCalendarReceiver != null) {
            mEventCalendarReceiver.unregister();
            mEventCalendarReceiver = null;
        }
    }


    /**
     * Handles a request to cancel a load.
     */
    @Override public void onCanceled(List<AlrerelCalendar> data) {
        super.onCanceled(data);

        // Release the resources associated with the latest data.
        releaseResources(data);
    }

    /**
     * The list holds nothing that needs closing, so there is nothing to do.
     */
    private void releaseResources(List<AlrerelCalendar> data) {
    }


    public class EventCalendarReceiver extends BroadcastReceiver {

        final EventCalendarLoader mLoader;


        public EventCalendarReceiver(EventCalendarLoader loader) {
            this.mLoader = loader;
            getBroadcastManager().registerReceiver(this,
                    Ui.createIntentFilter("com.alrerel.action.ACTION_REFRESH_CALENDAR"));
        }

        private LocalBroadcastManager getBroadcastManager() {
            return LocalBroadcastManager.getInstance(mLoader.getContext());
        }

        /**
         * onContentChanged reloads at once if the loader is started; otherwise it sets a flag that
         * onStartLoading picks up.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Tell the loader about the change.
            mLoader.onContentChanged();
        }

        private void unregister() {
            getBroadcastManager().unregisterReceiver(this);
        }
    }


}
