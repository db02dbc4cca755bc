/*
 * Connects AddMemberFragment to its layout with ButterKnife. The constructor looks up the search
 * box and progress container in source and stores them in the fragment's fields, and unbind clears
 * both.
 */
package com.alrerel.android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alrerel.android.R;
import com.alrerel.android.widget.ContactChipsTextView;

public class AddMemberFragment_ViewBinding<T extends AddMemberFragment> implements Unbinder {
  protected T target;

  @UiThread
  public AddMemberFragment_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup throws if the view is missing or is of another type, and it names the field in
    // the message.
    target.mSearchBox = Utils.findRequiredViewAsType(source, R.id.search, "field 'mSearchBox'", ContactChipsTextView.class);
    target.mProgressLayout = Utils.findRequiredViewAsType(source, R.id.progress_container, "field 'mProgressLayout'", LinearLayout.class);
  }

  @Override
  @CallSuper public void unbind() {
    T target = this.target;
    // A second unbind fails here, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mSearchBox = null;
    target.mProgressLayout = null;

    this.target = null;
  }
}
