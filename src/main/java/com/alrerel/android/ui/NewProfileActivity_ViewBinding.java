/*
 * ButterKnife binding for NewProfileActivity that looks up the avatar image, both name fields and
 * the progress bar in the given view and assigns them to the activity's fields, throwing if a
 * required view is missing. A click on the avatar calls onPictureClick through a debouncing
 * listener; unbind nulls the fields and removes that listener.
 */
package com.alrerel.android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alrerel.android.R;

public class NewProfileActivity_ViewBinding<T extends NewProfileActivity> implements Unbinder {
  protected T target;

  /**
   * Kept only so unbind can detach the click listener from the avatar view.
   */
  private View view2131821181;

  @UiThread
  public NewProfileActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.account_picture, "field 'mPictureView' and method 'onPictureClick'");
    target.mPictureView = Utils.castView(view, R.id.account_picture, "field 'mPictureView'", ImageView.class);
    view2131821181 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPictureClick((ImageView) Utils.castParam(p0, "doClick", 0, "onPictureClick", 0));
      }
    });
    target.mFirstName = Utils.findRequiredViewAsType(source, R.id.first_name, "field 'mFirstName'", EditText.class);
    target.mLastName = Utils.findRequiredViewAsType(source, R.id.last_name, "field 'mLastName'", EditText.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'mProgressBar'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws, since target is cleared at the end of the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mPictureView = null;
    target.mFirstName = null;
    target.mLastName = null;
    target.mProgressBar = null;

    view2131821181.setOnClickListener(null);
    view2131821181 = null;

    this.target = null;
  }
}
