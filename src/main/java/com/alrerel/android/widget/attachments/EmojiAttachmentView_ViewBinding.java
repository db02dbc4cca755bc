/*
 * Binds EmojiAttachmentView's emoji image, status icon and timestamp to child views of the root,
 * which EmojiAttachmentView supplies by calling ButterKnife.bind on itself after inflating its
 * layout.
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

public class EmojiAttachmentView_ViewBinding<T extends EmojiAttachmentView> implements Unbinder {
  protected T target;

  @UiThread
  public EmojiAttachmentView_ViewBinding(T target, View source) {
    this.target = target;

    // Required lookups: a missing id or a view of another type throws IllegalStateException naming
    // the quoted field.
    target.mEmojiView = Utils.findRequiredViewAsType(source, R.id.emoji, "field 'mEmojiView'", ImageView.class);
    target.mStatusIcon = Utils.findRequiredViewAsType(source, R.id.status, "field 'mStatusIcon'", ImageView.class);
    target.mTimeStamp = Utils.findRequiredViewAsType(source, R.id.timestamp, "field 'mTimeStamp'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws, since target is set to null at the end of the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mEmojiView = null;
    target.mStatusIcon = null;
    target.mTimeStamp = null;

    this.target = null;
  }
}
