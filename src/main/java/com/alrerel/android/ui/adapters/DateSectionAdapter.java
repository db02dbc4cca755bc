/*
 * Wraps a list adapter and interleaves header rows. findSections walks the wrapped items in order
 * and asks the sectionizer for each title. For the first item with each title it records the list
 * position that title's header takes. Positions are translated back by counting the headers before
 * them. Headers use view type 0 and the wrapped types move up by one. An observer on the wrapped
 * adapter recomputes the headers before passing each change on.
 */
package com.alrerel.android.ui.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alrerel.android.ui.interfaces.Sectionizer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Wraps a list adapter of items already sorted by date and puts a header row before each run of
 * items with the same section title.
 */
public class DateSectionAdapter<T> extends BaseAdapter {

    private static final int VIEW_TYPE_SECTION_HEADER = 0;

    private final Context mContext;
    private final BaseAdapter mListAdapter;
    private final int mSectionHeaderLayoutId;
    private final int mSectionTitleTextViewId;
    private final Sectionizer<T> mSectionizer;
    /**
     * Section title to header position, in insertion order; a title that shows up again after
     * another title gets no second header.
     */
    private final LinkedHashMap<String, Integer> mSections = new LinkedHashMap<>();

    public DateSectionAdapter(Context context, BaseAdapter listAdapter, int sectionHeaderLayoutId,
                              int sectionTitleTextViewId, Sectionizer<T> sectionizer) {
        mContext = context;
        mListAdapter = listAdapter;
        mSectionHeaderLayoutId = sectionHeaderLayoutId;
        mSectionTitleTextViewId = sectionTitleTextViewId;
        mSectionizer = sectionizer;
        findSections();
        mListAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                findSections();
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                findSections();
                notifyDataSetInvalidated();
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void findSections() {
        mSections.clear();
        for (int i = 0; i < mListAdapter.getCount(); i++) {
            String title = mSectionizer.getSectionTitleForItem((T) mListAdapter.getItem(i));
            if (!mSections.containsKey(title)) {
                // Each earlier header shifts later positions by one. Example: titles A, A, B give
                // A's header at 0; B's first item is index 2 with one header before it, so its
                // header sits at 3.
                mSections.put(title, i + mSections.size());
            }
        }
    }

    @Override
    public int getCount() {
        return mListAdapter.getCount() + mSections.size();
    }

    @Override
    public Object getItem(int position) {
        return mListAdapter.getItem(getIndexForPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return mListAdapter.getItemId(getIndexForPosition(position));
    }

    @Override
    public int getViewTypeCount() {
        return mListAdapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // A position is a header when some section maps to it.
        return mSections.containsValue(position) ? VIEW_TYPE_SECTION_HEADER
                : mListAdapter.getItemViewType(getIndexForPosition(position)) + 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows never respond to clicks.
        return !mSections.containsValue(position) && mListAdapter.isEnabled(getIndexForPosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) != VIEW_TYPE_SECTION_HEADER) {
            return mListAdapter.getView(getIndexForPosition(position), convertView, parent);
        }
        View header = convertView != null ? convertView : View.inflate(mContext, mSectionHeaderLayoutId, null);
        for (Map.Entry<String, Integer> entry : mSections.entrySet()) {
            // Sets the title of the section whose header sits at this position.
            if (entry.getValue() == position) {
                ((TextView) header.findViewById(mSectionTitleTextViewId)).setText(entry.getKey());
            }
        }
        return header;
    }

    /**
     * List position (headers counted) to index in the wrapped adapter.
     */
    public int getIndexForPosition(int position) {
        // Example with headers at 0 and 3: position 4 has both before it and maps to index 2. A
        // header position maps to the first item of its own section, which getItem and getItemId
        // then return.
        int headers = 0;
        for (int headerPosition : mSections.values()) {
            if (headerPosition < position) {
                headers++;
            }
        }
        return position - headers;
    }
}
