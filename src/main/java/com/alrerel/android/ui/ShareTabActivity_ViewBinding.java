/*
 * Fills a ShareTabActivity's pager and tab strip fields from source, and unbind clears both so the
 * activity stops referencing its views. Because of @CallSuper, a subclass that overrides unbind
 * must still call this one.
 */
package com.alrerel.android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alrerel.android.R;
import com.alrerel.android.custom.view.AlrerelPager;
import com.alrerel.android.custom.view.AlrerelTabStrip;

public class ShareTabActivity_ViewBinding<T extends ShareTabActivity> implements Unbinder {
  protected T target;

  @UiThread
  public ShareTabActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.mPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mPager'", AlrerelPager.class);
    // Both lookups throw on a missing or wrong-typed view; if the tab strip lookup fails, the
    // pager field stays set.
    target.mTabs = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'mTabs'", AlrerelTabStrip.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mPager = null;
    target.mTabs = null;

    this.target = null;
  }
}
