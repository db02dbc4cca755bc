/*
 * Builds a horizontal row of icon tabs, one per page of a bound ViewPager, and draws an accent
 * line under the current tab that slides while the pager scrolls. The pager's adapter doubles as
 * the IconTabProvider, which holds icons, tab ids, badges and the secret mode. The badge and mode
 * setters write to the provider and then call updateTabs, which reads every tab's icon and badge
 * back from it. Tapping a tab selects its page, and page callbacks are forwarded to an optional
 * delegate listener.
 */
package com.alrerel.android.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrerel.android.R;

/**
 * One icon tab a page of the bound ViewPager, each with a badge, and a line under the current
 * tab. Icons, badges and tab ids come from the pager's adapter, an IconTabProvider.
 */
public class AlrerelTabStrip extends LinearLayout {

    /**
     * Supplies per-position icons and view ids, and keeps the badge text, badge count and
     * secret-mode state that updateTabs reads back.
     */
    public interface IconTabProvider {
        int getPageIconResId(int position);

        void setSecretMode(boolean enable);

        void updateBadgeCount(int index, int badgeCount);

        void updateBadge(int index, String badge);

        String getBadge(int index);

        int getBadgeCount(int index);

        int getTabId(int index);
    }

    private final Paint mIndicatorPaint = new Paint();
    private final int mIndicatorHeight;
    private ViewPager mPager;
    private IconTabProvider mProvider;
    private ViewPager.OnPageChangeListener mDelegatePageListener;
    /**
     * Page and fraction from the last onPageScrolled call; together they place the indicator line.
     */
    private int mCurrentPosition;
    private float mCurrentPositionOffset;

    public AlrerelTabStrip(Context context) {
        this(context, null);
    }

    public AlrerelTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // A LinearLayout skips onDraw by default, so this call is needed for the indicator to be
        // drawn.
        setWillNotDraw(false);
        mIndicatorPaint.setColor(ContextCompat.getColor(context, R.color.alrerel_accent));
        mIndicatorHeight = Math.round(3 * getResources().getDisplayMetrics().density);
    }

    public void setViewPager(ViewPager pager) {
        if (mPager != null) {
            mPager.removeOnPageChangeListener(mPageListener);
        }
        mPager = pager;
        // The adapter must already be set and must implement IconTabProvider, or this cast fails.
        mProvider = (IconTabProvider) pager.getAdapter();
        mCurrentPosition = pager.getCurrentItem();
        pager.addOnPageChangeListener(mPageListener);
        // Tabs are rebuilt from scratch, so binding again replaces the old ones.
        removeAllViews();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            final int position = i;
            FrameLayout tab = new FrameLayout(getContext());
            tab.setId(mProvider.getTabId(i));
            // The icon is added first and the badge second; updateTabs finds them by these child
            // indexes.
            ImageView icon = new ImageView(getContext());
            icon.setScaleType(ImageView.ScaleType.CENTER);
            tab.addView(icon, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            TextView badge = new TextView(getContext());
            badge.setTextColor(Color.WHITE);
            badge.setTextSize(10);
            badge.setGravity(Gravity.CENTER);
            badge.setBackgroundResource(R.drawable.message_bubble_tab);
            tab.addView(badge, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPager.setCurrentItem(position);
                }
            });
            // Zero width with weight 1 gives every tab an equal share of the strip's width.
            addView(tab, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
        updateTabs();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mDelegatePageListener = listener;
    }

    /**
     * A null or empty badge hides it; the badge count shows when no badge text is set.
     */
    public void setBadge(int index, String badge) {
        mProvider.updateBadge(index, badge);
        updateTabs();
    }

    public void setBadgeCount(int index, int badgeCount) {
        mProvider.updateBadgeCount(index, badgeCount);
        updateTabs();
    }

    public void setSecretModeOn(boolean on) {
        mProvider.setSecretMode(on);
        setBackgroundColor(ContextCompat.getColor(getContext(), on ? R.color.secret_theme_color : R.color.white));
        updateTabs();
    }

    private void updateTabs() {
        for (int i = 0; i < getChildCount(); i++) {
            ViewGroup tab = (ViewGroup) getChildAt(i);
            ((ImageView) tab.getChildAt(0)).setImageResource(mProvider.getPageIconResId(i));
            // Only a null badge falls back to the count: null with count 3 shows "3", while an
            // empty string hides the badge even when the count is above zero.
            String badge = mProvider.getBadge(i);
            if (badge == null && mProvider.getBadgeCount(i) > 0) {
                badge = String.valueOf(mProvider.getBadgeCount(i));
            }
            TextView badgeView = (TextView) tab.getChildAt(1);
            badgeView.setText(badge);
            badgeView.setVisibility(TextUtils.isEmpty(badge) ? GONE : VISIBLE);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Skips drawing while the position has no tab, such as before any pager is bound.
        if (mCurrentPosition < getChildCount()) {
            View tab = getChildAt(mCurrentPosition);
            // The line keeps the tab's width and shifts by the scroll fraction: a 120px-wide tab
            // at left 240 with offset 0.25 gives a line from 270 to 390.
            float left = tab.getLeft() + mCurrentPositionOffset * tab.getWidth();
            canvas.drawRect(left, getHeight() - mIndicatorHeight, left + tab.getWidth(), getHeight(), mIndicatorPaint);
        }
    }

    private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Scroll updates alone drive the indicator, so onPageSelected below only forwards.
            mCurrentPosition = position;
            mCurrentPositionOffset = positionOffset;
            invalidate();
            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageScrollStateChanged(state);
            }
        }
    };
}
