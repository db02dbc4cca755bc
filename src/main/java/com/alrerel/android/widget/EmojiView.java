/*
 * Builds a keyboard-like emoji panel: a pager of standard text emoji grids with six category tabs
 * and a backspace key, plus a sticker pager and indicator that start hidden. Construction inflates
 * the layout, binds the views, paints a vertical gradient background, builds the standard pager
 * adapter and then wires the tabs. The tabs read that adapter's page count, so those two steps
 * must run in that order. Taps leave through the EmojiListener given to the constructor: text
 * emoji go to onTextEmojiSelected, image emoji ids to onEmojiSelected and backspace to
 * onBackPressed. Page selection and tab highlighting are kept in step through
 * mEmojiTabLastSelectedIndex.
 */
package com.alrerel.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alrerel.android.R;
import com.alrerel.android.custom.view.AlrerelLinePagerIndicator;
import com.alrerel.android.model.Emoji;
import com.alrerel.android.model.EmojiBasic;
import com.alrerel.android.model.EmojiBollywood;
import com.alrerel.android.model.EmojiLol;
import com.alrerel.android.model.EmojiWalto;
import com.alrerel.android.ui.TitleCardViewActivity;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Ui;
import com.google.common.collect.Lists;
import com.rockerhieu.emojicon.EmojiconGridView;
import com.rockerhieu.emojicon.EmojiconRecentsGridView;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.rockerhieu.emojicon.emoji.Nature;
import com.rockerhieu.emojicon.emoji.Objects;
import com.rockerhieu.emojicon.emoji.People;
import com.rockerhieu.emojicon.emoji.Places;
import com.rockerhieu.emojicon.emoji.Symbols;

