/*
 * Supplies the current statistics entries from StatsManager on a background thread; any exception
 * is printed and replaced by an empty list, so the caller gets a list rather than an error.
 */
package com.alrerel.android.ui.loaders;

import android.content.Context;

import com.alrerel.android.stats.StatsManager;
import com.google.common.collect.Lists;

import java.util.List;

public class CurrentStatDetailsProviderTask extends StatDetailsProviderTask {

    public CurrentStatDetailsProviderTask(Context context) {
        super(context);
    }

    @Override public List<Entry> loadInBackground() {
        List<Entry> stats;
        try {
            stats = StatsManager.getInstance().getCurrentStats();
        } catch (Exception e) {
            e.printStackTrace();
            stats = Lists.newArrayList();
        }
        return stats;
    }
}
