/*
 * Connects AdvancedStatsDetailsActivity to its layout with ButterKnife. The constructor stores the
 * list view and the progress layout in the activity's fields, and unbind clears them once.
 */
package com.alrerel.android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alrerel.android.R;

public class AdvancedStatsDetailsActivity_ViewBinding<T extends AdvancedStatsDetailsActivity> implements Unbinder {
  protected T target;

  @UiThread
  public AdvancedStatsDetailsActivity_ViewBinding(T target, View source) {
    this.target = target;

    // A lookup throws if the id is absent or the view is not of the stated class.
    target.listview = Utils.findRequiredViewAsType(source, R.id.listView, "field 'listview'", ListView.class);
    target.pBar = Utils.findRequiredViewAsType(source, R.id.progress, "field 'pBar'", LinearLayout.class);
  }

  @Override
  @CallSuper public void unbind() {
    T target = this.target;
    // Calling unbind twice throws, since the first call sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.listview = null;
    target.pBar = null;

    this.target = null;
  }
}
