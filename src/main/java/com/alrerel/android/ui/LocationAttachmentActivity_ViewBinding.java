/*
 * Fills a LocationAttachmentActivity's view fields from views found in source. unbind nulls them
 * again so the activity stops holding its views, and a second unbind throws.
 */
package com.alrerel.android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alrerel.android.R;

public class LocationAttachmentActivity_ViewBinding<T extends LocationAttachmentActivity> implements Unbinder {
  protected T target;

  @UiThread
  public LocationAttachmentActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup throws IllegalStateException naming the field when the id is missing or the view
    // has another type. A failure partway through leaves the earlier fields set.
    target.mListView = Utils.findRequiredViewAsType(source, R.id.place_list, "field 'mListView'", ListView.class);
    target.mMapLayout = Utils.findRequiredViewAsType(source, R.id.map_layout, "field 'mMapLayout'", LinearLayout.class);
    target.mProgress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'mProgress'", ProgressBar.class);
    target.emptyLayout = Utils.findRequiredViewAsType(source, R.id.empty_layout, "field 'emptyLayout'", LinearLayout.class);
    target.mEmptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'mEmptyView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Guards against a second unbind; target is null only after an unbind has completed.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mListView = null;
    target.mMapLayout = null;
    target.mProgress = null;
    target.emptyLayout = null;
    target.mEmptyView = null;

    this.target = null;
  }
}
