/*
 * Base view holder for the easyadapter library that keeps a typed item alongside its view;
 * subclasses bind values in onSetValues and may override the empty onSetListeners hook.
 */
package com.alrerel.android.widget;

import android.view.View;
import android.widget.ListView;

import uk.co.ribot.easyadapter.PositionInfo;
import uk.co.ribot.easyadapter.ViewHolder;

public abstract class ListItemViewHolder<T> extends ViewHolder {
	private T mItem;

	public ListItemViewHolder(View view) {
		super(view);
	}

	protected ListItemViewHolder(View view, T item) {
		super(view);
		mItem = item;
	}

	public T getItem() {
		return mItem;
	}

	public void setItem(T item) {
		mItem = item;
	}

	public void onSetListeners() {
	}

	public abstract void onSetValues(T pojo, PositionInfo positionInfo, ListView listView);
}
