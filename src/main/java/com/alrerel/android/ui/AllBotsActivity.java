/*
 * Shows the bot catalogue in two parts: a horizontal strip of premium bots above a sectioned list
 * of other bots. Two AsyncTaskLoaders query the local ORMLite database on a background thread. One
 * returns enabled non-premium bots sorted by display name, and the other returns enabled premium
 * bots sorted by an order column. Each Bot is paired with its contact in a TypeModel; the lists
 * holding these models are shared by reference with the adapters that draw them. EventBus events
 * either restart both loaders or patch one bot's avatar path. Taps route to a chat, a web channel
 * or the bot detail screen, depending on the contact's company and bot type.
 */
package com.alrerel.android.ui;

import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alrerel.android.R;
import com.alrerel.android.bots.BotsManager;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.events.BotImageDownloadedEvent;
import com.alrerel.android.events.bot.BotUpdatedEvent;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.bots.Bot;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.utils.BotAvatarManager;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.PrefHelper;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import de.greenrobot.event.EventBus;
import de.hdodenhof.circleimageview.CircleImageView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

/**
 * Implements the loader callbacks for the main list itself. The premium loader needs a second
 * callbacks object, because a Java class cannot implement LoaderCallbacks<List<Bot>> twice with
 * different bodies.
 */
public class AllBotsActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<List<Bot>>, AdapterView.OnItemClickListener {

    /**
     * Full class name, used as the log tag by LogUtils in the avatar update path.
     */
    private static final String  TAG               = AllBotsActivity.class.getName();

    /**
     * The two ids must differ so that initLoader and restartLoader address each loader separately
     * within the activity's LoaderManager.
     */
    private final int LOADER_ID                    = 3528;
    private final int LOADER_ID_PREMIUM            = 3529;

    /**
     * Replaced with a fresh instance each time the premium loader returns a non-empty list.
     */
    private PremiumBotListAdapter adapter;


    LinearLayout                                    mEmptyFileLayout;
    ListView                                        mBotsListView;
    BotsListAdapter                                 mBotListAdapter;
    BotSectionAdapter<TypeModel>                    mBotSectionAdapter;
    /**
     * The inflated list header that wraps mRecyclerView; it is hidden as a whole when there are no
     * premium bots.
     */
    View                                            mPremiumBotContainer;
    private RecyclerView                            mRecyclerView;

