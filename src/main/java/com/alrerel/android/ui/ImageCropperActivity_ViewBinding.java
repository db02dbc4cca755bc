/*
 * Connects an ImageCropperActivity to its layout. The constructor fills the activity's image view
 * field and sends clicks on the done and cancel views to onDone and onCancel. unbind undoes all of
 * it, so the activity stops holding its views, and it may run only once.
 */
package com.alrerel.android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alrerel.android.R;
import com.alrerel.android.widget.CroppableImageView;

public class ImageCropperActivity_ViewBinding<T extends ImageCropperActivity> implements Unbinder {
  protected T target;

  /**
   * Kept so unbind can detach the click listener from the done view; viewCancel does the same for
   * the cancel view.
   */
  private View viewDone;

  private View viewCancel;

  @UiThread
  public ImageCropperActivity_ViewBinding(final T target, View source) {
    this.target = target;

    // Throws IllegalStateException naming the field when the layout lacks this id or the view is
    // of another type.
    target.imageView = Utils.findRequiredViewAsType(source, R.id.image, "field 'imageView'", CroppableImageView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.done, "method 'onDone'");
    viewDone = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDone();
      }
    });
    view = Utils.findRequiredView(source, R.id.cancel, "method 'onCancel'");
    viewCancel = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancel();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.imageView = null;

    viewDone.setOnClickListener(null);
    viewDone = null;
    viewCancel.setOnClickListener(null);
    viewCancel = null;

    this.target = null;
  }
}
