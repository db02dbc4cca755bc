/*
 * Looks up the fragment's progress container and empty-text view in the given source view and
 * stores them on the target; a missing view or one of the wrong type makes the lookup fail. unbind
 * sets both fields and the target to null.
 */
package com.alrerel.android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alrerel.android.R;

public class SelectInviteUsersFragment_ViewBinding<T extends SelectInviteUsersFragment> implements Unbinder {
  protected T target;

  @UiThread
  public SelectInviteUsersFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.mProgressLayout = Utils.findRequiredViewAsType(source, R.id.progress_container, "field 'mProgressLayout'", LinearLayout.class);
    target.emptyView = Utils.findRequiredViewAsType(source, android.R.id.empty, "field 'emptyView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind finds target null and throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mProgressLayout = null;
    target.emptyView = null;

    this.target = null;
  }
}
