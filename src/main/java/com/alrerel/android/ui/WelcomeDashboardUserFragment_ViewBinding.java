/*
 * Connects WelcomeDashboardUserFragment's annotated fields and click methods to its views. The
 * constructor looks up each required view in the source view and stores it in the target's fields.
 * It routes clicks on view_all and continue_button through DebouncingOnClickListener to viewAll
 * and onClickContinue. unbind reverses all of this by clearing the fields, listeners and target,
 * and a second call throws IllegalStateException.
 */
package com.alrerel.android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alrerel.android.R;

public class WelcomeDashboardUserFragment_ViewBinding<T extends WelcomeDashboardUserFragment> implements Unbinder {
  protected T target;

  /**
   * Kept so that unbind can detach the click listeners after the target's fields are cleared.
   */
  private View viewAllView;
  private View continueButtonView;

  @UiThread
  public WelcomeDashboardUserFragment_ViewBinding(final T target, View source) {
    this.target = target;

    target.mProgressLayout = Utils.findRequiredViewAsType(source, R.id.progress_container, "field 'mProgressLayout'", LinearLayout.class);
    target.emptyView = Utils.findRequiredViewAsType(source, android.R.id.empty, "field 'emptyView'", TextView.class);
    // One lookup serves both the mViewAllBtn field and the viewAll click binding.
    View view = Utils.findRequiredView(source, R.id.view_all, "field 'mViewAllBtn' and method 'viewAll'");
    target.mViewAllBtn = Utils.castView(view, R.id.view_all, "field 'mViewAllBtn'", Button.class);
    viewAllView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.viewAll();
      }
    });
    // continue_button is bound only for clicks and has no field on the target.
    view = Utils.findRequiredView(source, R.id.continue_button, "method 'onClickContinue'");
    continueButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickContinue();
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // target is null only after an earlier unbind, so this call guards against clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mProgressLayout = null;
    target.emptyView = null;
    target.mViewAllBtn = null;

    viewAllView.setOnClickListener(null);
    viewAllView = null;
    continueButtonView.setOnClickListener(null);
    continueButtonView = null;

    this.target = null;
  }
}
