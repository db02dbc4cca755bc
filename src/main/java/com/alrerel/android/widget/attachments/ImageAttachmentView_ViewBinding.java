/*
 * Connects ImageAttachmentView's eight @BindView fields to their child views, and clears them
 * again. The constructor looks up each child by id in the given source view and casts it to the
 * field's type; ButterKnife throws if a required child is missing. unbind sets every field to null
 * and forgets the target, so a second unbind throws IllegalStateException. ImageAttachmentView
 * pairs each bind with one unbind through its unbinder field.
 */
package com.alrerel.android.widget.attachments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alrerel.android.R;

public class ImageAttachmentView_ViewBinding<T extends ImageAttachmentView> implements Unbinder {
  protected T target;

  @UiThread
  public ImageAttachmentView_ViewBinding(T target, View source) {
    this.target = target;

    target.mProgress = Utils.findRequiredViewAsType(source, android.R.id.progress, "field 'mProgress'", ProgressBar.class);
    target.mCaptionText = Utils.findRequiredViewAsType(source, R.id.caption, "field 'mCaptionText'", TextView.class);
    target.mStatusIcon = Utils.findRequiredViewAsType(source, R.id.status, "field 'mStatusIcon'", ImageView.class);
    target.mTimeStamp = Utils.findRequiredViewAsType(source, R.id.timestamp, "field 'mTimeStamp'", TextView.class);
    target.mFileSize = Utils.findRequiredViewAsType(source, R.id.file_size, "field 'mFileSize'", TextView.class);
    target.mDownloadLabel = Utils.findRequiredViewAsType(source, R.id.download_label, "field 'mDownloadLabel'", TextView.class);
    target.ivDownloadIcon = Utils.findRequiredViewAsType(source, R.id.ivDownloadIcon, "field 'ivDownloadIcon'", ImageView.class);
    target.layoutNotDownloaded = Utils.findRequiredViewAsType(source, R.id.layoutNotDownloaded, "field 'layoutNotDownloaded'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // After this runs, view code that reads these fields before a rebind sees null, which is why
    // the view's setters call bindViewsIfNeeded first.
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mProgress = null;
    target.mCaptionText = null;
    target.mStatusIcon = null;
    target.mTimeStamp = null;
    target.mFileSize = null;
    target.mDownloadLabel = null;
    target.ivDownloadIcon = null;
    target.layoutNotDownloaded = null;

    this.target = null;
  }
}