    ArrayList<TypeModel>                            mDefaultBotItems = new ArrayList<>();
    /**
     * Rows of the main list. The same list object is handed to BotsListAdapter, so clearing or
     * filling it here changes the adapter's rows directly. onItemClick indexes into it with
     * positions from the wrapped adapter.
     */
    List<TypeModel>                                 mBotList = new ArrayList<>();
    /**
     * Shared by reference with the current PremiumBotListAdapter in the same way as mBotList.
     */
    List<TypeModel>                                 mPremiumBotList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_bots);
        // Turning on the home-as-up affordance makes the toolbar arrow arrive as android.R.id.home
        // in onOptionsItemSelected.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.bots);
            actionBar.setSubtitle(R.string.bots_subtitle);
        }

        mEmptyFileLayout = (LinearLayout) findViewById(R.id.empty_file_layout);

        // Listen for Layer Bot Updates
        EventBus.getDefault().register(this);

        // Both callbacks use mBotsListView, mBotSectionAdapter, mPremiumBotContainer and
        // mRecyclerView, which are assigned a few lines below. Those assignments must stay in
        // onCreate.
        getLoaderManager().initLoader(LOADER_ID, null, this);
        // mPremiumBotsLoaderCallbacks is a field initialiser, so it already exists when the
        // activity instance is built and is non-null here.
        getLoaderManager().initLoader(LOADER_ID_PREMIUM, null, mPremiumBotsLoaderCallbacks);
        mBotsListView = (ListView) findViewById(R.id.bots_listview);
        mBotListAdapter = new BotsListAdapter(this);
        // The constructor inflates the section header layout once to check that R.id.title is a
        // TextView, and throws IllegalArgumentException if it is not. No company size has been set
        // yet, so the adapter starts with no sections.
        mBotSectionAdapter = new BotSectionAdapter<TypeModel>(this, mBotListAdapter, R.layout.all_bots_section_header, R.id.title);
        // getListHeaderView also assigns mRecyclerView as a side effect.
        mPremiumBotContainer = getListHeaderView();
        // The header is added before setAdapter runs in onLoadFinished, which older ListView
        // versions require. It occupies ListView position 0 and shifts every other position by
        // one, which onItemClick corrects for.
        mBotsListView.addHeaderView(mPremiumBotContainer);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow closes the screen; the item is still passed on to the superclass
        // afterwards.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only LOADER_ID is registered with this object, so the id and args are ignored.
     */
    @Override
    public Loader<List<Bot>> onCreateLoader(int id, Bundle args) {
        return new CompanyBotsLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<Bot>> loader, List<Bot> data) {

        // Clearing mBotList also empties BotsListAdapter's rows, because the adapter holds the
        // same list.
        mDefaultBotItems.clear();
        mBotList.clear();

        // A null or empty result shows the empty-state layout instead of the list.
        if (data != null && !data.isEmpty()) {
            mEmptyFileLayout.setVisibility(View.GONE);
            mBotsListView.setVisibility(View.VISIBLE);
            for (Bot entry : data) {
                Timber.d("" + entry.toString());
                // The contact is stored in the model for the click handlers and the row's try-it
                // button.
                AlrerelContact contact = BotsManager.getInstance().getAlrerelContact(entry);

                // Only bots whose company id is not the string "0" become list rows. getCompanyId
                // must not return null here, or equals throws.
                if (!entry.getCompanyId().equals("0")) {
                    mBotList.add(new TypeModel(entry, contact, entry.getDisplayName(), entry.getDescription()));
                } else {
                    if (contact.getType().equals("default_bot")) {
                    } else if (contact.getType().equals("inline")) {
                    }
                }
            }
        } else {
            mEmptyFileLayout.setVisibility(View.VISIBLE);
            mBotsListView.setVisibility(View.GONE);
        }

        Timber.d("company: " + mBotList.size() + " default: " + mDefaultBotItems.size());

        // This must be set before notifyDataSetChanged below, because findSections reads it to
        // decide whether to add the company header. For example, 5 company bots give one header at
        // position 0 and a count of 6.
        mBotSectionAdapter.setCompanyBotSize(mBotList.size());
        mBotListAdapter.setListItems(mBotList);

        // The adapter is reattached on every load; notifyDataSetChanged then rebuilds the section
        // map before the list asks for rows.
        mBotsListView.setAdapter(mBotSectionAdapter);
        mBotSectionAdapter.notifyDataSetChanged();
        mBotsListView.setOnItemClickListener(this);

    }

    @Override
    public void onLoaderReset(Loader<List<Bot>> loader) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Positions below the header count belong to the premium strip container and have no
        // model.
        if (position < mBotsListView.getHeaderViewsCount()) {
            return;
        }
        // Section headers are disabled in BotSectionAdapter.isEnabled, so only bot rows reach this
        // point. Trace with one list header and one section at 0: tapping ListView position 3
        // gives getIndexForPosition(3) = 2, and subtracting 1 header gives 1, which is the second
        // entry of mBotList.
        int itemposition = mBotSectionAdapter.getIndexForPosition(position);
        itemposition-=mBotsListView.getHeaderViewsCount();

        TypeModel model = mBotList.get(itemposition);
        AlrerelContact alternateContact;
        Intent intent;
        // Bots of the user's own company open directly. Any other company's bot opens its detail
        // screen.
        if (isMyCompany(model.contact)) {
            // The contact used from here on comes from ContactsManager's lookup by layer id, not
            // the one stored in the model. The lookup must return non-null for getBotType to be
            // called.
            alternateContact = ContactsManager.getInstance().getContactByLayerId(model.contact.getLayerId());
            Timber.e("Found Contact: %s", alternateContact);
            // A null bot type or "dev_managed" opens a chat; any other type opens the web channel
            // intent.
            if (alternateContact.getBotType() != null && !alternateContact.getBotType().equals("dev_managed")) {
                // Show web bot
                intent = ContactsManager.getInstance().getWebChannelIntent(alternateContact, this);
                startActivity(intent);
            } else {
                // Open Conversation
                ChatActivity.open(this, 101, alternateContact.getUuid(), alternateContact, true);
            }

        } else {
            // The detail screen receives the uuid and layer id of the contact found by layer id.
            alternateContact = ContactsManager.getInstance().getContactByLayerId(model.contact.getLayerId());
            Timber.e("Found Contact: %s", alternateContact);
            Intent botDetailIntent = new Intent(this, BotDetailActivity.class);
            botDetailIntent.putExtra("bot_uuid", alternateContact.getUuid());
            botDetailIntent.putExtra("bot_layer_id", alternateContact.getLayerId());
            startActivity(botDetailIntent);
        }

    }

    @Override
    protected void onDestroy() {
        // This matches the register call in onCreate, so the event bus stops delivering events to
        // this destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


    /**
     * Layer Bot List Update, refresh list view.
     */
    public void onEventMainThread(BotUpdatedEvent event) {
        // EventBus calls methods named onEventMainThread on the main thread. Restarting discards
        // each loader's cached result and reruns both queries, which rebuilds both lists through
        // their onLoadFinished callbacks.
        getLoaderManager().restartLoader(LOADER_ID, null, this);
        getLoaderManager().restartLoader(LOADER_ID_PREMIUM, null, mPremiumBotsLoaderCallbacks);
    }


    /**
     * Adapter for Bot List View.
     */
    public class BotsListAdapter extends BaseAdapter {

        private Context                mContext;
        private LayoutInflater         mInflater;
        private BotAvatarManager       mProfileImageManager;

        /**
         * Replaced by reference in setListItems; starts as an empty list so getCount is 0 before
         * the first load.
         */
        private List<TypeModel> mListItems;


        public BotsListAdapter(Context c) {
            mContext = c;
            mListItems = Lists.newArrayList();
            mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mProfileImageManager = new BotAvatarManager();
        }

        @Override
        public int getCount() {
            return mListItems.size();
        }

        /**
         * Scans linearly and updates only the first bot whose layer id matches. It notifies even
         * when nothing matched, so the visible rows redraw either way.
         */
        public void updateBotAvatarPath(String layerId, String path) {
            LogUtils.d(TAG, "Updating Bot List Avatar");
            for(TypeModel bot : mListItems) {
                if (bot.bot.getLayerId().equals(layerId)) {
                    bot.bot.setAvatarImagePath(path);
                    LogUtils.d(TAG, "Found: Updating Bot List Avatar (" + bot.bot.getDisplayName() + ")");
                    break;
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Keeps the caller's list object rather than copying it, so later changes to that list
         * show up on the next redraw.
         */
        public void setListItems(List<TypeModel> mListItems) {
            this.mListItems = mListItems;
            notifyDataSetChanged();
        }

        @Override
        public Object getItem(int position) {
            return mListItems.get(position);
        }

        /**
         * Every row reports id 0; BotSectionAdapter.getItemId forwards this value unchanged.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            // BotSectionAdapter shifts this adapter's view types by one, so ListView only hands
            // back a recycled bot row here, never a section header.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.all_bots_list_item, null);
            } else {
                view = convertView ;
            }

            final TypeModel model = mListItems.get(position);
            TextView botName = (TextView) view.findViewById(R.id.bot_name);
            botName.setText(model.title);

            TextView botDesc = (TextView) view.findViewById(R.id.bot_desc);
            botDesc.setText(model.description);

            CircleImageView botImage = (CircleImageView) view.findViewById(R.id.bot_image);
            // BotAvatarManager fills the image from the bot, showing the default drawable when
            // needed, sized to the conversation icon dimension in pixels.
            mProfileImageManager.getBotAvatarStoreUri(botImage, R.drawable.bot_defaultavatar, model.bot, getResources().getDimensionPixelSize(R.dimen.conversation_icon_size));
            // Both branches set the visibility so that a recycled row does not keep the previous
            // row's try-it state.
            if (!model.contact.getCompanyId().equals("0")) {
                view.findViewById(R.id.try_it).setVisibility(View.INVISIBLE);
            } else {
                view.findViewById(R.id.try_it).setVisibility(View.VISIBLE);
                view.findViewById(R.id.try_it).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Open a conversation with the bot
                        AlrerelContact alternateContact = ContactsManager.getInstance().getContactByLayerId(model.contact.getLayerId());
                        Timber.e("Found Contact: %s", alternateContact);
                        ChatActivity.open(AllBotsActivity.this, 101, alternateContact.getUuid(), alternateContact, true);
                    }
                });
            }
            return view;
        }
    }



    /**
     * Pairs a Bot with its contact and the text shown for it. The fields are package-private and
     * read directly by the adapters and click handlers. The title and description are fixed at
     * load time, while avatar changes go through the shared Bot object.
     */
    public class TypeModel {
        Bot           bot;
        String        title;
        String        description;
        AlrerelContact contact;

        public TypeModel(Bot bot, AlrerelContact contact, String title, String description) {
            this.bot          = bot;
            this.contact      = contact;
            this.title        = title;
            this.description  = description;
        }
    }

    /**
     * Wraps another BaseAdapter and inserts section header rows into it. mSections maps each
     * Section to its position in this adapter's own numbering. Each wrapped row's position equals
     * its wrapped index plus the number of headers before it. Every position-based call translates
     * through getIndexForPosition.
     */
    public static class BotSectionAdapter<T> extends BaseAdapter {

        static final String               TAG                      = BotSectionAdapter.class.getSimpleName();
        /**
         * Header rows use type 0, and the wrapped adapter's types are shifted up by one so the two
         * kinds never share recycled views.
         */
        private static final int          VIEW_TYPE_SECTION_HEADER = 0;

        private BaseAdapter               mListAdapter;
        /**
         * A LinkedHashMap keeps the sections in insertion order, which is also list order. Keys
         * use identity equality, since Section does not override equals.
         */
        private LinkedHashMap<Section, Integer> mSections;
        private Context                   mContext;
        private int                       mSectionHeaderLayoutId; // layout id for the section header view
        private int                       mSectionTitleTextViewId; // id of section title text view in the
        // header

        int                               mCompanyBotSize;
        /**
         * Only stored by setOtherBotSize; findSections does not read it.
         */
        int                               mOtherBotSize;
        /**
         * When either flag is true, getView leaves header texts unset.
         */
        private boolean                   mSearching;
        private boolean                   mMyCompanyShowing;


        /**
         * The argument checks run before any field is set. An invalid header layout fails here
         * rather than at the first draw.
         */
        public BotSectionAdapter(Context context, BaseAdapter listAdapter, int sectionHeaderLayoutId, int sectionTitleTextViewId) {

            if (context == null) {
                throw new IllegalArgumentException("context cannot be null.");
            }

            if (listAdapter == null) {
                throw new IllegalArgumentException("listAdapter cannot be null.");
            }

            if (!isTextView(context, sectionHeaderLayoutId, sectionTitleTextViewId)) {
                throw new IllegalArgumentException("sectionTitleTextViewId should be a TextView.");
            }

            mContext                 = context;
            mListAdapter             = listAdapter;
            mSectionHeaderLayoutId   = sectionHeaderLayoutId;
            mSectionTitleTextViewId  = sectionTitleTextViewId;

            mSections                = new LinkedHashMap<Section, Integer>();

            findSections();
        }

        /**
         * Inflates the header layout a single time just to test the view type. A missing id gives
         * null, which fails the instanceof test and makes the check false.
         */
        private boolean isTextView(Context c, int sectionHeaderLayoutId, int sectionTitleTextViewId) {
            boolean flag = false;
            View inflatedView = View.inflate(c, sectionHeaderLayoutId, null);
            View foundView = inflatedView.findViewById(sectionTitleTextViewId);

            if (foundView instanceof TextView) {
                flag = true;
            }

            return flag;
        }

        /**
         * For example, 5 wrapped rows and 1 section give 6.
         */
        @Override
        public int getCount() {
            int count = mListAdapter.getCount() + getSectionCount();
            return count;
        }

        /**
         * Header rows reuse their SectionHolder from the view tag. Bot rows translate the position
         * and delegate, passing convertView through, which is safe because view types are kept
         * apart.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            View v = convertView;
            SectionHolder h = null;
            switch (type) {
                case VIEW_TYPE_SECTION_HEADER:
                    if (v == null) {
                        v = View.inflate(mContext, mSectionHeaderLayoutId, null);
                        h = new SectionHolder();
                        h.titleTextView = (TextView) v.findViewById(mSectionTitleTextViewId);
                        h.sectionCountView = (TextView) v.findViewById(R.id.contacts_count);
                        v.setTag(h);
                    } else {
                        h = (SectionHolder) v.getTag();
                    }
                    break;

                default:
                    if (mListAdapter.getCount() > 0) {
                        int pos = getIndexForPosition(position);
                        if (pos < mListAdapter.getCount()) {
                            v = mListAdapter.getView(pos, convertView, parent);
                        }
                    }
            }

            // h is set only for header positions, so getSection returns a non-null Section here. A
            // count of 5 is passed both as the plural quantity and as the format argument.
            if (h != null && !mMyCompanyShowing && !mSearching) {
                String sectionName = sectionTitleForPosition(position);
                h.titleTextView.setText(sectionName);

                int count = getSection(position).count;

                String countString = mContext.getResources().getQuantityString(R.plurals.bot, count, count);
                h.sectionCountView.setText(countString);
            }

            return v;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Once any section exists, this returns false, which makes ListView consult isEnabled
            // row by row.
            return mListAdapter.areAllItemsEnabled() && mSections.size() == 0;
        }

        @Override
        public int getItemViewType(int position) {
            int typeView;

            int positionInCustomAdapter = getIndexForPosition(position);

            // A position is a header exactly when it appears as a value in mSections.
            if (mSections.values().contains(position)) {
                typeView = VIEW_TYPE_SECTION_HEADER;
            } else {
                typeView = mListAdapter.getItemViewType(positionInCustomAdapter) + 1;
            }

            return typeView;
        }

        @Override
        public int getViewTypeCount() {
            // The extra type accounts for section headers, matching the +1 shift in
            // getItemViewType.
            return mListAdapter.getViewTypeCount() + 1; // section header type count;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header positions are disabled, which keeps them from producing item clicks in the
            // activity.
            boolean flag = !mSections.values().contains(position)
                    && mListAdapter.isEnabled(getIndexForPosition(position));
            return flag;
        }

        @Override
        public Object getItem(int position) {
            return mListAdapter.getItem(getIndexForPosition(position));
        }

        @Override
        public long getItemId(int position) {
            return mListAdapter.getItemId(getIndexForPosition(position));
        }

        /**
         * Only stores the flags; a following notifyDataSetChanged is needed to redraw headers with
         * them.
         */
        public void setSectionFlags(boolean showingMyCompany, boolean isSearching) {
            mMyCompanyShowing = showingMyCompany;
            mSearching = isSearching;
        }

        /**
         * The cast requires the wrapped adapter to be a BotsListAdapter; any other type throws
         * ClassCastException. Notifying here also rebuilds the sections.
         */
        public void updateBotAvatarPath(String layerId, String path) {
            ((BotsListAdapter)mListAdapter).updateBotAvatarPath(layerId, path);
            notifyDataSetChanged();
        }

        /**
         * Takes effect at the next findSections, which runs from notifyDataSetChanged.
         */
        public void setCompanyBotSize(int size) {
            mCompanyBotSize = size;
        }

        public void setOtherBotSize(int size) {
            mOtherBotSize = size;
        }

        /**
         * This hides BaseAdapter's method, so any refresh of this adapter recomputes sections. The
         * order matters: the wrapped adapter is refreshed first, then the section map is rebuilt,
         * and only then is the ListView told to re-query counts and positions.
         */
        public void notifyDataSetChanged() {
            mListAdapter.notifyDataSetChanged();
            this.findSections();
            super.notifyDataSetChanged();
        }

        /**
         * Given the position within the entire adapter, return the position within the
         * wrapped adapter without counting the section headers
         *
         */
        public int getIndexForPosition(int position) {
            // Counts sections placed strictly before the position. With a section at 0, position 3
            // maps to 2 and position 1 maps to 0. Position 0 is the header itself and also maps to
            // 0.
            int nSections = 0;

            Set<Map.Entry<Section, Integer>> entrySet = mSections.entrySet();
            for (Map.Entry<Section, Integer> entry : entrySet) {
                if (entry.getValue() < position) {
                    nSections++;
                }
            }

            return position - nSections;
        }

        /**
         * Goes the other way, from a wrapped index to this adapter's position. With a section at
         * 0, index 0 hits the special case and gives 1, and index 2 counts one section below it
         * and gives 3.
         */
        public int getPlusIndex(int position) {
            int plusIndex;

            if (position == 0 && mSections.values().contains(position)) {
                plusIndex = position + 1;
            } else {
                int nSections = 0;

                Set<Map.Entry<Section, Integer>> entrySet = mSections.entrySet();
                for (Map.Entry<Section, Integer> entry : entrySet) {
                    if (entry.getValue() < position) {
                        nSections++;
                    }
                }

                plusIndex = position + nSections;
            }

            return plusIndex;
        }

        private void findSections() {

            int nSections        = 0;
            int size             = 0;

            // The map is rebuilt from scratch each time, so stale Section keys from the previous
            // load never remain.
            mSections.clear();

            // Example: 5 company bots give one entry, Section(count 5, ordinal 0, company title)
            // at position 0. The post-increment stores 0 before nSections becomes 1. A size of 0
            // leaves the map empty, so no header is shown.
            size = mCompanyBotSize;
            if (size > 0) {
                mSections.put(
                        new Section(
                                size,
                                nSections,
                                mContext.getString(R.string.company_bots)), nSections++
                );
            }
            if ((size > 0 && mListAdapter.getCount() > size) ||
                    mListAdapter.getCount() > 0) {
                mContext.getString(R.string.alrerel_bots);
            }
        }

        private int getSectionCount() {
            return mSections.size();
        }

        /**
         * Linear scan for an exact position match. It returns null for positions that hold no
         * header.
         */
        private String sectionTitleForPosition(int position) {
            String title = null;

            Set<Map.Entry<Section, Integer>> entrySet = mSections.entrySet();
            for (Map.Entry<Section, Integer> entry : entrySet) {
                if (entry.getValue() == position) {
                    title = entry.getKey().sectionTitle;
                    break;
                }
            }

            return title;
        }

        /**
         * Same scan as sectionTitleForPosition, but it returns the whole Section so the header can
         * show its count.
         */
        private Section getSection(int position) {
            Section section = null;

            Set<Map.Entry<Section, Integer>> entrySet = mSections.entrySet();
            for (Map.Entry<Section, Integer> entry : entrySet) {
                if (entry.getValue() == position) {
                    section = entry.getKey();
                    break;
                }
            }

            return section;
        }

        /**
         * sectionPos is the section's ordinal among the sections, while the map value holds its
         * list position.
         */
        private class Section {

            final int count;

            final int sectionPos;

            final String sectionTitle;

            Section(int count, int sectionPos, String sectionTitle) {
                this.count = count;
                this.sectionPos = sectionPos;
                this.sectionTitle = sectionTitle;
            }
        }

        static class MainHeaderHolder {

            public TextView titleTextView;
        }

        /**
         * Cached in the header view's tag so recycled headers skip findViewById.
         */
        static class SectionHolder {

            public TextView titleTextView;
            public TextView sectionCountView;
        }

        /**
         * The cast is unchecked; a wrong expected type fails with ClassCastException at the
         * caller's assignment.
         */
        public <T extends BaseAdapter> T getListAdapter() {
            return (T) mListAdapter;
        }
    }

    /**
     * Company Bots Loader
     */
    public static class CompanyBotsLoader extends AsyncTaskLoader<List<Bot>> {

        // Last delivered result.
        private List<Bot> mData;

        /**
         * The context is handed to AsyncTaskLoader.
         */
        public CompanyBotsLoader(Context context) {
            super(context);
        }

        /**
         * Selects rows whose type is not "premium" and whose disabled flag is false, in ascending
         * display_name order. Together with PremiumBotsLoader's query, this splits enabled bots
         * into premium and non-premium.
         */
        @Override
        public List<Bot> loadInBackground() {

            Timber.d("CompanyBotsLoader");
            // This method is called on a background thread and should generate a
            // new set of data to be delivered back to the client.
            List<Bot> botList = Lists.newArrayList();

            try {
                // Runs on the loader's worker thread, so the database is never read on the main
                // thread.
                Dao<Bot, ?> dao = DBHelper.getDao(Bot.class);
                QueryBuilder<Bot, ?> queryBuilder = dao.queryBuilder();

                // and() joins the clause before it with the one after, so both conditions must
                // hold.
                Where<Bot, ?> where = queryBuilder.where();

                where.ne("type", "premium");
                where.and().eq("disabled", false);


                // Order bots by name.
                queryBuilder.orderBy("display_name", true);
                // Logs the generated SQL text.
                Timber.d("CompanyBotsLoader " + queryBuilder.prepareStatementString());

                List<Bot> results = queryBuilder.query();
                // results may be null
                botList = Optional.fromNullable(results).or(new ArrayList<Bot>());
                Timber.d("CompanyBotsLoader done: " + botList.size());

            } catch (SQLException e) {
                // A SQLException is only printed; the empty list created above is returned, and
                // the activity then shows its empty state.
                e.printStackTrace();
            }

            return botList;
        }

        @Override
        public void deliverResult(List<Bot> data) {
            // After a reset, a late result is dropped instead of being delivered to the callbacks.
            if (isReset()) {
                // An async query came in while the loader is stopped.  We
                // don't need the result.
                releaseResources(data);
            } else {
                // The result is cached even while the loader is stopped, so onStartLoading can
                // hand it over later without a new query.
                List<Bot> oldData = mData;
                mData = data;

                if (isStarted()) {
                    // If the Loader is currently started, we can immediately
                    // deliver its results.
                    super.deliverResult(data);
                }

                // At this point we can release the resources associated with
                // 'oldData' if needed; now that the new result is delivered we
                // know that it is no longer in use.
                if (oldData != null && oldData != data) {
                    releaseResources(oldData);
                }
            }
        }

        /**
         * Handles a request to start the Loader.
         */
        @Override
        protected void onStartLoading() {
            // Delivers the cached list at once when the activity starts again, and queries again
            // only when the content changed or nothing is cached. restartLoader creates a new
            // loader whose cache is empty, so it always queries.
            if (mData != null) {
                // If we currently have a result available, deliver it
                // immediately.
                deliverResult(mData);
            }

            if (takeContentChanged() || mData == null) {
                // If the data has changed since the last time it was loaded
                // or is not currently available, start a load.
                forceLoad();
            }
        }

        /**
         * Handles a request to stop the Loader.
         */
        @Override
        protected void onStopLoading() {
            // Attempt to cancel the current load task if possible.
            cancelLoad();
        }

        /**
         * Handles a request to cancel a load.
         */
        @Override
        public void onCanceled(List<Bot> data) {
            // The result of a cancelled load is passed to releaseResources instead of being
            // delivered.
            super.onCanceled(data);
            releaseResources(data);
        }

        /**
         * Handles a request to completely reset the Loader.
         */
        @Override
        protected void onReset() {
            // Ensure the loader is stopped
            onStopLoading();

            // At this point we can release the resources associated with 'mData'.
            if (mData != null) {
                // Clearing the cache means the next start runs a fresh query.
                releaseResources(mData);
                mData = null;
            }

        }

        /**
         * Helper function to take care of releasing resources associated with an
         * actively loaded data set.
         */
        private void releaseResources(List<Bot> data) {
        }

    }

    /**
     * Follows the same caching and delivery lifecycle as CompanyBotsLoader. Only the query
     * differs: enabled bots of type "premium", in ascending order of the "order" column.
     */
    public static class PremiumBotsLoader extends AsyncTaskLoader<List<Bot>> {

        // Last delivered result.
        private List<Bot> mData;

        public PremiumBotsLoader(Context context) {
            super(context);
        }

        @Override
        public List<Bot> loadInBackground() {

            Timber.d("PremiumBotsLoader");
            // This method is called on a background thread and should generate a
            // new set of data to be delivered back to the client.
            List<Bot> botList = Lists.newArrayList();

            try {
                Dao<Bot, ?> dao = DBHelper.getDao(Bot.class);
                QueryBuilder<Bot, ?> queryBuilder = dao.queryBuilder();
                // Both conditions must hold: disabled is false and the type equals "premium".
                queryBuilder.where().eq("disabled", false).and().eq("type", "premium");

                // Order bots by their order column.
                queryBuilder.orderBy("order", true);

                List<Bot> results = queryBuilder.query();
                // results may be null
                botList = Optional.fromNullable(results).or(new ArrayList<Bot>());
                Timber.d("PremiumBotsLoader done: " + botList.size());

            } catch (SQLException e) {
                // On SQLException, an empty list is returned, which hides the premium container.
                e.printStackTrace();
            }

            return botList;
        }

        @Override
        public void deliverResult(List<Bot> data) {
            if (isReset()) {
                // An async query came in while the loader is stopped.  We
                // don't need the result.
                releaseResources(data);
            } else {
                List<Bot> oldData = mData;
                mData = data;

                if (isStarted()) {
                    // If the Loader is currently started, we can immediately
                    // deliver its results.
                    super.deliverResult(data);
                }

                // At this point we can release the resources associated with
                // 'oldData' if needed; now that the new result is delivered we
                // know that it is no longer in use.
                if (oldData != null && oldData != data) {
                    releaseResources(oldData);
                }
            }
        }

        /**
         * Handles a request to start the Loader.
         */
        @Override
        protected void onStartLoading() {
            if (mData != null) {
                // If we currently have a result available, deliver it
                // immediately.
                deliverResult(mData);
            }

            if (takeContentChanged() || mData == null) {
                // If the data has changed since the last time it was loaded
                // or is not currently available, start a load.
                forceLoad();
            }
        }

        /**
         * Handles a request to stop the Loader.
         */
        @Override
        protected void onStopLoading() {
            // Attempt to cancel the current load task if possible.
            cancelLoad();
        }

        /**
         * Handles a request to cancel a load.
         */
        @Override
        public void onCanceled(List<Bot> data) {
            super.onCanceled(data);
            releaseResources(data);
        }

        /**
         * Handles a request to completely reset the Loader.
         */
        @Override
        protected void onReset() {
            // Ensure the loader is stopped
            onStopLoading();

            // At this point we can release the resources associated with 'mData'.
            if (mData != null) {
                releaseResources(mData);
                mData = null;
            }

        }

        /**
         * Helper function to take care of releasing resources associated with an
         * actively loaded data set.
         */
        private void releaseResources(List<Bot> data) {
        }

    }


    /**
     * Callbacks for the premium bots loader.
     */
    private LoaderManager.LoaderCallbacks<List<Bot>> mPremiumBotsLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<Bot>>() {

        @Override
        public Loader<List<Bot>> onCreateLoader(int id, Bundle args) {
            // Only LOADER_ID_PREMIUM is registered with this object, so the id and args are
            // ignored.
            return new PremiumBotsLoader(AllBotsActivity.this);
        }

        @Override
        public void onLoadFinished(Loader<List<Bot>> loader, List<Bot> data) {
            // The previous PremiumBotListAdapter holds this same list, so its rows empty too until
            // the new adapter is set below.
            mPremiumBotList.clear();
            if (data != null && !data.isEmpty()) {
                for (Bot entry : data) {
                    Timber.d("Premium: " + entry.toString());
                    AlrerelContact contact = BotsManager.getInstance().getAlrerelContact(entry);
                    // Every premium bot is added with no company filter, unlike the main list.
                    mPremiumBotList.add(new TypeModel(entry, contact, entry.getDisplayName(), entry.getDescription()));

                }
            }

            // A new adapter is created for each non-empty result. An empty result hides the whole
            // header container, so the list starts directly with its own rows.
            if (!mPremiumBotList.isEmpty()) {
                mPremiumBotContainer.setVisibility(View.VISIBLE);
                adapter = new PremiumBotListAdapter(AllBotsActivity.this, mPremiumBotList);
                mRecyclerView.setAdapter(adapter);
            } else {
                mPremiumBotContainer.setVisibility(View.GONE);
            }
        }

        @Override
        public void onLoaderReset(Loader<List<Bot>> loader) {
        }
    };

    /**
     * Draws each premium bot as an avatar with the contact's first name. Tapping the avatar opens
     * the bot's detail screen.
     */
    public class PremiumBotListAdapter extends RecyclerView.Adapter<PremiumBotListAdapter.CustomViewHolder> {
        private List<TypeModel> feedItemList;
        private Context mContext;

        private BotAvatarManager mProfileImageManager;

        public PremiumBotListAdapter(Context context, List<TypeModel> feedItemList) {
            this.feedItemList = feedItemList;
            this.mContext = context;
            mProfileImageManager = new BotAvatarManager();
        }

        @Override
        public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // The item layout is inflated without attaching it to the RecyclerView, which attaches
            // it itself.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.premium_bot_list_item, null);
            CustomViewHolder viewHolder = new CustomViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(CustomViewHolder customViewHolder, int i) {
            TypeModel feedItem = feedItemList.get(i);
            mProfileImageManager.getBotAvatarStoreUri(customViewHolder.imageView, R.drawable.bot_defaultavatar, feedItem.bot, getResources().getDimensionPixelSize(R.dimen.conversation_icon_size));
            // A single listener is shared by all items. The holder stored in the tag lets it find
            // which item was tapped.
            customViewHolder.imageView.setOnClickListener(clickListener);
            customViewHolder.imageView.setTag(customViewHolder);
            customViewHolder.textView.setText(feedItem.contact.getFirstName());
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero items.
            return (null != feedItemList ? feedItemList.size() : 0);
        }

        /**
         * Only swaps the list; the caller must notify the adapter for the change to show.
         */
        public void setFeedItemList(List<TypeModel> feedItemList) {
            this.feedItemList = feedItemList;
        }

        public class CustomViewHolder extends RecyclerView.ViewHolder {
            protected CircleImageView imageView;
            protected TextView textView;

            /**
             * Views are looked up once per holder and reused on every bind.
             */
            public CustomViewHolder(View view) {
                super(view);
                this.imageView = (CircleImageView) view.findViewById(R.id.imageView);
                this.textView = (TextView) view.findViewById(R.id.textView);
            }
        }

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomViewHolder viewHolder = (CustomViewHolder) view.getTag();
                // The position is read at click time rather than captured at bind time, so it
                // follows later moves in the adapter.
                int i = viewHolder.getAdapterPosition();
                TypeModel model = feedItemList.get(i);
                Intent botDetailIntent = new Intent(AllBotsActivity.this, BotDetailActivity.class);
                // Unlike the main list, this uses the model's own contact without a new
                // ContactsManager lookup.
                botDetailIntent.putExtra("bot_uuid", model.contact.getUuid());
                botDetailIntent.putExtra("bot_layer_id", model.contact.getLayerId());
                startActivity(botDetailIntent);
            }
        };
    }

    /**
     * Besides returning the header, this assigns mRecyclerView, which the premium callbacks need
     * before they can set an adapter. The horizontal LinearLayoutManager makes premium bots scroll
     * sideways.
     */
    private View getListHeaderView() {
        View view = View.inflate(this, R.layout.premium_bots_list, null);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.premium_bots);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        return view;
    }

    /**
     * A null or empty company id never matches. For example, a contact with company "42" matches
     * only when the stored company id is also "42".
     */
    private boolean isMyCompany(AlrerelContact result) {
        String companyId = result.getCompanyId();
        return !TextUtils.isEmpty(companyId) && companyId.equals(PrefHelper.getCompanyId());
    }

    /**
     * Delivered on the main thread. The section adapter updates the matching Bot's avatar path and
     * then refreshes the list so the new image can load.
     */
    public void onEventMainThread(BotImageDownloadedEvent event) {
        LogUtils.d(TAG, "Bot Image Downloaded: " + event.getLayerId() + ": " + event.getPath());
        mBotSectionAdapter.updateBotAvatarPath(event.getLayerId(), event.getPath());

    }
}
