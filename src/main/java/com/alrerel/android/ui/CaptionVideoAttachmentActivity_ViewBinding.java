/*
 * Binds the video screen's video view, its container layout and the caption text field after the
 * parent caption binding has run. unbind lets the parent clear its bindings first, then nulls
 * these three fields. Each lookup throws if the id is missing from the layout or has a different
 * view type.
 */
package com.alrerel.android.ui;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.VideoView;

import butterknife.internal.Utils;

import com.alrerel.android.R;

public class CaptionVideoAttachmentActivity_ViewBinding<T extends CaptionVideoAttachmentActivity> extends CaptionAttachmentActivity_ViewBinding<T> {
  @UiThread
  public CaptionVideoAttachmentActivity_ViewBinding(T target, View source) {
    super(target, source);

    target.mVideoView = Utils.findRequiredViewAsType(source, R.id.video_view, "field 'mVideoView'", VideoView.class);
    target.mVideoLayout = Utils.findRequiredViewAsType(source, R.id.video_layout, "field 'mVideoLayout'", LinearLayout.class);
    target.mCaptionEditText = Utils.findRequiredViewAsType(source, R.id.caption_text, "field 'mCaptionEditText'", EditText.class);
  }

  @Override
  public void unbind() {
    T target = this.target;

    super.unbind();

    target.mVideoView = null;
    target.mVideoLayout = null;
    target.mCaptionEditText = null;
  }
}
