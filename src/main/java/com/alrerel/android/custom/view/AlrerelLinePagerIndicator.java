/*
 * Draws a row of equal-width bars, one per adapter page of a bound ViewPager, with the current
 * page's bar in the selected colour. setViewPager registers the view as the pager's page-change
 * listener. onPageSelected then records the new page and redraws, and all three page callbacks are
 * passed on to the optional listener. The page count is read again from the adapter on every draw.
 */
package com.alrerel.android.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.alrerel.android.R;

/**
 * Draws one line a page of the bound ViewPager across its width, the current page's line in the
 * theme colour.
 */
public class AlrerelLinePagerIndicator extends View implements AlrerelPageIndicator {

    private final Paint mPaintUnselected = new Paint();
    private final Paint mPaintSelected = new Paint();
    /**
     * Space between bars is 4dp in pixels, for example 8px at density 2.
     */
    private final float mGap;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;

    public AlrerelLinePagerIndicator(Context context) {
        this(context, null);
    }

    public AlrerelLinePagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaintUnselected.setColor(ContextCompat.getColor(context, R.color.gray));
        mPaintSelected.setColor(ContextCompat.getColor(context, R.color.alrerel_theme_color));
        mGap = 4 * getResources().getDisplayMetrics().density;
    }

    /**
     * Detaches from any previously bound pager first, so the old pager no longer drives this view.
     */
    @Override
    public void setViewPager(ViewPager view) {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = view;
        view.addOnPageChangeListener(this);
        mCurrentPage = view.getCurrentItem();
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    /**
     * Needs setViewPager to have been called first, since it moves the bound pager directly.
     */
    @Override
    public void setCurrentItem(int item) {
        mViewPager.setCurrentItem(item);
        mCurrentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
        // Nothing is drawn before a pager with an adapter is bound, or when the adapter has no
        // pages.
        if (count == 0) {
            return;
        }
        // Bars share the width left after padding and gaps: with 300px inner width, 4 pages and an
        // 8px gap, each bar is (300 - 24) / 4 = 69px, starting at 0, 77, 154 and 231.
        float width = (getWidth() - getPaddingLeft() - getPaddingRight() - mGap * (count - 1)) / count;
        for (int i = 0; i < count; i++) {
            float left = getPaddingLeft() + i * (width + mGap);
            canvas.drawRect(left, getPaddingTop(), left + width, getHeight() - getPaddingBottom(),
                    i == mCurrentPage ? mPaintSelected : mPaintUnselected);
        }
    }

    /**
     * Scrolling does not move the selected bar; it changes only when a page is selected.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
