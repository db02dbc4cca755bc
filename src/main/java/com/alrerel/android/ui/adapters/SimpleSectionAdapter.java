package com.alrerel.android.ui.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alrerel.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps a list adapter and inserts section header rows. The caller fills getmSections() with each
 * section's title and the list position of its header (positions count the headers). A null item
 * in the wrapped adapter stands for the company search: it shows as a status row, "searching" or,
 * with searchFailed set, "failed".
 */
public class SimpleSectionAdapter<T> extends BaseAdapter {

    private static final int VIEW_TYPE_SECTION_HEADER = 0;
    private static final int VIEW_TYPE_SEARCH_STATUS = 1;

    public boolean searchFailed;

    private final Context mContext;
    private final BaseAdapter mListAdapter;
    private final int mSectionHeaderLayoutId;
    private final int mSectionTitleTextViewId;
    private final LinkedHashMap<String, Integer> mSections = new LinkedHashMap<>();
    private boolean mMyCompanyShowing;
    private boolean mSearching;
    private boolean mClearSectionsOnSearch = true;
    private boolean mSecret;

    /**
     * The sections always come from the caller, so showCompanyContactsHeader only tells that the
     * caller may put a company section.
     */
    public SimpleSectionAdapter(Context context, BaseAdapter listAdapter, int sectionHeaderLayoutId,
                                int sectionTitleTextViewId, boolean showMyCompany, boolean searching,
                                boolean showCompanyContactsHeader) {
        mContext = context;
        mListAdapter = listAdapter;
        mSectionHeaderLayoutId = sectionHeaderLayoutId;
        mSectionTitleTextViewId = sectionTitleTextViewId;
        mMyCompanyShowing = showMyCompany;
        mSearching = searching;
        mListAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                dropSectionsPastTheList();
                SimpleSectionAdapter.super.notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                SimpleSectionAdapter.super.notifyDataSetInvalidated();
            }
        });
    }

    public Map<String, Integer> getmSections() {
        return mSections;
    }

    public <A extends BaseAdapter> A getListAdapter() {
        return (A) mListAdapter;
    }

    /**
     * Only stores the flags; they take effect on the next notifyDataSetChanged and getView.
     */
    public void setSectionFlags(boolean myCompanyShowing, boolean searching) {
        mMyCompanyShowing = myCompanyShowing;
        mSearching = searching;
    }

    /**
     * With true (the default), notifyDataSetChanged drops all headers while searching.
     */
    public void setClearSectionsOnSearch(boolean clearSectionsOnSearch) {
        mClearSectionsOnSearch = clearSectionsOnSearch;
    }

    /**
     * Secret chat look: the search status row is drawn on the secret theme colour.
     */
    public void setSecret() {
        mSecret = true;
    }

    @Override
    public void notifyDataSetChanged() {
        if (mSearching && mClearSectionsOnSearch) {
            mSections.clear();
        }
        mListAdapter.notifyDataSetChanged();
        super.notifyDataSetChanged();
    }

    /**
     * Keeps only the headers that the list shown now reaches: a header is dropped when the items
     * above it are more than the wrapped adapter holds.
     */
    private void dropSectionsPastTheList() {
        List<Integer> headers = new ArrayList<>(mSections.values());
        Collections.sort(headers);
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i) - i > mListAdapter.getCount()) {
                mSections.values().remove(headers.get(i));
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
        return mListAdapter.getViewTypeCount() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (mSections.containsValue(position)) {
            return VIEW_TYPE_SECTION_HEADER;
        }
        int index = getIndexForPosition(position);
        return mListAdapter.getItem(index) == null ? VIEW_TYPE_SEARCH_STATUS : mListAdapter.getItemViewType(index) + 2;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) > VIEW_TYPE_SEARCH_STATUS && mListAdapter.isEnabled(getIndexForPosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (getItemViewType(position)) {
            case VIEW_TYPE_SECTION_HEADER:
                View header = convertView != null ? convertView : View.inflate(mContext, mSectionHeaderLayoutId, null);
                ((TextView) header.findViewById(mSectionTitleTextViewId)).setText(sectionTitleForPosition(position));
                TextView count = (TextView) header.findViewById(R.id.contacts_count);
                if (count != null) {
                    count.setVisibility(mMyCompanyShowing || mSearching ? View.GONE : View.VISIBLE);
                    count.setText(String.valueOf(nextHeaderAfter(position) - position - 1));
                }
                return header;
            case VIEW_TYPE_SEARCH_STATUS:
                View status = convertView != null ? convertView : View.inflate(mContext, R.layout.section_search_status_item, null);
                status.findViewById(R.id.search_status_progress).setVisibility(searchFailed ? View.GONE : View.VISIBLE);
                ((TextView) status.findViewById(R.id.search_status_text)).setText(
                        searchFailed ? R.string.company_search_failed : R.string.company_search_running);
                if (mSecret) {
                    status.setBackgroundResource(R.color.secret_theme_color);
                }
                return status;
            default:
                return mListAdapter.getView(getIndexForPosition(position), convertView, parent);
        }
    }

    /**
     * List position (headers counted) to index in the wrapped adapter. A header maps to the index
     * of the first item below it.
     */
    public int getIndexForPosition(int position) {
        int headers = 0;
        for (int headerPosition : mSections.values()) {
            if (headerPosition < position) {
                headers++;
            }
        }
        return position - headers;
    }

    /**
     * Index in the wrapped adapter to its list position (headers counted).
     */
    public int getPlusIndex(int index) {
        List<Integer> headers = new ArrayList<>(mSections.values());
        Collections.sort(headers);
        int position = index;
        for (int headerPosition : headers) {
            if (headerPosition <= position) {
                position++;
            }
        }
        return position;
    }

    private String sectionTitleForPosition(int position) {
        for (Map.Entry<String, Integer> entry : mSections.entrySet()) {
            if (entry.getValue() == position) {
                return entry.getKey();
            }
        }
        return null;
    }

    private int nextHeaderAfter(int position) {
        int next = getCount();
        for (int headerPosition : mSections.values()) {
            if (headerPosition > position && headerPosition < next) {
                next = headerPosition;
            }
        }
        return next;
    }
}
