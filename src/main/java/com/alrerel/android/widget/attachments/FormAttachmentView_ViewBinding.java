/*
 * Connects a FormAttachmentView to its inflated child views: the constructor finds each of the six
 * views by id under source and stores it in the target's fields, and unbind clears them. A second
 * unbind throws, which is why FormAttachmentView drops its Unbinder after unbinding.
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

public class FormAttachmentView_ViewBinding<T extends FormAttachmentView> implements Unbinder {
  protected T target;

  @UiThread
  public FormAttachmentView_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup is the required kind, so the inflated layout must contain all six ids with these
    // view types.
    target.mProgress = Utils.findRequiredViewAsType(source, android.R.id.progress, "field 'mProgress'", ProgressBar.class);
    target.textViewFileName = Utils.findRequiredViewAsType(source, R.id.textViewFileName, "field 'textViewFileName'", TextView.class);
    target.textViewFileSize = Utils.findRequiredViewAsType(source, R.id.textViewFileSize, "field 'textViewFileSize'", TextView.class);
    target.ivFile = Utils.findRequiredViewAsType(source, R.id.ivFile, "field 'ivFile'", ImageView.class);
    target.mStatusIcon = Utils.findRequiredViewAsType(source, R.id.status, "field 'mStatusIcon'", ImageView.class);
    target.mTimeStamp = Utils.findRequiredViewAsType(source, R.id.timestamp, "field 'mTimeStamp'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // target is nulled at the end of unbind, so this check rejects a repeated call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mProgress = null;
    target.textViewFileName = null;
    target.textViewFileSize = null;
    target.ivFile = null;
    target.mStatusIcon = null;
    target.mTimeStamp = null;

    this.target = null;
  }
}
