/*
 * Shows a sequence of layouts one at a time, each filling the view, advancing after each slide's
 * own delay and stopping on the last. A Handler on the looper of the thread that creates the view
 * runs slideRunnable, which inflates the current slide, replaces the children, notifies the
 * listener and queues the next step. start restarts from the first slide; stop cancels anything
 * queued.
 */
package com.alrerel.android.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class LandingContentSliderView extends RelativeLayout {

	private OnSlideChangeListener mListener;
	ArrayList<SlideItem> mSlides = new ArrayList<>();
	int mCurrentSlidePosition = 0;
	Handler mHandler = new Handler();

	public LandingContentSliderView(Context context) {
		super(context);
		init(context);
	}

	public LandingContentSliderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LandingContentSliderView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
	}

	public interface OnSlideChangeListener {
		void onSlideChange(int slide_position, SlideItem slideItem);
	}

	public void setOnSlideChangeListener(OnSlideChangeListener listener) {
		mListener = listener;
	}

	/**
	 * Slides show in the order added; the delay is how long this slide stays before the next one
	 * appears.
	 */
	public void addSlide(int resource, int nextSlideWaitDelay) {
		mSlides.add(new SlideItem(nextSlideWaitDelay, resource));
	}

	public static class SlideItem {
		int delay, resource;

		public SlideItem(int d, int r) {
			delay = d;
			resource = r;
		}

		public int getDelay() {
			return delay;
		}

		public int getResource() {
			return resource;
		}
	}

	public void start() {
		// Removing first keeps a repeated start from running two chains at once.
		mHandler.removeCallbacks(slideRunnable);
		mCurrentSlidePosition = 0;
		mHandler.post(slideRunnable);
	}

	public void stop() {
		mHandler.removeCallbacks(slideRunnable);
		mHandler.removeCallbacksAndMessages(null);
	}

	Runnable slideRunnable = new Runnable() {
		public void run() {
			final SlideItem item = mSlides.get(mCurrentSlidePosition);
			View v;
			v = View.inflate(getContext(), item.getResource(), null);
			v.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			removeAllViews();
			addView(v);
			if (mListener != null) {
				mListener.onSlideChange(mCurrentSlidePosition, item);
			}
			// For example, delays 2000, 3000 and 500 show slide 0, then slide 1 after 2 s, then
			// slide 2 after 3 s more, then stop; the last slide's delay is never used.
			if (mCurrentSlidePosition < mSlides.size() - 1) {
				mCurrentSlidePosition++;
				mHandler.postDelayed(slideRunnable, item.getDelay());
			}
		}
	};
}
