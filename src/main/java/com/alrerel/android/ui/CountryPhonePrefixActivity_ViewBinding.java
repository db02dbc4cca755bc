/*
 * Binds the country prefix screen's list view and empty-state text view fields from the source
 * view by id, and on unbind clears both fields and then the stored target.
 */
package com.alrerel.android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alrerel.android.R;

public class CountryPhonePrefixActivity_ViewBinding<T extends CountryPhonePrefixActivity> implements Unbinder {
  protected T target;

  @UiThread
  public CountryPhonePrefixActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.mListView = Utils.findRequiredViewAsType(source, R.id.list, "field 'mListView'", ListView.class);
    target.mEmptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'mEmptyView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // After the first unbind the target is null, so calling again throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mListView = null;
    target.mEmptyView = null;

    this.target = null;
  }
}
