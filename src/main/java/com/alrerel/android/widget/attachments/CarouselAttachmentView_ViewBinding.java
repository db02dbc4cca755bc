/*
 * Connects a CarouselAttachmentView to its status icon and time stamp views. The constructor finds
 * both by id in source and throws if either is missing or of the wrong type. unbind nulls them and
 * its target, so a second unbind throws IllegalStateException.
 */
package com.alrerel.android.widget.attachments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alrerel.android.R;

public class CarouselAttachmentView_ViewBinding<T extends CarouselAttachmentView> implements Unbinder {
  protected T target;

  @UiThread
  public CarouselAttachmentView_ViewBinding(T target, View source) {
    this.target = target;

    target.mStatusIcon = Utils.findRequiredViewAsType(source, R.id.status, "field 'mStatusIcon'", ImageView.class);
    target.mTimeStamp = Utils.findRequiredViewAsType(source, R.id.timestamp, "field 'mTimeStamp'", TextView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mStatusIcon = null;
    target.mTimeStamp = null;

    this.target = null;
  }
}
