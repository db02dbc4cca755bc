package com.alrerel.android.ui.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Base of the welcome dashboard's coworker list: shows the wrapped adapter's rows as they are and
 * follows its changes. The dashboard's title and invite rows are the list's own header and footer.
 */
public class WelcomeDashboardUserAdapter<T> extends BaseAdapter {

    private final BaseAdapter mListAdapter;

    public WelcomeDashboardUserAdapter(Context context, BaseAdapter listAdapter) {
        mListAdapter = listAdapter;
        mListAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    @Override
    public int getCount() {
        return mListAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mListAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mListAdapter.getItemId(position);
    }

    @Override
    public int getViewTypeCount() {
        return mListAdapter.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return mListAdapter.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mListAdapter.getView(position, convertView, parent);
    }
}
