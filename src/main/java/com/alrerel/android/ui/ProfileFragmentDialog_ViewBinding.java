/*
 * Fills a ProfileFragmentDialog's image action list field from the set_image_type_listView view,
 * and clears it again in unbind.
 */
package com.alrerel.android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alrerel.android.R;

public class ProfileFragmentDialog_ViewBinding<T extends ProfileFragmentDialog> implements Unbinder {
  protected T target;

  @UiThread
  public ProfileFragmentDialog_ViewBinding(T target, View source) {
    this.target = target;

    target.mImageActionTypesListView = Utils.findRequiredViewAsType(source, R.id.set_image_type_listView, "field 'mImageActionTypesListView'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // Copied to a local and checked, so a second unbind throws instead of running again.
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mImageActionTypesListView = null;

    this.target = null;
  }
}
