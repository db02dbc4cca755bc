/*
 * Shows the user's conversation list as one tab of a pager-based screen, or as a picker when
 * another screen shares content. The fragment decides in onAttach which DataLoadStrategy to use,
 * and every later step goes through that strategy: building the view, feeding the ListView,
 * handling loader callbacks, item clicks, context menus, and start/stop hooks. The conversation
 * strategy loads mixed rows (conversations and broadcast senders) and opens chats or broadcast
 * cards when a row is tapped. The invite strategy lists contacts and tracks invite and SMS
 * progress through EventBus events. EventBus events and broadcasts restart the active strategy's
 * loader whenever the stored data changes.
 */
package com.alrerel.android.ui;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import com.alrerel.android.R;
import com.alrerel.android.broadcasts.BroadcastManager;
import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.controllers.ContactsController;
import com.alrerel.android.controllers.ConversationController;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.events.AlrerelContactSyncEvent;
import com.alrerel.android.events.CompanyAssignedEvent;
import com.alrerel.android.events.CompanyContactsEvent;
import com.alrerel.android.events.ContactInviteEvent;
import com.alrerel.android.events.InvitationFailureEvent;
import com.alrerel.android.events.InvitationSuccessEvent;
import com.alrerel.android.events.InviteConfirmationEvent;
import com.alrerel.android.events.UnreadCountChangedEvent;
import com.alrerel.android.events.conversation.TimeZoneChangedEvent;
import com.alrerel.android.model.ContactInvitation;
import com.alrerel.android.model.SearchResult;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.broadcasts.BroadcastSender;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.persist.db.conversations.Member;
import com.alrerel.android.ui.adapters.ConversationItemAdapter;
import com.alrerel.android.ui.adapters.ConversationShareItemAdapter;
import com.alrerel.android.ui.adapters.SearchResultAdapter;
import com.alrerel.android.ui.interfaces.AvatarIconListener;
import com.alrerel.android.ui.interfaces.MixedContentImpl;
import com.alrerel.android.ui.loaders.EmptyConversationLoader;
import com.alrerel.android.ui.loaders.MixedContentLoader;
import com.alrerel.android.utils.BundleBuilder;
import com.alrerel.android.utils.DebounceExecutor;
import com.alrerel.android.utils.DebouncerStore;
import com.alrerel.android.utils.DuplicateConvRemoverTask;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

import timber.log.Timber;

import uk.co.ribot.easyadapter.EasyAdapter;

/**
 * The fragment is the LoaderManager owner, the EventBus subscriber and the avatar click listener
 * handed to the conversation adapter. Most of its lifecycle methods forward to mStrategy, so
 * mStrategy must be assigned before the view is created.
 */
public class ConversationListFragment extends SearchableFragment implements Relodable, AvatarIconListener {

    /**
     * Set to true by onSearchOpened and to false by onSearchClosed and onStopSearch. It moves
     * together with the floating action button's visibility.
     */
    private boolean isSearchActive;

    static {
        Timber.tag("ConversationList");
    }

    /**
     * Returns the pager of whichever of the two tab hosts owns this fragment, or null under any
     * other activity, so callers must handle a null result.
     */
    public ViewPager getViewPager() {
        Activity activity = getActivity();
        return activity instanceof TabActivity ? ((TabActivity)activity).getViewPager() : activity instanceof ShareTabActivity ? ((ShareTabActivity)activity).getViewPager() : null;
    }

    @Nullable @BindView(R.id.layout) RelativeLayout mCorporateLayout;

    @Optional @OnClick(R.id.corporate_btn)
    public void clickOnCorporateLayout() {
        // Launches email verification with 1000 as the third argument. Once a CompanyAssignedEvent
        // arrives, the banner hides.
        Ui.startActivity(getActivity(), VerifyEmailActivity.class, 1000);
    }

   /**
    * Chosen in onAttach and then used by every lifecycle and UI callback. Its loader id keys all
    * initLoader and restartLoader calls.
    */
   DataLoadStrategy mStrategy;
   /**
    * Set to true only while mReloadReceiver asks the pager adapter to refresh; shouldReload reads
    * it during that pass.
    */
   boolean mReloadStrategy = false;
   /**
    * Read from the "for_share" argument in onActivityCreated. It switches the adapter type, the
    * action bar title, the floating button, and whether the host activity finishes after a chat
    * opens.
    */
   private boolean isForShareAction = false;
   /**
    * Read from the "for_group_only" argument. Nothing in the code shown here reads it afterwards.
    */
   private boolean isForGroupOnly = false;

    // Create LoaderCallbacks to load data
    @Override public void onAttach(Activity activity) {
        // onAttach runs before onCreateView, so picking the strategy here ensures it exists when
        // onCreateView asks it for the layout.
        super.onAttach(activity);
        setupSearch(1);

        long nonSecretChatsCount = 1L;

        Timber.d("Non Secret Conversation count: %d", nonSecretChatsCount);

        if (nonSecretChatsCount > 0) {
            PrefHelper.setConversationAvailable();
            mStrategy = new ConversationListStrategy();
        } else {
            mStrategy = new InviteListStrategy();
        }
    }


    /**
     * Applies the title and navigation settings only when this fragment is the current tab of a
     * TabActivity. Under a share host, or any other activity, it applies them every time. The
     * title depends on share mode.
     */
    @Override
    public void provideActionBarItems() {
        if (getActivity() != null) {

            if (getActivity() instanceof TabActivity) {
                TabActivity tabActivity = (TabActivity)getActivity();
                // Several tab fragments can be alive at the same time, so this early return stops
                // a background tab from overwriting the visible tab's action bar.
                if(!tabActivity.isCurrentFragment(getClass())) {
                    return ;
                }
            }
            AppCompatActivity activity = (AppCompatActivity) getActivity();

            ActionBar actionBar = activity.getSupportActionBar();
            if(actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                if(!isForShareAction)
                    actionBar.setTitle(R.string.tab_messages_text);
                else
                    actionBar.setTitle(R.string.select_contact);
            }
        }

    }

    /**
     * Returns -2 while mReloadStrategy is set, which happens only inside mReloadReceiver around
     * its notifyDataSetChanged call, and -1 at all other times.
     */
    @Override
    public int shouldReload() {
        return mReloadStrategy ? -2 : -1;
    }

    final int checkInternetCode = 2511;

