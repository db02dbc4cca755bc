/*
 * Draws a thin horizontal progress bar over the top of an activity's content to track message
 * delivery. The bar is built in the constructor but is added to the window's decor view only on
 * the first setProgress call. After the first layout pass it is moved to 10 px above the content
 * view's top, and the layout listener removes itself. Each setProgress call shows the bar and
 * cancels any pending hide; a value of 100 or more, or -1, schedules it to hide 400 ms later.
 */
package com.alrerel.android.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.alrerel.android.R;
import com.alrerel.android.utils.AppUtils;

public class MessageDeliveryProgress {

	private ProgressBar mProgressBar;

	private Activity mActivity;

	/**
	 * Progress shown until a positive value arrives, out of a maximum of 100.
	 */
	private static final int INITIAL_PROGRESS = 40;

	private boolean mAttached;

	/**
	 * A single instance, so removeCallbacks in setProgress can cancel a hide that is already
	 * scheduled.
	 */
	private final Runnable mHideRunnable = new Runnable() {

		@Override
		public void run() {
			mProgressBar.setVisibility(View.GONE);
		}
	};

	public MessageDeliveryProgress(Activity activity) {
		mActivity = activity;
		prepareProgressBar();
	}

	private void prepareProgressBar() {
		mProgressBar = new ProgressBar(mActivity, null, android.R.attr.progressBarStyleHorizontal);
		// Width -1 is MATCH_PARENT; the height is 24 px.
		mProgressBar.setLayoutParams(new FrameLayout.LayoutParams(-1, 24));
		mProgressBar.setProgress(INITIAL_PROGRESS);
		mProgressBar.setMax(100);
		mProgressBar.setIndeterminate(false);
		mProgressBar.setProgressDrawable(mActivity.getResources().getDrawable(R.drawable.progress_horizontal_holo_no_background_light));
	}

	private void attachProgressBar() {

		final FrameLayout decorView = (FrameLayout) mActivity.getWindow().getDecorView();
		decorView.addView(mProgressBar);
		mAttached = true;

		ViewTreeObserver observer = mProgressBar.getViewTreeObserver();

		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
			public void onGlobalLayout() {
				View contentView = decorView.findViewById(android.R.id.content);
				mProgressBar.setY((contentView.getY() - 10));

				ViewTreeObserver localObserver = mProgressBar.getViewTreeObserver();
				if (AppUtils.hasJellyBean()) {
					localObserver.removeOnGlobalLayoutListener(this);
				} else {
					localObserver.removeGlobalOnLayoutListener(this);
				}
			}
		});
	}

	public void setProgress(int progress) {

		if (!mAttached) {
			attachProgressBar();
		}
		mProgressBar.removeCallbacks(mHideRunnable);
		if (mProgressBar.getVisibility() == View.GONE) {
			mProgressBar.setVisibility(View.VISIBLE);
		}

		// Zero and negative values keep the current progress, e.g. -1 leaves the last value on
		// screen but still schedules the hide.
		if (progress > 0) {
			mProgressBar.setProgress(progress);
		}

		if (progress >= 100 || progress == -1) {
			mProgressBar.postDelayed(mHideRunnable, 400);
		}
	}
}
