/*
 * Connects EventCalendarFragment's annotated fields and its select_calendars click handler to the
 * views of an inflated layout, using Butter Knife. The constructor looks up each view by id,
 * throwing if a required view is missing or of another type. It stores the clickable view so
 * unbind can detach its listener. unbind nulls every bound field and may be called only once.
 */
package com.alrerel.android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alrerel.android.R;
import com.alrerel.android.widget.ScrollableSwipeRefreshLayout;

public class EventCalendarFragment_ViewBinding<T extends EventCalendarFragment> implements Unbinder {
  protected T target;

  private View selectCalendarsView;

  @UiThread
  public EventCalendarFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.mEventsListView = Utils.findRequiredViewAsType(source, R.id.all_events_listView, "field 'mEventsListView'", ListView.class);
    target.mLoaderLayout = Utils.findRequiredViewAsType(source, R.id.loader_layout, "field 'mLoaderLayout'", RelativeLayout.class);
    target.mEmptyEventLayout = Utils.findRequiredViewAsType(source, R.id.empty_event_layout, "field 'mEmptyEventLayout'", LinearLayout.class);
    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe, "field 'mSwipeRefreshLayout'", ScrollableSwipeRefreshLayout.class);
    view = Utils.findRequiredView(source, R.id.select_calendars, "method 'selectCalendars'");
    selectCalendarsView = view;
    // DebouncingOnClickListener drops rapid repeated taps before calling selectCalendars.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.selectCalendars();
      }
    });
  }

  @Override
  @CallSuper public void unbind() {
    T target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mEventsListView = null;
    target.mLoaderLayout = null;
    target.mEmptyEventLayout = null;
    target.mSwipeRefreshLayout = null;

    selectCalendarsView.setOnClickListener(null);
    selectCalendarsView = null;

    this.target = null;
  }
}
