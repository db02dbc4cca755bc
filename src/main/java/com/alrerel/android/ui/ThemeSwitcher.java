/*
 * Recolors a support action bar and cross-fades from the previous background to the new one, and
 * can drive those changes from page selection on a tab strip. Each color change wraps the color in
 * a two-layer drawable. From the second change on, it also builds a transition from the last layer
 * drawable to the new one, and that new layer drawable becomes the start of the next fade. On API
 * 17 and up the drawable is set on the action bar directly. Below that it is attached through a
 * drawable callback, which re-applies it on each invalidation and schedules its frames on a
 * Handler. A ThemeProvider supplies the color, icon and title color for each page position.
 */
package com.alrerel.android.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.alrerel.android.R;
import com.alrerel.android.custom.view.AlrerelTabStrip;

/**
 * Simple helper class to make switching between action bar colors with a medium
 * transition animation which enhances the UX.
 * <p/>
 * To use it pass in an Activity with a support action bar.
 * Theme providers should provide colors based on position.
 *
 * It is also possible to pass in an AlrerelTabStrip from which you can bind the transition animation to
 * the underlying ViewPager
 */
public class ThemeSwitcher {

    private final ActionBar mActionBar;
    /**
     * Created with the constructing thread's Looper, so a ThemeSwitcher must be built on a thread
     * that has one, normally the UI thread; it runs the frames the drawable callback schedules
     * below API 17.
     */
    private final Handler mScheduler = new Handler();
    /**
     * The last layer drawable applied; null until the first color change, and that null decides
     * whether a change animates or not.
     */
    private Drawable mOldBackground = null;
    /**
     * The starting color, applied once by the constructor; afterwards it records the latest color
     * passed to changeBackgroundColor, even on APIs below 11 where nothing is drawn.
     */
    private int mCurrentColor = Color.parseColor("#27B0D0");
    private Drawable mSecretBackgroundDrawable = new ColorDrawable(Color.parseColor("#292D36"));
    private Drawable mAppBackgroundDrawable    = new ColorDrawable(Color.parseColor("#ffffff"));
    /**
     * The action bar's themed context, used to load drawables and to look up resource ids.
     */
    private Context mContext;

    private TextView mTitle;

    /**
     * The cast requires an AppCompatActivity; any other Activity type fails with a
     * ClassCastException before the null check. All field initializers, including drawableCallback
     * declared near the end, have run before this body, so the first changeBackgroundColor call
     * below API 17 already has a callback.
     */
    private ThemeSwitcher(Activity activity) {
        ActionBar actionbar =((AppCompatActivity) activity).getSupportActionBar();
        if (actionbar == null) {
            throw new IllegalArgumentException("ActionBar cant be null for ThemeSwitcher");
        }
        mActionBar = ((AppCompatActivity) activity).getSupportActionBar();
        mContext = mActionBar.getThemedContext();
        // Applies the start color with no fade because mOldBackground is still null, so every
        // later change has a previous drawable to fade from.
        changeBackgroundColor(mCurrentColor);
        // Looks up the platform's own title view id by name; getIdentifier returns 0 when no such
        // id exists.
        int titleId = mContext.getResources().getIdentifier("action_bar_title", "id", "android");
        mTitle = (TextView) ButterKnife.findById(activity, titleId);
    }


    /**
     * Factory for the private constructor; throws IllegalArgumentException when the activity has
     * no support action bar.
     */
    public static ThemeSwitcher newInstance(Activity activity) {
        return new ThemeSwitcher(activity);
    }

    public void changeBackgroundColor(@ColorInt int color) {
        if (Build.VERSION.SDK_INT >= 11) {
            android.graphics.drawable.Drawable colorDrawable = new ColorDrawable(color);
            android.graphics.drawable.Drawable bottomDrawable = mContext.getResources().getDrawable(R.drawable.transparent);
            // In a LayerDrawable later layers draw on top, so the transparent drawable at index 1
            // is painted over the color.
            android.graphics.drawable.LayerDrawable ld = new LayerDrawable(new android.graphics.drawable.Drawable[]{colorDrawable, bottomDrawable});
            if (mOldBackground == null) {

                // Below API 17 the first layer drawable is not set on the action bar here; it
                // reaches the bar only when it invalidates and the callback calls
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < 17) {
                    ld.setCallback(drawableCallback);
                } else {
                    mActionBar.setBackgroundDrawable(ld);
                }

            } else {

                // Example: once the constructor has applied the start color, a call with a new
                // color fades from the stored start layer to the new layer over 100 ms.
                TransitionDrawable td = new TransitionDrawable(new android.graphics.drawable.Drawable[]{mOldBackground, ld});
                // below API 17 the background is applied through the drawable callback
                if (Build.VERSION.SDK_INT < 17) {
                    td.setCallback(drawableCallback);
                } else {
                    mActionBar.setBackgroundDrawable(td);
                }
                td.startTransition(100);

            }
            // Only the plain layer drawable is stored, not the transition, so each fade starts
            // from the last color instead of nesting transitions inside each other.
            mOldBackground = ld;

            // toggle the title to force the action bar to redraw
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowTitleEnabled(true);

        }

        mCurrentColor = color;

    }

    /**
     * Currently does nothing.
     * @param color
     */
    public void changeTextColor(@ColorInt int color) {
    }

    public void changeIcon(@DrawableRes int iconRes) {
        mActionBar.setIcon(iconRes);
    }

    /**
     * Replaces the tab strip's page change listener. Each selection pulls the color, icon and
     * title color for that position from the provider, so the provider must answer for every page
     * index. Scroll callbacks are empty, so colors change once per selection and not gradually
     * while dragging.
     */
    public void attachToPager(final AlrerelTabStrip tabs, final ThemeProvider provider) {

        if (tabs == null || provider == null) {
            throw new IllegalArgumentException("Pager/ColorProvider instance cannot be null");
        }

        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                changeBackgroundColor(provider.getActionBarColor(position));
                changeIcon(provider.getActionBarIcon(position));
                changeTextColor(provider.getActionBarTitleColor(position));
                // Secret mode is on only when page index 3 is selected and is switched off for
                // every other index.
                tabs.setSecretModeOn(position == 3);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Provides action bar color, title color and icon hints for each position
      */
    public static interface ThemeProvider {
        /**
         * Each method receives the position passed to onPageSelected.
         */
        @ColorInt
        int getActionBarColor(int position);

        @ColorInt
        int getActionBarTitleColor(int position);

        @DrawableRes
        int getActionBarIcon(int position);
    }

    // the callback used to trigger redraws on background color change below API 17
    private android.graphics.drawable.Drawable.Callback drawableCallback = new android.graphics.drawable.Drawable.Callback() {
        // Called each time the drawable invalidates, such as on every transition frame; re-setting
        // it as the action bar background makes the bar redraw.
        @TargetApi(11)
        @Override
        public void invalidateDrawable(android.graphics.drawable.Drawable who) {
            ThemeSwitcher.this.mActionBar.setBackgroundDrawable(who);
        }

        @Override
        public void scheduleDrawable(android.graphics.drawable.Drawable who, Runnable what, long when) {
            // when is an uptime timestamp, which is what Handler.postAtTime expects.
            mScheduler.postAtTime(what, when);
        }

        @Override
        public void unscheduleDrawable(android.graphics.drawable.Drawable who, Runnable what) {
            // Removes the runnable from the shared Handler whichever drawable asked.
            mScheduler.removeCallbacks(what);

        }
    };

}
