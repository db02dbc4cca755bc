/*
 * Fills a PhoneDialogFragment's phone list field from the source view; unbind clears it so the
 * fragment no longer holds the view.
 */
package com.alrerel.android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alrerel.android.R;

public class PhoneDialogFragment_ViewBinding<T extends PhoneDialogFragment> implements Unbinder {
  protected T target;

  @UiThread
  public PhoneDialogFragment_ViewBinding(T target, View source) {
    this.target = target;

    // Throws IllegalStateException if the layout has no phone_list view or that view is not a
    // ListView.
    target.mPhoneListView = Utils.findRequiredViewAsType(source, R.id.phone_list, "field 'mPhoneListView'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mPhoneListView = null;

    this.target = null;
  }
}
