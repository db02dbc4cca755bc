/*
 * Connects a CardAttachmentView to its layout. The constructor finds each required child by id
 * inside source and stores it in the matching field of target. unbind sets the same nine fields,
 * and its own target reference, back to null. Each binding can be unbound once: after unbind the
 * target is gone, so a second unbind throws IllegalStateException.
 */
package com.alrerel.android.widget.attachments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alrerel.android.R;

public class CardAttachmentView_ViewBinding<T extends CardAttachmentView> implements Unbinder {
  protected T target;

  @UiThread
  public CardAttachmentView_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing from source or the view has another type,
    // and names the field in the message, so the layout must hold every id listed here.
    target.mProgress = Utils.findRequiredViewAsType(source, android.R.id.progress, "field 'mProgress'", ProgressBar.class);
    target.cardTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'cardTitle'", TextView.class);
    target.messageContent = Utils.findRequiredViewAsType(source, R.id.message_content, "field 'messageContent'", TextView.class);
    target.linkDescription = Utils.findRequiredViewAsType(source, R.id.description, "field 'linkDescription'", TextView.class);
    target.showcaseImage = Utils.findRequiredViewAsType(source, R.id.showcase_image, "field 'showcaseImage'", ImageView.class);
    target.mStatusIcon = Utils.findRequiredViewAsType(source, R.id.status, "field 'mStatusIcon'", ImageView.class);
    target.mTimeStamp = Utils.findRequiredViewAsType(source, R.id.timestamp, "field 'mTimeStamp'", TextView.class);
    // info_container is kept as a plain View, so no type check is made for it.
    target.info_container = Utils.findRequiredView(source, R.id.info_container, "field 'info_container'");
    target.cardLinksRecyclerView = Utils.findRequiredViewAsType(source, R.id.cardLinksRecyclerView, "field 'cardLinksRecyclerView'", LinearLayout.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mProgress = null;
    target.cardTitle = null;
    target.messageContent = null;
    target.linkDescription = null;
    target.showcaseImage = null;
    target.mStatusIcon = null;
    target.mTimeStamp = null;
    target.info_container = null;
    target.cardLinksRecyclerView = null;

    this.target = null;
  }
}
