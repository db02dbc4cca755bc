package com.alrerel.android.ui.loaders;

import android.content.Context;

import com.alrerel.android.stats.StatsManager;

import java.util.List;

/**
 * Rows of the sync state screen: the stored sync statistics.
 */
public class SyncStatDetailsProviderTask extends StatDetailsProviderTask {

    public SyncStatDetailsProviderTask(Context context) {
        super(context);
    }

    @Override
    public List<Entry> loadInBackground() {
        return StatsManager.getInstance().getSyncStats();
    }
}
