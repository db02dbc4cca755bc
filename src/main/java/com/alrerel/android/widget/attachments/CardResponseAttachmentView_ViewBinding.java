/*
 * Connects a CardResponseAttachmentView to its layout. The constructor looks up six required views
 * by id in source and assigns them to target's fields, and unbind nulls those fields and drops
 * target. CardResponseAttachmentView keeps the Unbinder, calls unbind on detach and then clears
 * it, so each binding is unbound once; a second unbind on the same binding throws
 * IllegalStateException.
 */
package com.alrerel.android.widget.attachments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alrerel.android.R;

public class CardResponseAttachmentView_ViewBinding<T extends CardResponseAttachmentView> implements Unbinder {
  protected T target;

  @UiThread
  public CardResponseAttachmentView_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup throws if the layout lacks the id or holds a view of another type there.
    target.mProgress = Utils.findRequiredViewAsType(source, android.R.id.progress, "field 'mProgress'", ProgressBar.class);
    target.cardTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'cardTitle'", TextView.class);
    target.linkDescription = Utils.findRequiredViewAsType(source, R.id.description, "field 'linkDescription'", TextView.class);
    target.showcaseImage = Utils.findRequiredViewAsType(source, R.id.showcase_image, "field 'showcaseImage'", ImageView.class);
    target.mStatusIcon = Utils.findRequiredViewAsType(source, R.id.status, "field 'mStatusIcon'", ImageView.class);
    target.mTimeStamp = Utils.findRequiredViewAsType(source, R.id.timestamp, "field 'mTimeStamp'", TextView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mProgress = null;
    target.cardTitle = null;
    target.linkDescription = null;
    target.showcaseImage = null;
    target.mStatusIcon = null;
    target.mTimeStamp = null;

    this.target = null;
  }
}
