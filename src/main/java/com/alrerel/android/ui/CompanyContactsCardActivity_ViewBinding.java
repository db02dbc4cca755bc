/*
 * Binds the views of a CompanyContactsCardActivity layout with Butter Knife. The constructor finds
 * the pager and two text views by id and fails if any is missing or of the wrong type. It also
 * puts a debounced click listener on the close view, which forwards each click to onClickClose
 * with the view cast to ImageView. unbind undoes all of this by clearing the fields and the
 * listener, and it refuses a second call.
 */
package com.alrerel.android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alrerel.android.R;

public class CompanyContactsCardActivity_ViewBinding<T extends CompanyContactsCardActivity> implements Unbinder {
  protected T target;

  /**
   * The close view is kept so that unbind can detach its listener later.
   */
  private View view2131820970;

  @UiThread
  public CompanyContactsCardActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.mPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mPager'", ViewPager.class);
    target.mCompanyName = Utils.findRequiredViewAsType(source, R.id.company_name, "field 'mCompanyName'", TextView.class);
    target.mCoWorkers = Utils.findRequiredViewAsType(source, R.id.co_workers, "field 'mCoWorkers'", TextView.class);
    view = Utils.findRequiredView(source, R.id.close, "method 'onClickClose'");
    view2131820970 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickClose(Utils.<ImageView>castParam(p0, "doClick", 0, "onClickClose", 0));
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second call fails here, because the last step of unbind clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mPager = null;
    target.mCompanyName = null;
    target.mCoWorkers = null;

    view2131820970.setOnClickListener(null);
    view2131820970 = null;

    this.target = null;
  }
}
