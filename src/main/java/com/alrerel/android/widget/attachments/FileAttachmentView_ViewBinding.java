/*
 * Binds FileAttachmentView's progress bar, file name and size texts, file icon, status icon and
 * timestamp to child views of a root view, and nulls them on unbind. FileAttachmentView binds
 * through ButterKnife in init, on attach and in setFileAttachment whenever its unbinder is null,
 * and it unbinds on detach.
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

public class FileAttachmentView_ViewBinding<T extends FileAttachmentView> implements Unbinder {
  protected T target;

  @UiThread
  public FileAttachmentView_ViewBinding(T target, View source) {
    this.target = target;

    // The progress bar is looked up by the platform id android.R.id.progress, not an app id. Each
    // lookup throws IllegalStateException naming the quoted field if the id is absent or the view
    // has another type.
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
    // One unbind per binding: a second call throws because target is already null.
    // FileAttachmentView drops its Unbinder right after unbinding, so it never calls this twice on
    // one binding.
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
