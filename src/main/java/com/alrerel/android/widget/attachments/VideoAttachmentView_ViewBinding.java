/*
 * Fills the bound view fields of a VideoAttachmentView and clears them again. The constructor
 * looks up each view in source by id and casts it to the field's type, failing if any is absent.
 * unbind nulls every field and drops the target, after which a second call throws
 * IllegalStateException.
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

public class VideoAttachmentView_ViewBinding<T extends VideoAttachmentView> implements Unbinder {
  /**
   * Held until unbind and null afterwards, which is how a repeated unbind is detected.
   */
  protected T target;

  @UiThread
  public VideoAttachmentView_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has the wrong type; the
    // quoted text names the field in that error.
    target.mVideoThumbNails = Utils.findRequiredViewAsType(source, R.id.video_thumbnails, "field 'mVideoThumbNails'", ImageView.class);
    target.mCaptionText = Utils.findRequiredViewAsType(source, R.id.caption_video, "field 'mCaptionText'", TextView.class);
    target.mFileSize = Utils.findRequiredViewAsType(source, R.id.file_size, "field 'mFileSize'", TextView.class);
    target.mDownloadLabel = Utils.findRequiredViewAsType(source, R.id.download_label, "field 'mDownloadLabel'", TextView.class);
    target.ivDownloadIcon = Utils.findRequiredViewAsType(source, R.id.ivDownloadIcon, "field 'ivDownloadIcon'", ImageView.class);
    target.layoutNotDownloaded = Utils.findRequiredViewAsType(source, R.id.layoutNotDownloaded, "field 'layoutNotDownloaded'", RelativeLayout.class);
    target.ivPlayButton = Utils.findRequiredViewAsType(source, R.id.ivPlayButton, "field 'ivPlayButton'", ImageView.class);
    target.mProgress = Utils.findRequiredViewAsType(source, android.R.id.progress, "field 'mProgress'", ProgressBar.class);
    target.mStatusIcon = Utils.findRequiredViewAsType(source, R.id.status, "field 'mStatusIcon'", ImageView.class);
    target.mTimeStamp = Utils.findRequiredViewAsType(source, R.id.timestamp, "field 'mTimeStamp'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // VideoAttachmentView nulls its Unbinder reference right after calling unbind, so it never
    // reaches this through a second call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mVideoThumbNails = null;
    target.mCaptionText = null;
    target.mFileSize = null;
    target.mDownloadLabel = null;
    target.ivDownloadIcon = null;
    target.layoutNotDownloaded = null;
    target.ivPlayButton = null;
    target.mProgress = null;
    target.mStatusIcon = null;
    target.mTimeStamp = null;

    this.target = null;
  }
}