    /**
     * Handles only request code 2511. RESULT_OK with no data shows an error alert, and result code
     * 5492 closes the host activity. Any other request code just falls through to super.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == checkInternetCode) {
            if (resultCode == Activity.RESULT_OK && data == null) {
                showAlert(R.string.not_update_title);
            }
            if (resultCode == 5492) {
                getActivity().finish();
            }
        }
    }

    /**
     * Shows a dialog with the generic error title and the given message resource.
     */
    private void showAlert(int msgResourceId) {
        Ui.alert(getActivity(), R.string.title_error, msgResourceId);
    }

    /**
     * Share-mode flags are read before loadData because setListView, which loadData calls, uses
     * isForShareAction to pick the adapter.
     */
    @Override public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            isForShareAction = getArguments().getBoolean("for_share");
            isForGroupOnly =  getArguments().getBoolean("for_group_only");
        }
        // In share mode the title is set right away, without the current-tab check that
        // provideActionBarItems makes.
        if (isForShareAction) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.select_contact);

        }

        // Binds the ListView to the strategy and starts its loader. The duplicate task runs
        // afterwards, and its DuplicateRemoved event can restart the loader once more.
        loadData();

        tryAndFixDuplicates();

        // Only the invite strategy needs either a pager refresh or a receiver that waits for the
        // first saved or received message, conversation update, or profile update.
        if (mStrategy instanceof InviteListStrategy) {
            long count = 1L;

            if (count > 0) {
                if (getViewPager() != null) {
                    PagerAdapter adapter = getViewPager().getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else {
                //Register receiver
                IntentFilter filter =
                        Ui.createIntentFilter(
                                "com.alrerel.action.MESSAGE_SAVED",
                                "com.alrerel.action.MESSAGE_RECEIVED",
                                "com.alrerel.action.CONVERSATION_UPDATED",
                                "com.alrerel.action.PROFILE_UPDATED");

                Ui.listenBroadcast(getActivity(), mReloadReceiver, filter);
            }
        }

        // Without this call, onCreateOptionsMenu is never invoked and the conversation_list menu
        // is never inflated.
        setHasOptionsMenu(true);
    }

    @Override public void onResume() {
        super.onResume();

        provideActionBarItems();

        // The corporate banner only belongs to the conversation strategy. It stays visible until
        // the company email is verified.
        if (mStrategy instanceof ConversationListStrategy) {
            if (PrefHelper.isCompanyEmailVerified()) {
                showCorporateLayout(false);
            } else {
                showCorporateLayout(true);
            }
        }
    }

    /**
     * Hides the list until the first load finishes. If setListShown throws IllegalStateException,
     * the trace is printed and loading continues. setListView must run before initLoader so the
     * adapter exists when the data arrives. initLoader reuses a live loader that has the same id,
     * so calling it again redelivers the cached result instead of loading again.
     */
    public void loadData() {
        try {
            setListShown(false);
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
        mStrategy.setListView(getListView());
        getLoaderManager().initLoader(mStrategy.getLoaderId(), null, mStrategy);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("ConvListFrag: OnCreate");
    }

    @Override public void onDestroy() {
        super.onDestroy();
        Timber.d("ConvListFrag: OnDestroy");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The returned layout comes from the strategy, so the conversation list and the invite
        // list use different layouts and header setup.
        return mStrategy.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Row clicks are not handled in the fragment; the strategy decides what a position means for
     * its adapter.
     */
    @Override public void onListItemClick(ListView l, View v, int position, long id) {
        mStrategy.onListItemClick(l, v, position, id);
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the conversation_list menu before super so that items from the superclass come
        // after it.
        inflater.inflate(R.menu.conversation_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }



    /**
     * EventBus registration here is paired with unregistration in onStop, so events are received
     * only while the fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        mStrategy.onStart();
        EventBus.getDefault().register(this);

        // A plain register() call in EventBus does not deliver sticky events, so a time-zone
        // change posted while the fragment was stopped is read here. It is removed after the
        // loader restarts so it does not trigger a second restart.
        TimeZoneChangedEvent zoneChangedEvent = EventBus.getDefault().getStickyEvent(TimeZoneChangedEvent.class);
        if (zoneChangedEvent != null) {
            getLoaderManager().restartLoader(mStrategy.getLoaderId(), null, this.mStrategy);
            EventBus.getDefault().removeStickyEvent(zoneChangedEvent);
        }
    }



    /**
     * Unsubscribes from events and the reload receiver before the strategy's own onStop, which
     * removes its EventBus subscription and SMS receiver.
     */
    @Override public void onStop() {
        EventBus.getDefault().unregister(this);
        Ui.unlistenBroadcast(getActivity(), mReloadReceiver);
        super.onStop();
        mStrategy.onStop();
    }

    /**
     * restartLoader drops the current load and runs a new one, so timestamps are formatted again
     * for the new zone.
     */
    public void onEventMainThread(TimeZoneChangedEvent event) {
        getLoaderManager().restartLoader(mStrategy.getLoaderId(), null, this.mStrategy);
    }

    /**
     * Reloads only once contacts report as synced; sync events reporting not-synced are ignored.
     */
    public void onEventMainThread(AlrerelContactSyncEvent event) {
        if (event.isAlrerelContactsSynced())
            getLoaderManager().restartLoader(mStrategy.getLoaderId(), null, this.mStrategy);
    }

    /**
     * Holds executors keyed by string, so every unread-count event reuses the executor stored
     * under "unread_count".
     */
    private DebouncerStore<String> mStore = new DebouncerStore<>();

    /**
     * Sends each unread-count change through the "unread_count" executor with a 500 argument
     * instead of restarting the loader directly on every event.
     */
    public void onEventMainThread(UnreadCountChangedEvent event) {
        DebounceExecutor executor = mStore.registerOrGetDebouncer("unread_count");

        executor.debounce(500, new Runnable() {
            @Override public void run() {
                // The screen may have closed within the window (a share target closes on a pick).
                if (isAdded()) {
                    getLoaderManager().restartLoader(mStrategy.getLoaderId(), null, ConversationListFragment.this.mStrategy);
                }
            }
        });
    }

    /**
     * A company assignment means the corporate prompt is no longer needed, so it is hidden as soon
     * as the event arrives.
     */
    public void onEventMainThread(CompanyAssignedEvent event) {
        showCorporateLayout(false);
    }

    /**
     * While search is open the floating button is hidden. Only the conversation strategy has a
     * button to toggle.
     */
    @Override public void onSearchOpened() {
        isSearchActive = true;
        if (mStrategy instanceof ConversationListStrategy) {
            ((ConversationListStrategy)mStrategy).hideFab();
        }
    }

    @Override public void onSearchClosed() {
        isSearchActive = false;
        if (mStrategy instanceof ConversationListStrategy) {
            ((ConversationListStrategy)mStrategy).showFab();
        }
    }

    /**
     * Called when a tapped row closes search, so the flag and button are restored exactly as in
     * onSearchClosed.
     */
    @Override protected void onStopSearch() {
        super.onStopSearch();
        isSearchActive = false;
        if (mStrategy instanceof ConversationListStrategy) {
            ((ConversationListStrategy)mStrategy).showFab();
        }
    }

    /**
     * true makes the banner VISIBLE and false makes it GONE, so a hidden banner takes no space in
     * the layout.
     */
    public void showCorporateLayout(boolean value) {
        mCorporateLayout.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        mStrategy.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Android dispatches a context-menu selection to every fragment in turn, so without the
        // visibility check a hidden tab in the pager could act on another tab's long-pressed row.
        return getUserVisibleHint() && mStrategy.onContextItemSelected(item);
    }

    /**
     * Runs the duplicate-conversation task with a single null argument; its DuplicateRemoved event
     * is handled below.
     */
    private void tryAndFixDuplicates() {
        DuplicateConvRemoverTask task = new DuplicateConvRemoverTask();
        task.execute((Void) null);
    }

    /**
     * Restarts the loader only when the task reports that it removed something, so a clean run
     * causes no extra reload.
     */
    public void onEventMainThread(DuplicateConvRemoverTask.DuplicateRemoved removed) {
        if (removed.shouldReload()) {
            getLoaderManager().restartLoader(mStrategy.getLoaderId(), null, ConversationListFragment.this.mStrategy);
        }
    }

    /**
     * Tapping a conversation avatar in the list opens its preview instead of opening the chat.
     */
    @Override
    public void onClick(Conversation conversation) {
        showAvatarPreview(conversation);
    }

    @Override
    public void onClick(AlrerelContact contact) {

    }

    /**
     * A broadcast sender's avatar opens the same preview used for conversations.
     */
    @Override
    public void onClick(BroadcastSender broadcastSender) {
        showAvatarPreview(broadcastSender);
    }

    /**
     * Contract between the fragment and its two strategies. The strategy is also the
     * LoaderCallbacks object given to LoaderManager, and getLoaderId keys its loader: 1450 for
     * conversations and 2345 for invites.
     */
    public interface DataLoadStrategy<T> extends LoaderManager.LoaderCallbacks<T> {

        int getLoaderId();

        View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

        void setListView(ListView lv);

        void onListItemClick(ListView l, View v, int position, long id);

        void onStart();

        void onStop();

        void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);

        boolean onContextItemSelected(MenuItem item);
    }

    /**
     * Non-static inner class: it reads the fragment's view and share flag, so configureFabButton
     * can only work after onCreateView has returned a view containing the button.
     */
    public abstract class AbstractFabButtonStrategy {

        FloatingActionButton fab;

        public void configureFabButton(ListView listView) {
            // Looked up in the fragment's root view. setListView calls this through afterListSet,
            // during loadData in onActivityCreated.
            fab = (FloatingActionButton) ButterKnife.findById(getView(), R.id.button_floating_action);
            // In share mode the button gets no listener and is hidden, because starting a new chat
            // makes no sense while the user is picking a share target.
            if (!isForShareAction ) {
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Timber.d("is syncing done?----->"+ PrefHelper.isContactsSynced());
                        // A new chat needs synced contacts. Until then a toast is shown, and
                        // ChatActivity opens with 107 only after sync.
                        if(PrefHelper.isContactsSynced())
                            ChatActivity.open(ConversationListFragment.this.getActivity(), 107, null, null, null);
                        else{
                            Toast.makeText(getActivity(), getString(R.string.contact_not_synced_msg), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }else{
                fab.setVisibility(View.GONE);
                fab.hide();
            }

        }

        /**
         * Checks share mode so that closing search never shows a button that share mode hid. The
         * null check covers calls made before configureFabButton has run.
         */
        public void showFab() {
            if(!isForShareAction)
                if(fab != null)
                fab.show();
        }

        public void hideFab(){
            if(fab != null)
                fab.hide();
        }
    }

    /**
     * Loads mixed rows (broadcast senders and conversations) and shows them with
     * ConversationItemAdapter, or in share mode with ConversationShareItemAdapter restricted to
     * conversations. While a search is active, the ListView may hold a SearchResultAdapter
     * instead, so most lookups below first check which adapter is current.
     */
    public class ConversationListStrategy
            extends AbstractFabButtonStrategy
            implements DataLoadStrategy<List<MixedContentImpl>> {
        private final String TAG = ConversationListStrategy.class.getName();
        /**
         * The list passed in by the fragment; it is also the one registered for context menus.
         */
        private ListView mListView;
        private BaseAdapter mAdapter;
        /**
         * Latest loaded rows, in display order. The position-based lookups and the deletions index
         * into this list, so it must stay aligned with the item adapter's rows.
         */
        private List<MixedContentImpl> mContents = Lists.newArrayList();

        /**
         * Row tapped most recently, with its position. They are kept until the next
         * onLoadFinished, which tells the adapter to reload that single item and then clears
         * tappedItem.
         */
        private MixedContentImpl tappedItem;
        private int tappedPosition;

        @Override
        public int getLoaderId() {
            return 1450;
        }

        /**
         * Passes share mode into the loader, so the loaded content can differ between picker and
         * tab use.
         */
        @Override public Loader<List<MixedContentImpl>> onCreateLoader(int id, Bundle bundle) {
            Timber.d("MCI: onCreateLoader");
            return new MixedContentLoader(getActivity(), isForShareAction);
        }

        @Override
        public void onLoadFinished(Loader<List<MixedContentImpl>> loader, List<MixedContentImpl> contents) {
            // A load refreshes the visible list, so the notification with id 2111101274 is
            // cancelled first.
            Ui.cancelNotificationIfAny(getActivity(), 2111101274);

            if (contents == null) {
                contents = Lists.newArrayList();
            }

            // The list is cleared and refilled, not replaced, because the item adapter built in
            // setListView was given this same list object.
            if (mContents != null && !mContents.isEmpty()) {
                mContents.clear();
            }

            mContents.addAll(contents);

            if(!isForShareAction) {
                // Normally setListView has already created the adapter; this branch covers a load
                // that finishes before setListView ran.
                if (mAdapter == null) {
                    mAdapter = new ConversationItemAdapter(getActivity(),
                            R.layout.conversation_list_item, contents);
                    ((ConversationItemAdapter) mAdapter).setAvatarIconListener(ConversationListFragment.this);
                }

                if (tappedItem != null) {
                    ((ConversationItemAdapter) mAdapter).reloadItem(tappedItem, tappedPosition);
                    tappedItem = null;
                }

                ((ConversationItemAdapter) mAdapter).setData(contents, this);

                // The adapter is attached only if the ListView has none yet, so a load that
                // finishes during search does not replace the search adapter.
                if (mListView != null) {
                    if (mListView.getAdapter() == null)
                        mListView.setAdapter(mAdapter);
                }

            } else {
                // Share mode builds a new adapter on every load from the filtered conversations,
                // and always sets it on the list.
                this.mAdapter = new ConversationShareItemAdapter(getActivity(), getConversationsOnly(mContents));
                if (mListView != null) {
                    mListView.setAdapter(mAdapter);
                }
            }


            Timber.d("0=> onLoadFinished");
            // The list should now be shown.
            try {
                // Shows the list without animation once data is present. If this throws
                // IllegalStateException, the trace is printed and the load is handled anyway.
                ConversationListFragment.this.setListShownNoAnimation(true);
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            }

            // With no rows at all, the empty-conversations text shows in place of the list.
            if (contents.isEmpty()) {
                setEmptyText(R.string.empty_conversations);
            }
        }

        /**
         * Replaces the rows in place rather than swapping the list, so any adapter holding
         * mContents sees the new order.
         */
        public void onContentUpdated(List<MixedContentImpl> contents) {
           mContents.clear();
           mContents.addAll(contents);
        }

        /**
         * Keeps only non-null rows of object type 1 and casts them, then copies them into a new
         * ArrayList. For example, [sender(type 0), convA(1), null, convB(1)] becomes [convA,
         * convB].
         */
        public List<Conversation> getConversationsOnly(List<MixedContentImpl> items) {
            return new ArrayList<>(FluentIterable.from(items).filter(new Predicate<MixedContentImpl>() {
                @Override public boolean apply(@Nullable MixedContentImpl input) {
                    // object type 1 is a conversation
                    return input != null && input.getObjectType() == 1;
                }
            }).transform(new Function<MixedContentImpl, Conversation>() {
                @Nullable @Override public Conversation apply(@Nullable MixedContentImpl input) {
                    return input != null ? (Conversation) input : null;
                }
            }).filter(Predicates.notNull()).toList());
        }

        /**
         * Resolves a position using the adapter currently on the list. With the item or share
         * adapter, it reads mContents and returns the row only if it is type 1. With the search
         * adapter, it returns the result's conversation. In every other case it returns null.
         */
        public Conversation getConversation(int pos) {
            if (getListView().getAdapter() instanceof ConversationItemAdapter
                || getListView().getAdapter() instanceof  ConversationShareItemAdapter
                    ) {
                MixedContentImpl item = mContents.get(pos);
                if(item.getObjectType() == 1)
                return (Conversation)item;
            }else if (getListView().getAdapter() instanceof  SearchResultAdapter) {
                SearchResult result = (SearchResult)getListView().getAdapter().getItem(pos);
                return result.getConversation();
            }
            return null;
        }

        /**
         * Same adapter-dependent lookup for broadcast senders. With the share adapter it always
         * returns null.
         */
        public BroadcastSender getBroadcastSender(int pos){
            if (getListView().getAdapter() instanceof ConversationItemAdapter) {
                MixedContentImpl item = mContents.get(pos);
                // object type 0 is a broadcast sender
                if(item.getObjectType() == 0)
                    return (BroadcastSender)item;

            } else if (getListView().getAdapter() instanceof  SearchResultAdapter) {
                SearchResultAdapter adapter =  (SearchResultAdapter)getListView().getAdapter();
                SearchResult result = (SearchResult)adapter.getItem(pos);
                return result.getBroadcast();

            }
            return null;
        }

        /**
         * Returns false under the share adapter, which is why the share-mode click path calls
         * getConversation directly instead of asking this method first.
         */
        public boolean isConversation(int pos){
            boolean isConv = false;
            if (getListView().getAdapter() instanceof ConversationItemAdapter) {
                MixedContentImpl item = mContents.get(pos);
                if(item.getObjectType() == 1) {
                    isConv = true;
                }
            } else if (getListView().getAdapter() instanceof SearchResultAdapter) {
                SearchResultAdapter adapter = (SearchResultAdapter) getListView().getAdapter();
                SearchResult result = (SearchResult) adapter.getItem(pos);

                // search result type 2 is a conversation
                if(result.getType() == 2)
                    isConv = true;
            }
            return isConv;
        }


        @Override public void onLoaderReset(Loader<List<MixedContentImpl>> loader) {
        }



        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The conversation layout is inflated through the fragment helper and is not attached
            // to the container.
            return inflateLayout(R.layout.fragment_conversation_list, container, false);
        }

        /**
         * The scroll listener has empty bodies. afterListSet wires the floating button, and a new
         * adapter over mContents is then set on the list.
         */
        @Override public void setListView(ListView lv) {
            mListView = lv;
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                }

                @Override public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });
            afterListSet();
            if(!isForShareAction) {
                mAdapter = new ConversationItemAdapter(getActivity(),
                        R.layout.conversation_list_item, mContents);
                ((ConversationItemAdapter) mAdapter).setAvatarIconListener(ConversationListFragment.this);
            }
            else
                mAdapter = new ConversationShareItemAdapter(getActivity(), getConversationsOnly(mContents));

            mListView.setAdapter(mAdapter);

            // Enables long-press on rows. The resulting onCreateContextMenu and
            // onContextItemSelected calls are forwarded back to this strategy by the fragment.
            registerForContextMenu(mListView);
        }

        /**
         * Search rows are recognized by their item type. Any other row is recorded as tappedItem
         * for the next load, and its unread badge is cleared immediately before navigation.
         */
        @Override public void onListItemClick(ListView l, View v, int position, long id) {
            if (l.getAdapter().getItem(position) instanceof SearchResult) {
                handleSearchListClick(l, v, position, id);
            } else {
                // Reads from mAdapter, not from l's adapter, so the position refers to the
                // strategy's own rows.
                tappedItem = (MixedContentImpl)mAdapter.getItem(position);
                tappedPosition = position;
                if (mAdapter instanceof ConversationItemAdapter) {
                    ConversationItemAdapter adapter = (ConversationItemAdapter) mAdapter;
                    adapter.clearUnreadCount(position);
                }

                // Outside share mode a row is either a conversation or a broadcast sender. In
                // share mode only conversations exist in the share adapter.
                if(!isForShareAction){
                    if(isConversation(position)) {
                        Conversation c = getConversation(position);
                        if (c != null) {
                            handleConversationClick(c);
                        }
                    }else{
                        BroadcastSender bs = getBroadcastSender(position);
                        if(bs != null){
                            handleBroadcastClick(bs);
                        }
                    }

                }else{
                    Conversation c = getConversation(position);
                    if (c != null) {
                        handleConversationClick(c);
                    }
                }
            }
        }

        /**
         * Dispatches on result type using the mapping in the comment below. Each branch skips a
         * result whose payload is null, and any other type does nothing.
         */
        private void handleSearchListClick(ListView lv, View v, int position, long id) {
            ListAdapter adapter = lv.getAdapter();
            SearchResult result = (SearchResult) adapter.getItem(position);
            // result types: 1 contact, 2 conversation, 3 broadcast, 4 message
            if (result.getType() == 1) {
                AlrerelContact contact = result.getContact();
                if (contact != null) {
                    handleContactClick(contact);
                }
            } else if (result.getType() == 2) {
                Conversation conversation = result.getConversation();
                if (conversation != null) {
                    handleConversationClick(conversation);
                }
            } else if (result.getType() == 3) {
                BroadcastSender broadcast = result.getBroadcast();
                if (broadcast != null) {
                    handleBroadcastClick(broadcast);
                }
            } else if (result.getType() == 4) {
                ChatMessage chatMessage = result.getMessage();
                if (chatMessage != null) {
                    handleMessageclick(chatMessage);
                }
            }
        }

        /**
         * Closes search first. In share mode it takes the pending share intent and then consumes
         * it on the activity, so the same intent cannot be sent twice.
         */
        private void handleContactClick(AlrerelContact contact) {
            onStopSearch();

            Intent shareIntent = null;

            if (isForShareAction) {
                ShareTabActivity tabActivity =  (ShareTabActivity)getActivity();
                shareIntent = tabActivity.getShareIntent();
                tabActivity.consumeShareIntent();
            }
            if (contact != null) {

                // Called before the isAlrerelUser and getEmail checks, so those checks see the
                // contact's email and phone details.
                contact.teleportEmailAndPhones();
                if (contact.isAlrerelUser()) {
                    // Alrerel users are opened through their alternate contact, and its uuid names
                    // the chat.
                    AlrerelContact contact1 = ContactsManager.getInstance().findAlternateContact(contact, false);
                    Timber.e("Alternate Contact: %s", contact1);
                    ChatActivity.open(getActivity(), contact1.getUuid(), contact1, false, null, shareIntent);

                    if(isForShareAction)
                    getActivity().finish();
                } else if (contact.getEmail() != null) {
                    // Contacts that are not users but have an email open a chat with 106. Contacts
                    // with neither are sent into the invite flow with 11.
                    ChatActivity.open(getActivity(), 106, contact.getUuid(), contact);
                } else {
                    new ContactInvitation(getActivity()).initialInvite(contact, 11);
                }
            }
        }

        /**
         * Opens the chat that holds a found message. It passes the message id and the current
         * search query in a bundle, so the chat can locate the hit.
         */
        private void handleMessageclick(ChatMessage message) {
            onStopSearch();

            Timber.d("Message: %s", message.toString());
            Conversation c = message.getConversation();
            List<Member> members = c.getMembersList();
            Intent shareIntent = null;

            if (isForShareAction) {
                ShareTabActivity a =  (ShareTabActivity)getActivity();
                shareIntent = a.getShareIntent();
                a.consumeShareIntent();
            }
            // Group chats open by conversation uuid with 102. One-to-one chats open by contact, as
            // below.
            if (c.isGroup()) {
                Bundle bundle = new Bundle();
                bundle.putString("message_id", String.valueOf(message.getId()));
                bundle.putString("search_query", query);
                ChatActivity.open(getActivity(), 102, c.getUuid(), c.getConvName(), String.valueOf(c.getId()), shareIntent, bundle);

                if(isForShareAction)
                    getActivity().finish();
            } else {
                // If the message has no contact, the first member stored for the conversation
                // supplies it.
                AlrerelContact contact = message.getContact();
                if(contact == null) {
                    List<Member> members1 = ConversationManager.getInstance().getMembersOfConversation(String.valueOf(c.getId()));
                    Member member = members1.get(0);
                    contact = member.getContact();
                }

                if (contact != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("message_id", String.valueOf(message.getId()));
                    bundle.putString("search_query", query);

                    // The contact's uuid is overwritten with the conversation uuid, so the chat
                    // opened below is keyed by this conversation.
                    contact.setUuid(c.getUuid());

                    ChatActivity.open(getActivity(), c.getUuid(), contact, c.isGroup(), String.valueOf(c.getId()), shareIntent, bundle);

                    if(isForShareAction)
                        getActivity().finish();
                }
            }
        }

        /**
         * Closes search, then opens the conversation. Groups use the group variant with 102.
         * One-to-one chats use the first member's contact, and nothing opens when there is no
         * contact.
         */
        private void handleConversationClick(Conversation c) {
            onStopSearch();

            Timber.d("Conversation: %s", c.toString());
            List<Member> members = c.getMembersList();
            Intent shareIntent = null;

            if (isForShareAction) {
                ShareTabActivity tabActivity =  (ShareTabActivity)getActivity();
                shareIntent = tabActivity.getShareIntent();
                tabActivity.consumeShareIntent();
            }
            if (c.isGroup()) {

                ChatActivity.open(getActivity(), 102, c.getUuid(), c.getConvName(), String.valueOf(c.getId()), shareIntent);

                if(isForShareAction)
                    getActivity().finish();

            } else {
                AlrerelContact contact = null;
                if (!members.isEmpty()) {
                    contact = members.get(0).getContact();
                }
                if (contact != null) {


                    // Bots whose type is "default_bot" and whose bot type is non-null and not
                    // "dev_managed" open their web channel intent instead of ChatActivity. Any
                    // exception from that is printed, and no screen opens.
                    if(contact.getType().equals("default_bot") &&
                            contact.getBotType() != null && !contact.getBotType().equals("dev_managed")){
                        try {
                            final Intent intent = ContactsManager.getInstance().getWebChannelIntent(contact, getActivity());
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else {
                        ChatActivity.open(getActivity(), c.getUuid(), contact, c.isGroup(), String.valueOf(c.getId()), shareIntent);
                        if(isForShareAction)
                            getActivity().finish();

                    }
                }
            }
        }

        /**
         * The sender is wrapped with Parceler under the "sender" key so BroadcastCardActivity can
         * unwrap it.
         */
        private void handleBroadcastClick(BroadcastSender sender) {
            Ui.startActivity(getActivity(), BroadcastCardActivity.class, BundleBuilder.parcel("sender", Parcels.wrap(sender)));
        }


        @Override public void onStart() {
        }

        @Override public void onStop() {

        }

        /**
         * Called from setListView before the adapter is set, once the fragment view exists.
         */
        private void afterListSet() {
            // Initiate for FabButton clicks
            configureFabButton(mListView);

        }

        /**
         * Inflates the full menu and then removes entries that do not apply. Groups lose "view
         * contact", and one-to-one chats lose the group entries. The pin or unpin entry that
         * matches the current state is removed. Broadcast rows lose all five, which leaves the
         * delete entry.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            getActivity().getMenuInflater().inflate(R.menu.conversation_context_menu, menu);
            if(isConversation(info.position)) {
                Conversation conversation = getConversation(info.position);
                if (conversation.isGroup()) {
                    menu.removeItem(R.id.context_menu_view_contact);
                } else {
                    menu.removeItem(R.id.context_menu_view_group);
                    menu.removeItem(R.id.context_menu_group_settings);
                }

                if (conversation.isPinned()) {
                    menu.removeItem(R.id.context_menu_pin);
                } else {
                    menu.removeItem(R.id.context_menu_unpin);
                }
            }else{
                //means broadcast
                menu.removeItem(R.id.context_menu_view_contact);
                menu.removeItem(R.id.context_menu_view_group);
                menu.removeItem(R.id.context_menu_group_settings);
                menu.removeItem(R.id.context_menu_pin);
                menu.removeItem(R.id.context_menu_unpin);
            }
        }

        /**
         * Returns false for ids it does not handle, so the menu system keeps looking for a
         * handler. Delete is routed to the conversation path or the broadcast path depending on
         * the row type.
         */
        @Override
        public boolean onContextItemSelected(MenuItem item) {

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            boolean result = true;

            switch (item.getItemId()) {
                case R.id.context_menu_view_contact: {
                    showProfile(getConversation(info.position));
                    break;
                }
                case R.id.context_menu_view_group: {
                    viewPeopleInGroup(getConversation(info.position));
                    break;
                }
                case R.id.context_menu_group_settings: {
                    openConversationSettings(getConversation(info.position));
                    break;
                }
                case R.id.context_menu_delete_conv: {
                    if(isConversation(info.position))
                        deleteConversation(info.position);

                    else
                        deleteBroadcast(info.position);
                    break;
                }
                case R.id.context_menu_pin:
                case R.id.context_menu_unpin: {
                    pinUnPinControl(info);
                    break;
                }
                default: {
                    result = false;
                }
            }
            return result;
        }

        /**
         * Asks for confirmation first. On the positive button, the row is removed at the same
         * position from mContents and the item adapter, which keeps them aligned. The stored
         * conversation is then deleted using the id captured before removal. The dialog is
         * dismissed for any button.
         */
        private void deleteConversation(final int position) {
            if (!mContents.isEmpty()) {
                final Conversation c = getConversation(position);
                if (c != null) {
                    Ui.confirmDelete(getActivity(),
                            getResources().getString(R.string.clear_conversation_text),
                            new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        long convId = c.getId();

                                        if (getListView().getAdapter() instanceof ConversationItemAdapter) {
                                            mContents.remove(position);
                                            ((ConversationItemAdapter) mAdapter).remove(position);
                                            mAdapter.notifyDataSetChanged();
                                        } else if (getListView().getAdapter() instanceof SearchResultAdapter) {
                                            SearchResultAdapter adapter = (SearchResultAdapter) getListView().getAdapter();
                                            adapter.remove(position);
                                            adapter.notifyDataSetChanged();
                                        }

                                        ConversationManager.getInstance().deleteConversation(convId, null);
                                    }
                                    dialog.dismiss();
                                }
                            }

                    );

                }
            }
        }

        /**
         * Mirrors deleteConversation for broadcast senders, deleting through BroadcastManager by
         * the sender id captured before the dialog opens.
         */
        private void deleteBroadcast(final int position) {
            if (!mContents.isEmpty()) {

                final BroadcastSender bs = getBroadcastSender(position);
                if (bs != null) {
                    Ui.confirmDelete(getActivity(),
                            getResources().getString(R.string.clear_broadcast_text),
                            new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        if (getListView().getAdapter() instanceof ConversationItemAdapter) {
                                            mContents.remove(position);
                                            ((ConversationItemAdapter) mAdapter).remove(position);
                                            mAdapter.notifyDataSetChanged();
                                        } else if (getListView().getAdapter() instanceof SearchResultAdapter) {
                                            SearchResultAdapter adapter = (SearchResultAdapter) getListView().getAdapter();
                                            adapter.remove(position);
                                            adapter.notifyDataSetChanged();
                                        }

                                        BroadcastManager.getInstance().deleteBroadcast(bs.getId());
                                    }
                                    dialog.dismiss();
                                }
                            }

                    );

                }
            }
        }

        /**
         * Passes the current action bar title along only when it is non-empty, and always passes
         * the conversation uuid.
         */
        protected void openConversationSettings(Conversation conv) {
            Intent intent = new Intent(getActivity(), GroupSettingsActivity.class);
            final ActionBar actionbar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionbar != null) {
                String title = actionbar.getTitle().toString();

                if (!TextUtils.isEmpty(title)) {
                    intent.putExtra("title", title);
                }
            }

            intent.putExtra("convUuid",conv.getUuid());

            startActivity(intent);
        }

        /**
         * Takes the first member from getMembersList, or from getMembersAsList when the first list
         * is null or empty. If neither list has a member, no screen opens.
         */
        private void showProfile(Conversation conversation) {
            Member member = null;

            if (conversation.getMembersList() != null && !conversation.getMembersList().isEmpty()) {
                member = FluentIterable.from(conversation.getMembersList()).first().get();
            } else if (conversation.getMembersAsList() != null && !conversation.getMembersAsList().isEmpty()) {
                member = FluentIterable.from(conversation.getMembersAsList()).first().get();
            }

            if (member != null) {
                AlrerelContact contact = member.getContact();

                Ui.startActivity(getActivity(), ContactDetailsActivity.class,
                        new BundleBuilder()
                                .putLong("contact_id", contact.getId())
                                .build());
            }
        }

        /**
         * Sends the conversation id as a string, its uuid, and the members' contacts converted to
         * a parcelable list.
         */
        private void viewPeopleInGroup(Conversation conversation) {
            Intent intent = new Intent(getActivity(), ConversationPeopleActivity.class);
            intent.putExtra("conversation_id", String.valueOf(conversation.getId()));
            intent.putExtra("convUuid", conversation.getUuid());
            intent.putParcelableArrayListExtra("contacts", Lists.newArrayList(Utils.toParcelArrayList(getConvPeople( conversation))));
            getActivity().startActivity(intent);
        }


        /**
         * Returns an empty list for a null conversation. Otherwise it holds one entry per member
         * in member order, including members with a null contact.
         */
        public ArrayList<AlrerelContact> getConvPeople(Conversation conv) {
            ArrayList<AlrerelContact> recipients = Lists.newArrayList();
            if (conv != null) {
                List<Member> memberList = conv.getMembersList();

                if (!memberList.isEmpty()) {
                    for(Member member:memberList) {
                        AlrerelContact co = member.getContact();
                        recipients.add(co);
                    }
                }
            }
            return recipients;
        }

        private void muteUnMuteControl(AdapterView.AdapterContextMenuInfo info) {
            ConversationController controller = ConversationController.instance();
            ConversationManager manager = ConversationManager.getInstance();

            Conversation conversation = getConversation(info.position);

            if (conversation.isMuted()) {
                controller.unMuteConversation(conversation.getUuid());
                manager.unMuteConversationByUuid(conversation.getUuid());
            } else {
                controller.muteConversation(conversation.getUuid());
                manager.muteConversationByUuid(conversation.getUuid());
            }

            Ui.sendBroadcast(getActivity(), IntentFactory.conversationUpdated());
        }

        /**
         * Groups are pinned by conversation uuid and one-to-one chats by server conversation uuid.
         * In the main list, the local store is updated before the controller call. While
         * searching, only the search row's pin flag flips. Both paths broadcast a conversation
         * update.
         */
        private void pinUnPinControl(AdapterView.AdapterContextMenuInfo info) {
            Conversation conversation = getConversation(info.position);

            ConversationController controller = ConversationController.instance();
            ConversationManager manager = ConversationManager.getInstance();

            String convUUID = conversation.getUuid();

            if (!conversation.isGroup()) {
                convUUID = conversation.getServerConvUuid();
            }

            if (getListView().getAdapter() instanceof ConversationItemAdapter) {
                if (conversation.isPinned()) {
                    manager.unPinConversationByUuid(convUUID);
                    controller.unPinConversationCallback(convUUID);
                } else {
                    manager.pinConversationByUuid(convUUID);
                    controller.pinConversation(convUUID);
                }
            } else if (getListView().getAdapter() instanceof SearchResultAdapter) {
                SearchResultAdapter adapter = (SearchResultAdapter) getListView().getAdapter();

                if (conversation.isPinned()) {
                    adapter.changePin(info.position, false);
                } else {
                    adapter.changePin(info.position, true);
                }
                adapter.notifyDataSetChanged();
            }

            Ui.sendBroadcast(getActivity(), IntentFactory.conversationUpdated());
        }
    }

    /**
     * Shows contacts from EmptyConversationLoader under a header with a discover-coworkers button.
     * Invite progress is tracked through EventBus events carrying from == 22 and through the
     * result of the "SMS_SENT" broadcast.
     */
    public class InviteListStrategy extends AbstractFabButtonStrategy implements DataLoadStrategy<List<AlrerelContact>> {

        public ListView mListView;
        private EasyAdapter<AlrerelContact> mAdapter;
        /**
         * Found inside the header by getHeader. It stays null until the header is inflated, so
         * onLoadFinished checks it.
         */
        Button mDiscoverCoworkers;

        /**
         * Current contacts. The event handlers replace it with an edited copy and then rebuild the
         * adapter over the new list.
         */
        private List<AlrerelContact> mAlrerelContacts = Lists.newArrayList();

        public InviteListStrategy() {
        }

        /**
         * afterListSet must run before setUpAdapter: older Android versions require addHeaderView
         * to be called before setAdapter.
         */
        @Override public void setListView(ListView lv) {
            this.mListView = lv;
            afterListSet();

            setUpAdapter();
        }

        @Override
        public int getLoaderId() {
            return 2345;
        }

        @Override
        public Loader<List<AlrerelContact>> onCreateLoader(int id, Bundle bundle) {
            return new EmptyConversationLoader(getActivity());
        }

        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflateLayout(R.layout.empty_conversation, container, false);
        }

        @Override public void onListItemClick(ListView l, View v, int position, long id) {

        }

        /**
         * Keeps the loaded list and shows the discover button only when it is non-empty. The list
         * is shown with animation if the fragment is resumed, otherwise without. An
         * IllegalStateException from showing it is printed.
         */
        @Override
        public void onLoadFinished(Loader<List<AlrerelContact>> loader, List<AlrerelContact> alrerelContacts) {
            Timber.d("Alrerel Contacts List: %d", alrerelContacts.size());
            mAlrerelContacts = alrerelContacts;

            if(mDiscoverCoworkers != null) {
                if (mAlrerelContacts.isEmpty()) {
                    mDiscoverCoworkers.setVisibility(View.GONE);
                } else {
                    mDiscoverCoworkers.setVisibility(View.VISIBLE);
                    mDiscoverCoworkers.setOnClickListener(mAllContactsListener);
                }
            }

            mAdapter.setItems(alrerelContacts);
            try {
                if (isResumed()) {
                    setListShown(true);
                } else {
                    setListShownNoAnimation(true);
                }
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            }
        }

        /**
         * When the loader is reset, the adapter gets an empty list instead of keeping data the
         * loader no longer holds.
         */
        @Override public void onLoaderReset(Loader<List<AlrerelContact>> loader) {
            mAdapter.setItems(new ArrayList<AlrerelContact>());
        }

        /**
         * Jumps straight to pager page 2 without a smooth scroll, then posts CompanyContactsEvent.
         */
        private View.OnClickListener mAllContactsListener = new View.OnClickListener() {
            @Override public void onClick(View view) {
                getViewPager().setCurrentItem(2, false);
                EventBus.getDefault().post(new CompanyContactsEvent());
            }
        };

        /**
         * Subscribes the strategy itself, separately from the fragment. onStop must undo both, and
         * unregisterReceiver throws IllegalArgumentException for a receiver that is not
         * registered.
         */
        @Override public void onStart() {
            EventBus.getDefault().register(this);
            getActivity().registerReceiver(mSMSSentReceiver, new IntentFilter("SMS_SENT"));
        }

        @Override public void onStop() {
            EventBus.getDefault().unregister(this);
            getActivity().unregisterReceiver(mSMSSentReceiver);
        }

        @Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        }

        @Override public boolean onContextItemSelected(MenuItem item) {
            return false;
        }

        private void afterListSet() {
            // 1. Initiate for header
            mListView.setVerticalScrollBarEnabled(false);
            mListView.addHeaderView(getHeader());

            // 2. Initiate for FabButton clicks
            configureFabButton(mListView);
        }

        /**
         * Inflated with mListView as the parent but not attached, so the list's layout params
         * apply.
         */
        private View getHeader() {
            View headerView = inflateLayout(R.layout.empty_conv_headerview, mListView, false);
            mDiscoverCoworkers = (Button) ButterKnife.findById(headerView, R.id.discover_coworkers);
            return headerView;
        }

        private View getFooter() {
            View footerView = inflateLayout(R.layout.empty_conv_footerview, mListView, false);
            Button allContacts = (Button) ButterKnife.findById(footerView, R.id.see_all_contacts);
            allContacts.setOnClickListener(mAllContactsListener);
            return footerView;
        }

        /**
         * Builds a new EasyAdapter over the current mAlrerelContacts each time it is called, so
         * the list is not updated in place.
         */
        private void setUpAdapter() {
            mAdapter = new EasyAdapter<>(getActivity(), EmptyConversationItemHolder.class, mAlrerelContacts);
            mListView.setAdapter(mAdapter);
        }

        /**
         * Only events tagged 22 concern this screen. The handler copies the list, finds the
         * contact by id, and sets its inviting flag. It then rebuilds the adapter and restores the
         * scroll position, because a new adapter resets the list scroll.
         */
        public void onEventMainThread(ContactInviteEvent event) {
            if (event.getFrom() == 22) {
                AlrerelContact contact = event.getAlrerelContact();

                final List<AlrerelContact> contactList = Lists.newArrayList();
                contactList.addAll(mAlrerelContacts);

                // Index of the match. If no id matches, it ends equal to the list size; for
                // example, with 3 contacts and no match, i becomes 3.
                int i=0;

                for(AlrerelContact ac:contactList) {
                    if (ac.getId() == contact.getId()) {
                        contactList.get(i).setContactInviting(event.isContactInviting());
                        break;
                    }
                    i++;
                }

                mAlrerelContacts = contactList;
                setUpAdapter();

                final int position = i;

                // Delayed by 1 ms so the selection is applied after the new adapter has been set
                // on the list, instead of inside the current call.
                getListView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getListView().setSelection(position);
                    }
                }, 1);
            }
        }

        /**
         * A success shows a toast and stamps the event's contact. The matching list copy gets the
         * current time as its invite time and stops showing as inviting. The contact is saved
         * through ContactsController, and contactInvited is broadcast before the list is rebuilt.
         */
        public void onEventMainThread(InvitationSuccessEvent event) {
            if (event.getFrom() == 22) {
                Toast.makeText(getActivity(), getString(R.string.invite_sent), Toast.LENGTH_SHORT).show();
                AlrerelContact contact = event.getAlrerelContact();
                contact.updateContactInvitedOn();

                final List<AlrerelContact> contactList = Lists.newArrayList();
                contactList.addAll(mAlrerelContacts);

                int i=0;

                for(AlrerelContact ac:contactList) {
                    if (ac.getId() == contact.getId()) {
                        contactList.get(i).setInvitedOn(Utils.getTimeStampAsLong());
                        contactList.get(i).setContactInviting(false);
                        break;
                    }
                    i++;
                }

                mAlrerelContacts = contactList;

                ContactsController.instance().updateContact(contact);

                Ui.sendBroadcast(getActivity(), IntentFactory.contactInvited());
                setUpAdapter();

                final int position = i;

                getListView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getListView().setSelection(position);
                    }
                },1);
            }
        }

        /**
         * A failure clears the invite time and the inviting flag, so the contact can be invited
         * again. The scroll position is not restored here.
         */
        public void onEventMainThread(InvitationFailureEvent event) {
            if (event.getFrom() == 22) {
                Toast.makeText(getActivity(), getString(R.string.invite_failed), Toast.LENGTH_SHORT).show();
                AlrerelContact contact = event.getAlrerelContact();

                final List<AlrerelContact> contactList = Lists.newArrayList();
                contactList.addAll(mAlrerelContacts);

                int i=0;

                for(AlrerelContact ac:contactList) {
                    if (ac.getId() == contact.getId()) {
                        contactList.get(i).setInvitedOn(null);
                        contactList.get(i).setContactInviting(false);
                        break;
                    }
                    i++;
                }

                mAlrerelContacts = contactList;
                setUpAdapter();
            }
        }

        /**
         * Starts the invite with 22, so the success, failure, and progress events that follow pass
         * this strategy's from == 22 filter.
         */
        public void onEventMainThread(InviteConfirmationEvent event) {
            if (event.getFrom() == 22) {
                AlrerelContact contact = event.getAlrerelContact();
                ContactInvitation ci = new ContactInvitation(getActivity());
                ci.initialInvite(contact, 22);
            }
        }

       /**
        * Registered for "SMS_SENT" in onStart and unregistered in onStop.
        */
       SMSSentReceiver mSMSSentReceiver = new SMSSentReceiver();

        /**
         * Reads the contact and the "from" value from the broadcast, then posts a success or
         * failure event. With a null intent the contact is null and from stays -1, so the handlers
         * here ignore it because -1 is not 22.
         */
        private void changeViewVisibility(Intent intent, boolean inviteState) {
            int from = -1;
            AlrerelContact c = null;
            if (intent != null) {
                c = Parcels.unwrap(intent.getParcelableExtra("contact"));
                from = intent.getExtras().getInt("from");
            }

            if(inviteState) {
                EventBus.getDefault().post(new InvitationSuccessEvent(c, from));
            }else{
                EventBus.getDefault().post(new InvitationFailureEvent(c, from));
            }

        }

        public class SMSSentReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getResultCode returns the code set by whoever sent the "SMS_SENT" broadcast.
                // RESULT_OK counts as sent, and any other code shows a toast and reports a
                // failure.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        changeViewVisibility(intent, true);
                        break;
                    default:
                        Toast.makeText(getActivity(), "Cannot send sms now. Try later", Toast.LENGTH_SHORT)
                                .show();

                        changeViewVisibility(intent, false);
                }
            }
        }
    }

    /**
     * Refreshes the pager while mReloadStrategy is true, so shouldReload returns -2 during that
     * call. It stops listening once the database reports at least one non-secret chat, then resets
     * the flag to false.
     */
    private BroadcastReceiver mReloadReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            mReloadStrategy = true;

            if (getViewPager() != null) {
                PagerAdapter adapter = getViewPager().getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            if(DBHelper.getNonSecretChatsCount() > 0) {
                Ui.unlistenBroadcast(getActivity(), mReloadReceiver);
            }
            mReloadStrategy = false;
        }
    };
}