import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class EmojiView extends RelativeLayout {

    @BindView(R.id.sticker_pager)
    ViewPager mPager;
    @BindView(R.id.emoji_pager)
    ViewPager mEmojiPager;
    @BindView(R.id.emojis_tabs)
    ViewGroup mEmojisTabs;
    @BindView(R.id.sticker_indicator)
    com.alrerel.android.custom.view.AlrerelLinePagerIndicator mPagerIndicator;
    @BindView(R.id.emojiTab0)
    ImageView ivEmojiTab0;

    private PagerAdapter mEmojisAdapter;

    private EmojiPagesBasicAdapter waltoAdapter;
    private EmojiPagesBasicAdapter lolAdapter;
    private EmojiPagesBasicAdapter basicAdapter;
    private EmojiPagesBasicAdapter bollywoodAdapter;
    /**
     * Each category is split into consecutive pages of up to eight items, and the last page may be
     * shorter; for example, 20 items give pages of 8, 8 and 4.
     */
    private List<List<Emoji.Data>> mPagesBasic = Lists.partition(EmojiBasic.DATA, 8);
    private List<List<Emoji.Data>> mPagesLOL = Lists.partition(EmojiLol.DATA, 8);
    private List<List<Emoji.Data>> mPagesBollywood = Lists.partition(EmojiBollywood.DATA, 8);
    private List<List<Emoji.Data>> mPagesWalto = Lists.partition(EmojiWalto.DATA, 8);

    private EmojiListener mListener;

    /**
     * The listener is stored before init runs, so every tap path built there can reach it.
     */
    public EmojiView(Context context, AttributeSet attrs, int defStyle, EmojiListener listener) {
        super(context, attrs, defStyle);
        mListener = listener;
        init(context);
    }

    public EmojiView(Context context, AttributeSet attrs, EmojiListener listener) {
        super(context, attrs);
        mListener = listener;
        init(context);
    }

    public EmojiView(Context context, EmojiListener listener) {
        super(context);
        mListener = listener;
        init(context);
    }

    /**
     * The annotation covers the setBackground call, which the SDK check below guards at runtime;
     * older versions fall back to setBackgroundDrawable.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void init(Context context) {
        // Inflating into this view must come before binding, because binding looks up the
        // annotated fields among the inflated children.
        View v = inflate(context, R.layout.emoji_view, this);
        ButterKnife.bind(this);

        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                Ui.getColors(R.array.emoji_bg_colors));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(drawable);
        } else {
            setBackgroundDrawable(drawable);
        }
        ivEmojiTab0.setSelected(true);
        // This must run before setupEmojiTab, which sizes its tab array from
        // mEmojisAdapter.getCount().
        showStandardEmojis();
        setupEmojiTab(v);

        // The panel starts in standard emoji mode: the emoji pager and its tabs are shown, and the
        // sticker pager, the indicator and the other tab row are hidden.
        mEmojiPager.setVisibility(VISIBLE);
        mEmojisTabs.setVisibility(VISIBLE);
        mPager.setVisibility(GONE);
        mPagerIndicator.setVisibility(GONE);
        v.findViewById(R.id.emojiTabsLayout).setVisibility(GONE);
        showTitleCard("emoji");
    }

    /**
     * Swaps the first four visibilities set in init so the stickers show; it leaves the other tab
     * row hidden.
     */
    private void hideStandardEmojiView() {
        mEmojiPager.setVisibility(GONE);
        mEmojisTabs.setVisibility(GONE);
        mPager.setVisibility(VISIBLE);
        mPagerIndicator.setVisibility(VISIBLE);
    }

    /**
     * Page order here is the tab order: index 0 is the recents grid and indexes 1 to 5 are the
     * category grids, matching mEmojiTabs[0..5] in setupEmojiTab. Every category grid is handed
     * the same recents grid instance.
     */
    private void showStandardEmojis() {
        EmojiconRecentsGridView emojiconRecentsGridView = new EmojiconRecentsGridView(getContext(), null, mEmojiconListener);
        mEmojisAdapter = new EmojisPagerAdapter(Arrays.asList(
                emojiconRecentsGridView,
                new EmojiconGridView(getContext(), People.DATA, emojiconRecentsGridView, mEmojiconListener),
                new EmojiconGridView(getContext(), Nature.DATA, emojiconRecentsGridView, mEmojiconListener),
                new EmojiconGridView(getContext(), Objects.DATA, emojiconRecentsGridView, mEmojiconListener),
                new EmojiconGridView(getContext(), Places.DATA, emojiconRecentsGridView, mEmojiconListener),
                new EmojiconGridView(getContext(), Symbols.DATA, emojiconRecentsGridView, mEmojiconListener)));
    }

    // Emoji tab actions
    private View[] mEmojiTabs;

    /**
     * Field initializers run before the constructor body, so this listener is already set when
     * init builds the grids that receive it. Each tap forwards the emoji's text to
     * onTextEmojiSelected.
     */
    EmojiconGridView.OnEmojiconClickedListener mEmojiconListener = new EmojiconGridView.OnEmojiconClickedListener() {
        @Override
        public void onEmojiconClicked(Emojicon emojicon) {
            Timber.d("onEmojiconClicked: " + emojicon.getEmoji());
            mListener.onTextEmojiSelected(emojicon.getEmoji());
        }
    };

    private void setupEmojiTab(View view) {
        // The array is sized from the adapter's page count, and the six lookups below expect
        // exactly six pages.
        mEmojiTabs = new View[mEmojisAdapter.getCount()];
        mEmojiTabs[0] = view.findViewById(R.id.emojis_tab_0_recents);
        mEmojiTabs[1] = view.findViewById(R.id.emojis_tab_1_people);
        mEmojiTabs[2] = view.findViewById(R.id.emojis_tab_2_nature);
        mEmojiTabs[3] = view.findViewById(R.id.emojis_tab_3_objects);
        mEmojiTabs[4] = view.findViewById(R.id.emojis_tab_4_cars);
        mEmojiTabs[5] = view.findViewById(R.id.emojis_tab_5_punctuation);
        // Each tab moves the pager to its own index; the index is copied into a final local so
        // that each listener keeps its own value.
        for (int i = 0; i < mEmojiTabs.length; i++) {
            final int position = i;
            mEmojiTabs[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mEmojiPager.setCurrentItem(position);
                }
            });
        }
        // Tab 1 is highlighted in advance to match setCurrentItem(1) below.
        mEmojiTabs[1].setSelected(true);
        View backSpace = view.findViewById(R.id.emojis_backspace);
        // Backspace fires once on press, again after 1000 ms, and then every 50 ms while held.
        backSpace.setOnTouchListener(new RepeatListener(1000, 50, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onBackPressed();
            }
        }));
        // The listener is registered before setAdapter and setCurrentItem, so it receives any
        // selection callback those calls produce.
        mEmojiPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Moves the highlight from the last selected tab to the new one. The index starts
                // at -1, so the bounds check skips the deselect on the first call. Positions
                // outside 0 to 5 leave the tabs unchanged.
                if (mEmojiTabLastSelectedIndex != position) {
                    switch (position) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            if (mEmojiTabLastSelectedIndex >= 0 && mEmojiTabLastSelectedIndex < mEmojiTabs.length) {
                                mEmojiTabs[mEmojiTabLastSelectedIndex].setSelected(false);
                            }
                            mEmojiTabs[position].setSelected(true);
                            mEmojiTabLastSelectedIndex = position;
                            break;
                        default:
                            break;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mEmojiPager.setAdapter(mEmojisAdapter);
        // The pager opens on the first category page rather than on recents.
        mEmojiPager.setCurrentItem(1);
    }

    /**
     * Serves a fixed list of pre-built grids. instantiateItem adds a grid's rootView at index 0
     * and returns that same view as the page key, so isViewFromObject is an identity check and
     * destroyItem can remove the key directly. A page that is removed and added again reuses its
     * grid.
     */
    private static class EmojisPagerAdapter extends android.support.v4.view.PagerAdapter {
        private List<EmojiconGridView> views;

        public EmojisPagerAdapter(List<EmojiconGridView> views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = views.get(position).rootView;
            ((ViewPager) container).addView(v, 0);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            ((ViewPager) container).removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(android.view.View view, Object key) {
            return key == view;
        }
    }

    /**
     * One EmojiGrid is built up front for each page, so the count equals the number of pages.
     * Grids live as long as the adapter does, and destroyItem only detaches the view at that
     * position.
     */
    public class EmojiPagesBasicAdapter extends PagerAdapter {
        private List<EmojiGrid> grids = Lists.newArrayList();

        public EmojiPagesBasicAdapter(List<List<Emoji.Data>> pages) {
            super();

            for (List<Emoji.Data> pageItems : pages) {
                EmojiGrid grid = new EmojiGrid(getContext());
                // mListener is read when the adapter is built, so each grid keeps the listener the
                // view held at that moment.
                grid.setEmojiListener(mListener);
                grid.setEmojis(pageItems);
                grids.add(grid);
            }
        }

        @Override
        public int getCount() {
            return grids.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            EmojiGrid localView = grids.get(position);
            container.addView(localView);
            return localView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            EmojiGrid localView = grids.get(position);
            container.removeView(localView);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            // Null observers are ignored instead of being passed on to the base class.
            if (observer != null) {
                super.unregisterDataSetObserver(observer);
            }
        }
    }

    /**
     * Starts TitleCardViewActivity with the key as its "which" extra, but only when PrefHelper
     * says the card for that key should show; init calls it with "emoji".
     */
    private void showTitleCard(String which) {
        if (PrefHelper.shouldShowTitleCard(which)) {
            Intent intent = new Intent(getContext(), TitleCardViewActivity.class);
            intent.putExtra("which", which);
            getContext().startActivity(intent);
        }
    }

    /**
     * Receives the panel's output: onEmojiSelected gets an image emoji's id, onTextEmojiSelected
     * gets a standard emoji's text, and onBackPressed fires once for each backspace repeat.
     */
    public interface EmojiListener {
        public void onEmojiSelected(String id);
        public void onBackPressed();
        public void onTextEmojiSelected(String id);
    }

    /**
     * Index of the highlighted tab, where -1 means none yet. The initializer runs before the
     * constructor body, so the field already holds -1 before the pager can report a page.
     */
    private int mEmojiTabLastSelectedIndex = -1;

    /**
     * Adapter for a grid of image emoji: each cell shows its item's small drawable and reports the
     * item's id when tapped.
     */
    public class EmojiGridAdapter extends BaseAdapter {

        private List<Emoji.Data> mItems;

        public EmojiGridAdapter(List<Emoji.Data> items) {
            mItems = items;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the item's hashCode rather than its position, so equal items share an id.
            return mItems.get(position).hashCode();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Emoji.Data data = mItems.get(position);
            Drawable drawable = data.getDrawable(getContext(), data.getSmallResId());
            ImageView emoji;
            // A recycled view keeps its click listener and its size; only its id and image are
            // refreshed below.
            if (convertView != null) {
                emoji = (ImageView) convertView;
            } else {
                emoji = new ImageView(getContext()) {
                    @Override
                    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                        // The cell takes exactly the size the parent offers and ignores the
                        // drawable's own size.
                        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
                    }
                };
                emoji.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mListener != null) {
                            // The view id holds the cell's current position, which getView sets on
                            // every call, so a recycled cell reports the item it now shows.
                            String emojiId = mItems.get(view.getId()).getId();
                            mListener.onEmojiSelected(emojiId);
                        }
                    }
                });
                // A cell's size comes from the drawable of the item the view was first created
                // for, and recycled views keep that size.
                emoji.setLayoutParams(new AbsListView.LayoutParams(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
                emoji.setScaleType(ImageView.ScaleType.CENTER);
                emoji.setBackgroundResource(R.drawable.grid_selector);
            }

            // This must run for both new and recycled views, because the click listener reads the
            // position back from the id.
            emoji.setId(position);
            emoji.setImageDrawable(drawable);

            return emoji;
        }
    }

    /**
     * Repeats a click while a view stays pressed: one click on press, one after initialInterval,
     * then one every normalInterval until release. With 1000 and 50, a press held for 1.12 s
     * clicks at 0, 1000, 1050 and 1100 ms.
     */
    public static class RepeatListener implements OnTouchListener {
        private Handler handler = new Handler();

        private int initialInterval;
        private final int normalInterval;
        private final OnClickListener clickListener;

        private View downView;

        /**
         * Runs once per repeat. It clears pending posts tagged with the pressed view, schedules
         * itself again normalInterval later, then clicks. A null downView means the press has
         * ended, so it stops without rescheduling.
         */
        private Runnable handlerRunnable = new Runnable() {
            @Override
            public void run() {
                if (downView == null) {
                    return;
                }
                handler.removeCallbacksAndMessages(downView);
                handler.postAtTime(this, downView, SystemClock.uptimeMillis() + normalInterval);
                clickListener.onClick(downView);
            }
        };

        /**
         * @param initialInterval The interval after first click event
         * @param normalInterval  The interval after second and subsequent click
         *                        events
         * @param clickListener   The OnClickListener, that will be called
         *                        periodically
         */
        public RepeatListener(int initialInterval, int normalInterval,
                              OnClickListener clickListener) {
            // Both checks run before any field is set, and a zero interval is allowed.
            if (clickListener == null)
                throw new IllegalArgumentException("null runnable");
            if (initialInterval < 0 || normalInterval < 0)
                throw new IllegalArgumentException("negative interval");

            this.initialInterval = initialInterval;
            this.normalInterval = normalInterval;
            this.clickListener = clickListener;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // On down, the view is recorded as the token for scheduled posts, any pending
                    // repeat is dropped, the first repeat is scheduled and a click fires at once.
                    // Returning true consumes the gesture, so the later events of this press still
                    // reach this listener.
                    downView = view;
                    handler.removeCallbacks(handlerRunnable);
                    handler.postAtTime(handlerRunnable, downView, SystemClock.uptimeMillis() + initialInterval);
                    clickListener.onClick(view);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    // Releasing, cancelling or moving outside removes every post tagged with the
                    // view and clears downView, which also stops a repeat that is already running.
                    handler.removeCallbacksAndMessages(downView);
                    downView = null;
                    return true;
            }
            // Other actions, such as moves, are not handled here.
            return false;
        }
    }
}
