/*
 * Supplies the pages for a tabbed pager from a list of TabInfo descriptors, creating each page
 * fragment on first request with Fragment.instantiate from the tab's class and extras and caching
 * it by position. The same TabInfo objects hold the badge text, badge count and id that the tab
 * strip reads back by index. A secret-mode flag picks which of each tab's two icons
 * getPageIconResId returns. The page count is fixed from the tab list size at construction.
 */
package com.alrerel.android.ui.adapters;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;

import com.alrerel.android.custom.view.AlrerelTabStrip;
import com.alrerel.android.ui.Relodable;
import com.alrerel.android.utils.LogUtils;

import java.util.List;

public class TabsPagerAdapter extends FragmentStatePagerAdapter implements
		AlrerelTabStrip.IconTabProvider {

	/**
	 * Describes one tab: its fragment class and arguments, a normal icon and a secret-mode icon,
	 * and mutable badge fields written through updateBadge and updateBadgeCount.
	 */
	public static class TabInfo {
		public final Class<? extends Fragment> klass;
		public final Bundle extras;
		public final int icon;
		public final int iconSecret;
		public String badge;
		public int badgeCount = 0;
		public int id;

		public TabInfo(Class<? extends Fragment> klass, Bundle extras, int icon, int iconSecret, int id) {
			this.klass = klass;
			this.extras = extras;
			this.icon = icon;
			this.iconSecret = iconSecret;
			this.id = id;
		}
	}
	
	private Context mContext;
	private List<TabInfo> mTabs;
	/**
	 * Sized from the tab list once, and getCount uses this length, so tabs added to the list later
	 * are not paged.
	 */
	private Fragment[] mFragments;
	private boolean mSecretModeOn = false;
	
	public TabsPagerAdapter(Activity app, List<TabInfo> tabs) {
		super(app.getFragmentManager());
		this.mContext = app;
		this.mTabs = tabs;
		this.mFragments = new Fragment[tabs.size()];
	}
	
	@Override
	public Fragment getItem(int position) {
		// A fragment created once is returned again for later requests at the same position.
		if (mFragments[position] == null) {
			TabInfo tabInfo = mTabs.get(position);
			mFragments[position] = Fragment.instantiate(mContext, tabInfo.klass.getName(), tabInfo.extras);
		}
		return mFragments[position];
	}

	@Override
	public int getCount() {
		return mFragments.length;
	}

	@Override
	public int getPageIconResId(int position) {
		return mSecretModeOn ? mTabs.get(position).iconSecret : mTabs.get(position).icon;
	}
	
	@Override
	public int getItemPosition(Object object) {
			// Every page fragment must implement Relodable or this cast throws; its result is
			// passed straight back as the pager's position code, which decides whether the page is
			// kept or recreated when the data set changes.
			Relodable r = (Relodable) object;
			return r.shouldReload();
	}
	
	@Override
	public void setSecretMode(boolean enable) {
		// Only flips the flag; icons change the next time getPageIconResId is called.
		mSecretModeOn = enable;
	}
	
	@Override
	public void updateBadgeCount(int index, int badgeCount) {
		// An out-of-range index is logged rather than thrown, unlike the getters below, which do
		// not catch it.
		try {
			mTabs.get(index).badgeCount = badgeCount;
		} catch (IndexOutOfBoundsException e) {
			LogUtils.crashlyticsLog(e);
		}
	}
	
	@Override
	public void updateBadge(int index, String badgeCount) {
		try {
			mTabs.get(index).badge = badgeCount;
		} catch (IndexOutOfBoundsException e) {
			LogUtils.crashlyticsLog(e);
		}
	}
	
	@Override
	public String getBadge(int index) {
		return mTabs.get(index).badge; 
	}
	
	@Override
	public int getBadgeCount(int index) {
		return mTabs.get(index).badgeCount; 
	}
	
	@Override
	public int getTabId(int index) {
		return mTabs.get(index).id; 
	}
	

}
