/*
 * Fills a TitleCardViewActivity's image field iv from the emojiTitleCard view in source, and
 * unbind sets it back to null once.
 */
package com.alrerel.android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alrerel.android.R;

public class TitleCardViewActivity_ViewBinding<T extends TitleCardViewActivity> implements Unbinder {
  protected T target;

  @UiThread
  public TitleCardViewActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.iv = Utils.findRequiredViewAsType(source, R.id.emojiTitleCard, "field 'iv'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // unbind needs a non-null target, and it sets target to null as its last step.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.iv = null;

    this.target = null;
  }
}
