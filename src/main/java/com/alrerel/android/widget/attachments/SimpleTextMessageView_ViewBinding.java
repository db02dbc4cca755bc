/*
 * Fills the three view fields of a SimpleTextMessageView by looking up their ids in the source
 * view, and nulls them again in unbind. The constructor runs first; unbind works once, since it
 * clears target.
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
import com.alrerel.android.widget.SecondaryTextView;

public class SimpleTextMessageView_ViewBinding<T extends SimpleTextMessageView> implements Unbinder {
  protected T target;

  @UiThread
  public SimpleTextMessageView_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup fails, naming the field, if the id is missing or has another view type.
    target.mTextView = Utils.findRequiredViewAsType(source, R.id.message_content, "field 'mTextView'", SecondaryTextView.class);
    target.mStatusIcon = Utils.findRequiredViewAsType(source, R.id.status, "field 'mStatusIcon'", ImageView.class);
    target.mTimeStamp = Utils.findRequiredViewAsType(source, R.id.timestamp, "field 'mTimeStamp'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // target is null only after an earlier unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mTextView = null;
    target.mStatusIcon = null;
    target.mTimeStamp = null;

    this.target = null;
  }
}
