/*
 * Binds LinkAttachmentView's views in the ButterKnife style. The constructor finds each of the
 * eight views by id under source and stores it in the matching field of target. unbind sets those
 * fields to null again. LinkAttachmentView keeps this object as its Unbinder.
 */
package com.alrerel.android.widget.attachments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alrerel.android.R;

public class LinkAttachmentView_ViewBinding<T extends LinkAttachmentView> implements Unbinder {
  protected T target;

  @UiThread
  public LinkAttachmentView_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup is required, so a missing id or a view of another type fails here rather than
    // leaving the field null.
    target.mProgress = Utils.findRequiredViewAsType(source, android.R.id.progress, "field 'mProgress'", ProgressBar.class);
    target.linkName = Utils.findRequiredViewAsType(source, R.id.name, "field 'linkName'", TextView.class);
    target.linkDescription = Utils.findRequiredViewAsType(source, R.id.description, "field 'linkDescription'", TextView.class);
    target.showcaseImage = Utils.findRequiredViewAsType(source, R.id.showcase_image, "field 'showcaseImage'", ImageView.class);
    target.mStatusIcon = Utils.findRequiredViewAsType(source, R.id.status, "field 'mStatusIcon'", ImageView.class);
    target.mTimeStamp = Utils.findRequiredViewAsType(source, R.id.timestamp, "field 'mTimeStamp'", TextView.class);
    target.cardView = Utils.findRequiredViewAsType(source, R.id.card_view, "field 'cardView'", CardView.class);
    target.header = Utils.findRequiredViewAsType(source, R.id.header, "field 'header'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind without a new binding throws, because target is cleared at the end of the
    // first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mProgress = null;
    target.linkName = null;
    target.linkDescription = null;
    target.showcaseImage = null;
    target.mStatusIcon = null;
    target.mTimeStamp = null;
    target.cardView = null;
    target.header = null;

    this.target = null;
  }
}
