/*
 * Binds EmojiView's five annotated view fields to views in a source hierarchy and later clears
 * them. The constructor looks up each id as a required view of the given type, so a missing or
 * mistyped view fails at that point, with the quoted field name in the message. unbind sets the
 * fields and its own target to null.
 */
package com.alrerel.android.widget;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alrerel.android.R;
import com.alrerel.android.custom.view.AlrerelLinePagerIndicator;

public class EmojiView_ViewBinding<T extends EmojiView> implements Unbinder {
  protected T target;

  @UiThread
  public EmojiView_ViewBinding(T target, View source) {
    this.target = target;

    target.mPager = Utils.findRequiredViewAsType(source, R.id.sticker_pager, "field 'mPager'", ViewPager.class);
    target.mEmojiPager = Utils.findRequiredViewAsType(source, R.id.emoji_pager, "field 'mEmojiPager'", ViewPager.class);
    target.mEmojisTabs = Utils.findRequiredViewAsType(source, R.id.emojis_tabs, "field 'mEmojisTabs'", ViewGroup.class);
    target.mPagerIndicator = Utils.findRequiredViewAsType(source, R.id.sticker_indicator, "field 'mPagerIndicator'", AlrerelLinePagerIndicator.class);
    target.ivEmojiTab0 = Utils.findRequiredViewAsType(source, R.id.emojiTab0, "field 'ivEmojiTab0'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind finds target already null and throws, so each binding can be cleared only
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mPager = null;
    target.mEmojiPager = null;
    target.mEmojisTabs = null;
    target.mPagerIndicator = null;
    target.ivEmojiTab0 = null;

    this.target = null;
  }
}
