/*
 * Binds a list of items to rows built by ListItemViewHolder subclasses. The constructor reads the
 * row layout id from the holder class's annotation once. For a new row, getView inflates that
 * layout, builds the holder by reflection, calls its onSetListeners once and keeps it in the row's
 * tag. Every call, for a new or a recycled row, then passes the item to setItem and onSetValues.
 */
package com.alrerel.android.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.alrerel.android.widget.ListItemViewHolder;

import java.util.ArrayList;
import java.util.List;

import uk.co.ribot.easyadapter.PositionInfo;
import uk.co.ribot.easyadapter.annotations.ClassAnnotationParser;

/**
 * List adapter whose rows are ListItemViewHolders: like EasyAdapter, but the holder also gets the
 * ListView, so it can set the row's checked state. The list given to setItems is kept, not copied,
 * so a filter can refill it.
 */
public class FilterableListAdapter<T> extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final Class<? extends ListItemViewHolder> mHolderClass;
    private final int mLayoutId;
    private List<T> mItems;

    public FilterableListAdapter(Context context, Class<? extends ListItemViewHolder> itemViewHolderClass, List<T> listItems) {
        mInflater = LayoutInflater.from(context);
        mHolderClass = itemViewHolderClass;
        mLayoutId = ClassAnnotationParser.getLayoutId(itemViewHolderClass);
        // A null list becomes an empty one, so getCount and getItem never see null.
        mItems = listItems != null ? listItems : new ArrayList<T>();
    }

    public void setItems(List<T> items) {
        mItems = items != null ? items : new ArrayList<T>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so it follows the row and not the item.
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItemViewHolder<T> holder;
        if (convertView == null) {
            convertView = mInflater.inflate(mLayoutId, parent, false);
            try {
                // getConstructor only finds a public constructor taking exactly one View; if there
                // is none, creation fails with IllegalStateException.
                holder = mHolderClass.getConstructor(View.class).newInstance(convertView);
            } catch (Exception e) {
                throw new IllegalStateException("Can't create " + mHolderClass.getName(), e);
            }
            holder.onSetListeners();
            convertView.setTag(holder);
        } else {
            holder = (ListItemViewHolder<T>) convertView.getTag();
        }
        T item = getItem(position);
        holder.setItem(item);
        // First and last come from the position: with 3 items, position 0 is first and 2 is last;
        // with 1 item, position 0 is both. The parent is cast to ListView, so this adapter only
        // serves a ListView.
        holder.onSetValues(item, new PositionInfo(position, position == 0, position == getCount() - 1), (ListView) parent);
        return convertView;
    }
}
