/*
 * Connects ConversationListFragment's mCorporateLayout field and its corporate_btn click to views
 * in a layout, and undoes this in unbind. Taps on corporate_btn call clickOnCorporateLayout
 * through a DebouncingOnClickListener, which drops clicks that follow another in quick succession.
 * unbind nulls the field, removes the listener if one was set and clears target, so a second call
 * throws IllegalStateException.
 */
package com.alrerel.android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alrerel.android.R;

public class ConversationListFragment_ViewBinding<T extends ConversationListFragment> implements Unbinder {
  protected T target;

  /**
   * Non-null only when corporate_btn was found; unbind checks this before removing the listener.
   */
  private View view2131820790;

  @UiThread
  public ConversationListFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Both bindings are optional: a view missing from the layout leaves the field null or the
    // click handler unattached.
    view = source.findViewById(R.id.corporate_btn);
    target.mCorporateLayout = Utils.findOptionalViewAsType(source, R.id.layout, "field 'mCorporateLayout'", RelativeLayout.class);
    if (view != null) {
      view2131820790 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.clickOnCorporateLayout();
        }
      });
    }
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mCorporateLayout = null;

    if (view2131820790 != null) {
      view2131820790.setOnClickListener(null);
      view2131820790 = null;
    }

    this.target = null;
  }
}
