/*
 * Fills the target fragment's search box, progress layout and empty view from the source view when
 * constructed, and sets those fields back to null in unbind. Each lookup is required, so a missing
 * id or a wrong type fails at bind time with a message naming the field.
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
import com.alrerel.android.widget.ContactChipsTextView;

public class SelectChatUsersFragment_ViewBinding<T extends SelectChatUsersFragment> implements Unbinder {
  protected T target;

  @UiThread
  public SelectChatUsersFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.mSearchBox = Utils.findRequiredViewAsType(source, R.id.search, "field 'mSearchBox'", ContactChipsTextView.class);
    target.mProgressLayout = Utils.findRequiredViewAsType(source, R.id.progress_container, "field 'mProgressLayout'", LinearLayout.class);
    target.emptyView = Utils.findRequiredViewAsType(source, android.R.id.empty, "field 'emptyView'", TextView.class);
  }

  @Override
  @CallSuper public void unbind() {
    T target = this.target;
    // Because target is cleared at the end, a second unbind throws here instead of silently
    // running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mSearchBox = null;
    target.mProgressLayout = null;
    target.emptyView = null;

    this.target = null;
  }
}
