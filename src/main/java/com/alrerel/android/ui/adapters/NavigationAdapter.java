package com.alrerel.android.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alrerel.android.R;
import com.alrerel.android.model.SpinnerNavItem;

import java.util.ArrayList;

/**
 * Adapter class for populating spinner in Activity or Fragment
 */
public class NavigationAdapter extends BaseAdapter {
	/**
	 * Shared by both view methods and reassigned on each call, so it only ever holds the last
	 * bound view.
	 */
	private TextView mTitle;
	private ArrayList<SpinnerNavItem> mSpinNavItem;
	private Context c;

	public NavigationAdapter(Context context, ArrayList<SpinnerNavItem> spinnerNavItem) {
		this.mSpinNavItem = spinnerNavItem;
		this.c = context;
	}

	@Override
	public int getCount() {
		return mSpinNavItem.size();
	}

	@Override
	public Object getItem(int index) {
		return mSpinNavItem.get(index);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they are not stable when the list changes.
		return position;
	}

	/**
	 * This method is called for each individual item of a spinner. This is the
	 * view that can be seen when the spinner is not clicked.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(c).inflate(R.layout.nav_spinner_item_resource, parent, false);
		}

		mTitle = (TextView) convertView.findViewById(android.R.id.text1);
		mTitle.setPadding(0, 0, 0, 0);
		mTitle.setTextColor(Color.WHITE);
		mTitle.setTypeface(null, Typeface.BOLD);
		// The value is taken in sp units.
		mTitle.setTextSize(18);
		mTitle.setText(mSpinNavItem.get(position).getTitle());
		return convertView;
	}

	/**
	 * This method is called for each individual item of the spinner's
	 * drop-down list. Visible items are highlighted.
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(c).inflate(R.layout.nav_item, null);
		}

		mTitle = (TextView) convertView.findViewById(R.id.text);
		mTitle.setTypeface(null, Typeface.BOLD);
		mTitle.setTextSize(18);
		// Both branches set a colour so a recycled drop-down row never keeps another item's
		// highlight.
		if (mSpinNavItem.get(position).isVisibility())
			mTitle.setTextColor(Color.parseColor("#27B0D0"));
		else
			mTitle.setTextColor(Color.WHITE);
		mTitle.setText(mSpinNavItem.get(position).getTitle());
		return convertView;
	}
}
