/*
 * Binds a ContactAttachmentView's name, email, status-icon and timestamp fields to child views of
 * a given root view, and sets them back to null on unbind.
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

public class ContactAttachmentView_ViewBinding<T extends ContactAttachmentView> implements Unbinder {
  protected T target;

  @UiThread
  public ContactAttachmentView_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup throws IllegalStateException, naming the quoted field, if the id is missing or
    // the view has another type, so an incomplete layout fails here rather than at first use.
    target.mContactName = Utils.findRequiredViewAsType(source, R.id.name, "field 'mContactName'", TextView.class);
    target.mContactEmail = Utils.findRequiredViewAsType(source, R.id.email, "field 'mContactEmail'", TextView.class);
    target.mStatusIcon = Utils.findRequiredViewAsType(source, R.id.status, "field 'mStatusIcon'", ImageView.class);
    target.mTimeStamp = Utils.findRequiredViewAsType(source, R.id.timestamp, "field 'mTimeStamp'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Unbind works once per binding: target is cleared at the end, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mContactName = null;
    target.mContactEmail = null;
    target.mStatusIcon = null;
    target.mTimeStamp = null;

    this.target = null;
  }
}
