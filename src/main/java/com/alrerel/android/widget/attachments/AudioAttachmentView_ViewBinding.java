/*
 * Fills the six view fields of AudioAttachmentView from its inflated tree and clears them again.
 * ButterKnife.bind in that view creates this object and returns it as the view's Unbinder.
 */
package com.alrerel.android.widget.attachments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alrerel.android.R;

public class AudioAttachmentView_ViewBinding<T extends AudioAttachmentView> implements Unbinder {
  protected T target;

  @UiThread
  public AudioAttachmentView_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup fails with an error naming the field when the id is missing or the view has
    // another type. A layout without all six ids therefore fails as soon as it is bound.
    target.mProgress = Utils.findRequiredViewAsType(source, android.R.id.progress, "field 'mProgress'", ProgressBar.class);
    target.textViewFileSize = Utils.findRequiredViewAsType(source, R.id.textViewFileSize, "field 'textViewFileSize'", TextView.class);
    target.ivFile = Utils.findRequiredViewAsType(source, R.id.ivFile, "field 'ivFile'", ImageView.class);
    target.audioSeekbar = Utils.findRequiredViewAsType(source, R.id.seekbarAudio, "field 'audioSeekbar'", SeekBar.class);
    target.mStatusIcon = Utils.findRequiredViewAsType(source, R.id.status, "field 'mStatusIcon'", ImageView.class);
    target.mTimeStamp = Utils.findRequiredViewAsType(source, R.id.timestamp, "field 'mTimeStamp'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws. AudioAttachmentView avoids this by nulling its unbinder on detach
    // and binding afresh on reattach.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mProgress = null;
    target.textViewFileSize = null;
    target.ivFile = null;
    target.audioSeekbar = null;
    target.mStatusIcon = null;
    target.mTimeStamp = null;

    // Clearing the target marks this binding as used, which makes the guard above throw on any
    // later unbind.
    this.target = null;
  }
}
