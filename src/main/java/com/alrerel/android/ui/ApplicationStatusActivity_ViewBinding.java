/*
 * Holds the activity's status list field bound to its view: the constructor looks the view up by
 * id in the source view, and unbind clears the field and the stored target.
 */
package com.alrerel.android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alrerel.android.R;

public class ApplicationStatusActivity_ViewBinding<T extends ApplicationStatusActivity> implements Unbinder {
  protected T target;

  @UiThread
  public ApplicationStatusActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.mStatusListView = Utils.findRequiredViewAsType(source, R.id.app_status_lv, "field 'mStatusListView'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A null target means unbind already ran, so a second call throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mStatusListView = null;

    this.target = null;
  }
}
