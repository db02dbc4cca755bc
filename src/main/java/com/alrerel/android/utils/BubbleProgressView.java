/*
 * A progress bubble that inflates bubble_layout into itself, fills its background, image and text
 * from a ProgressManager.Bubble, and starts a frame animation as soon as it is built. Detaching
 * from the window stops the animation and unbinds ButterKnife.
 */
package com.alrerel.android.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.alrerel.android.R;

public class BubbleProgressView extends LinearLayout {

  Unbinder unbinder;
  private ImageView mImageView;
  private ImageView mBubbleProgress;
  private TextView mTextMessage;
  private LinearLayout mLayout;
  /**
   * Each constructor assigns this before init(), because initInjectView reads it and would fail on
   * null.
   */
  private ProgressManager.Bubble mBubble;

  public BubbleProgressView(Context context, ProgressManager.Bubble bubble) {
    super(context);
    mBubble = bubble;
    init();
  }

  public BubbleProgressView(Context context, AttributeSet attrs, ProgressManager.Bubble bubble) {
    super(context, attrs);
    mBubble = bubble;
    init();
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public BubbleProgressView(Context context, AttributeSet attrs, int defStyle, ProgressManager.Bubble bubble) {
    super(context, attrs, defStyle);
    mBubble = bubble;
    init();
  }

  private void init() {
    LayoutInflater inflater = LayoutInflater.from(getContext());
    View v = inflater.inflate(R.layout.bubble_layout, this);
    initInjectView(v);
  }

  private void initInjectView(View v) {
    unbinder = ButterKnife.bind(this);

    mImageView = ButterKnife.findById(v, R.id.image);
    mTextMessage = ButterKnife.findById(v, R.id.text_message);
    mBubbleProgress = ButterKnife.findById(v, R.id.bubble_progress_bar);
    mLayout = ButterKnife.findById(v, R.id.background);
    // -1 means no value is set: no background means the layout's own stays, and no image means the
    // ImageView is hidden.
    if (mBubble.getBackgroundColorResId() != -1) {
      mLayout.setBackgroundResource(mBubble.getBackgroundColorResId());
    }
    if (mBubble.getImageResourceId() == -1) {
      mImageView.setVisibility(GONE);
    } else {
      mImageView.setImageResource(mBubble.getImageResourceId());
    }
    // Empty or null text hides the message view, so no blank gap is left.
    if (!TextUtils.isEmpty(mBubble.getTextMessage())) {
      mTextMessage.setText(mBubble.getTextMessage());
    } else {
      mTextMessage.setVisibility(GONE);
    }
    showBubbleView(true);
  }

  private void showBubbleView(boolean show) {
    // The progress view's background must be an AnimationDrawable, or this cast throws.
    AnimationDrawable frameAnimation =
        (AnimationDrawable) mBubbleProgress.getBackground();
    if (show) {
      frameAnimation.start();
      mBubbleProgress.setVisibility(VISIBLE);
    } else {
      frameAnimation.stop();
      mBubbleProgress.setVisibility(INVISIBLE);
    }
  }


  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // The animation is stopped before unbinding, while the view is still reachable.
    showBubbleView(false);
    unbinder.unbind();
  }
}
