/*
 * Adds in-list searching to a list fragment hosted in a tabbed activity. setupSearch picks a
 * search loader by type and registers a completion listener. onPrepareOptionsMenu or setSearchView
 * wires the SearchView: opening it hides the tabs and swaps in a result adapter, typing starts a
 * one-second delayed query that the next keystroke cancels, and closing restores the previous
 * adapter and the tabs. Results arrive through the loader listener. Conversation lists also run a
 * background message search whose results are applied only if the query is unchanged. Shared state
 * is the current query, the active flag, the saved adapter and the cancellation source of the
 * pending delay.
 */
package com.alrerel.android.ui;

import android.content.Loader;
import android.graphics.drawable.Drawable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.custom.view.AlrerelTabStrip;
import com.alrerel.android.model.SearchResult;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.ui.adapters.SearchResultAdapter;
import com.alrerel.android.ui.interfaces.AvatarIconListener;
import com.alrerel.android.ui.loaders.ConversationsSearchLoader;
import com.alrerel.android.ui.loaders.GroupSearchLoader;
import com.alrerel.android.ui.loaders.SearchLoader;
import com.alrerel.android.ui.loaders.SecretConversationSearchLoader;
import com.alrerel.android.utils.Lists;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.Ui;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Callable;

import timber.log.Timber;

public abstract class SearchableFragment extends AbstractProgressListFragment implements AvatarIconListener {

    /**
     * Hidden while searching; null unless setupSearch found a TabActivity or ShareTabActivity.
     */
    AlrerelTabStrip mTabs;
    private SearchResultAdapter adapter;
    /**
     * Latest query text, updated only while search is active; the background message search
     * compares against it to detect stale results.
     */
    String query;
    private boolean isSearchActive;
    /**
     * Search kind set in setupSearch. Types 1, 2 and 4 select a loader, type 3 skips the result
     * adapter, and type 4 also skips menu wiring in onPrepareOptionsMenu.
     */
    private int type;
    /**
     * Token source of the pending one-second delay, replaced on each query so a new keystroke
     * cancels the previous delayed search.
     */
    private CancellationTokenSource searchCancelTokenSource;
    private SearchView mSearchView;
    /**
     * Adapter that was shown before search opened; it is restored when the query is cleared or
     * search stops.
     */
    private ListAdapter oldAdapter;
    private SearchLoader searchLoader;

    /**
     * Must run before the search UI is used, or type stays 0 and no loader or tab strip is set.
     * Hosts other than TabActivity or ShareTabActivity leave all of this unchanged.
     */
    protected void setupSearch(int type) {
        if (getActivity() instanceof TabActivity) {
            this.type = type;
            mTabs = ((TabActivity) getActivity()).getTabs();
            searchLoader = getSearchLoader();

        }else if(getActivity() instanceof ShareTabActivity){
            this.type=type;
            mTabs = ((ShareTabActivity) getActivity()).getTabs();
            searchLoader=getSearchLoader();
        }
    }

    /**
     * Type 1 gives a conversation loader and type 4 a secret-conversation loader. Type 2 gives a
     * group loader only inside a TabActivity. Any other type returns null and registers nothing.
     * The shared listener is registered with type as its id.
     */
    private SearchLoader getSearchLoader() {
        SearchLoader loader = null;
        switch (type) {
            case 1:
                loader = (new ConversationsSearchLoader(getActivity()));
                break;
            case 2:
                if (getActivity() instanceof TabActivity) {
                    loader = (new GroupSearchLoader(getActivity()));
                }
                break;
            case 4:
                loader=(new SecretConversationSearchLoader(getActivity()));
        }
        if (loader != null) {
            loader.registerListener(type,
                    listener);
        }
        return loader;

    }

    /**
     * On completion the loader results replace the adapter's contents at once with the flag false.
     * For a ConversationListFragment a second pass then adds raw message matches with the flag
     * true.
     */
    private Loader.OnLoadCompleteListener<List<SearchResult>> listener = new Loader.OnLoadCompleteListener<List<SearchResult>>() {
        @Override
        public void onLoadComplete(Loader<List<SearchResult>> loader, List<SearchResult> searchResults) {
            if (adapter != null) {
                adapter.setResults(searchResults,query,false);
                adapter.notifyDataSetChanged();

                if (SearchableFragment.this instanceof ConversationListFragment) {
                    Task.callInBackground(new Callable<Object>() {
                        // Query as it stood when the task was created, compared after the search.
                        // Typing 'ab' and then 'abc' before the 'ab' search returns makes the
                        // strings differ, so those messages are discarded.
                        String queryString = query;

                        @Override
                        public Object call() throws Exception {
                            // Each matching chat message is wrapped in its own SearchResult that
                            // carries only the message.
                            List<SearchResult> results = Lists.newArrayList();
                            List<ChatMessage> matchingChatMessages = ConversationManager.getInstance().searchRawMessages(query);
                            if (matchingChatMessages != null && matchingChatMessages.size() > 0) {
                                for (ChatMessage message : matchingChatMessages) {
                                    SearchResult result = new SearchResult();
                                    result.setMessage(message);
                                    results.add(result);
                                }
                            }

                            if (queryString.equals(query)) {
                                // The adapter is updated on the UI thread because this code runs
                                // on a background thread.
                                AlrerelApp.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.setResults(results,query,true);
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                            return null;
                        }
                    });
                }
            }
        }
    };


    public abstract void onSearchOpened();

    public abstract void onSearchClosed();


    /**
     * Both callbacks return false, leaving the SearchView's default handling. Submit adds nothing
     * because searching already happens as the text changes.
     */
    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextChange(String query) {
            Timber.d("!!Search Search for : " + query);
            onQueryChanged(query);
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String paramString) {
            return false;
        }
    };

    /**
     * Activates the search view for the search action. It always returns false, so the item is not
     * reported as handled here.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_search:
                mSearchView.setActivated(true);
                break;

            default:
                break;
        }
        return false;
    }


    /**
     * Any pending delayed search is cancelled first, even while search is inactive. While active,
     * an empty query hides the empty view. Type 3 or an AllContactsFragment hands filtering to
     * AllContactsFragment.query. Otherwise a blank or whitespace-only query restores the old
     * adapter, and other text shows the result adapter and queries the loader after one second.
     */
    private void onQueryChanged(final String query) {
        if (searchCancelTokenSource != null) {
            searchCancelTokenSource.cancel();
        }
        if (isSearchActive) {
            this.query = query;

            if (TextUtils.isEmpty(query)) {
                if (adapter != null) {
                    adapter.hideEmptyView();
                }
            }
            if ((type == 3)||(this instanceof AllContactsFragment)) {
                ((AllContactsFragment) this).query(query);
            } else {
                if (TextUtils.isEmpty(query) || query.trim().isEmpty()) {
                    getListView().setAdapter(oldAdapter);
                } else {
                    searchCancelTokenSource = new CancellationTokenSource();
                    // The token is given to both the delay and the continuation, so cancelling
                    // stops the loader query from running. Typing 'c', 'ca' and 'cat' within one
                    // second runs only the 'cat' query.
                    Task.delay(1000, searchCancelTokenSource.getToken()).continueWith(new Continuation<Void, Object>() {
                        @Override
                        public Object then(Task<Void> task) throws Exception {
                            searchLoader.query(query);
                            return null;
                        }

                    }, searchCancelTokenSource.getToken());

                    // The result adapter is shown at once, before the delayed query fills it.
                    getListView().setAdapter(adapter);
                }
            }
        }
    }


    /**
     * Hides the tabs and marks search as active. For types other than 3, the result adapter is
     * created once and reused, and the list's current adapter is saved for restoring.
     * onSearchOpened is called last.
     */
    private void onStartSearch() {

        if (mTabs != null) {
            mTabs.setVisibility(View.GONE);
        }
        isSearchActive = true;
        if (type != 3) {
            if (adapter == null) {
                adapter = new SearchResultAdapter(getActivity(), type,
                        this);
            }
            oldAdapter = getListView().getAdapter();
        }
        onSearchOpened();
    }

    /**
     * The saved adapter is restored only while the result adapter is shown, so stopping a search
     * that never opened leaves the list unchanged. An IllegalStateException from getListView, such
     * as when the content view is absent, is printed and ignored.
     */
    protected void onStopSearch() {
        if (type != 3) {
            try{
                if(getListView().getAdapter()instanceof SearchResultAdapter) {
                    getListView().setAdapter(oldAdapter);
                }
            }
            catch (IllegalStateException e){
                e.printStackTrace();
            }
        }
        if (adapter != null) {
            adapter.hideEmptyView();
        }
        if (mTabs != null) {
            mTabs.setVisibility(View.VISIBLE);
        }
        isSearchActive = false;
    }

    /**
     * Runs each time the menu is prepared, for every type but 4 and only when the menu has a
     * search item; the listeners are set again on each pass.
     */
    public void onPrepareOptionsMenu(Menu menu) {
        if(type!=4) {
            MenuItem searchMenu = menu.findItem(R.id.menu_search);
            if (searchMenu != null) {
                mSearchView = (SearchView) MenuItemCompat.getActionView(searchMenu);

                // Restyling swallows its own failures, so the listener wiring below always goes
                // ahead.
                doSupermanHacks(mSearchView);

                mSearchView.setOnQueryTextListener(queryListener);
                mSearchView.setOnSearchClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onStartSearch();
                    }
                });
                mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {
                        onStopSearch();
                        onSearchClosed();
                        return false;
                    }
                });

                searchMenu.setVisible(true);
            }
        }
    }

    /**
     * Restyles the support SearchView's inner views, which it finds by their library ids. The hint
     * gets an icon at 1.25 times the text size (16 px text gives a 20 px icon), the text turns
     * white, and the search and close icons are replaced. Any failure, such as a missing id or a
     * reflection error, leaves the default look.
     */
    private void doSupermanHacks(SearchView searchView){

        //Superman Hacks
        try {
            int queryTextViewId = R.id.search_src_text;
            View autoComplete = searchView.findViewById(queryTextViewId);
            Class<?> clazz = Class
                    .forName("android.support.v7.widget.SearchView$SearchAutoComplete");
            SpannableStringBuilder stopHint = new SpannableStringBuilder(
                    "   "); //set a blank space + hint length to insert the icon
            stopHint.append("");
            Drawable searchIcon = getResources().getDrawable(
                    R.drawable.action_search);

            Method textSizeMethod = clazz.getMethod("getTextSize");
            Float rawTextSize = (Float) textSizeMethod.invoke(autoComplete);

            int textSize = (int) (rawTextSize * 1.25);
            searchIcon.setBounds(0, 0, textSize, textSize);

            // The span covers index 1 to 2, the middle of the three leading spaces, so the icon
            // sits with a space on each side.
            stopHint.setSpan(new ImageSpan(searchIcon), 1, 2,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            Method setHintMethod = clazz.getMethod("setHint", CharSequence.class);
            setHintMethod.invoke(autoComplete, stopHint);

            int imageID;
            imageID = R.id.search_button;

            ImageView closeButtonImage = (ImageView) mSearchView.findViewById(imageID);

            closeButtonImage.setImageResource(R.drawable.action_search);
            final int searchTextViewId = R.id.search_src_text;

            AutoCompleteTextView searchTextView = (AutoCompleteTextView) mSearchView
                    .findViewById(searchTextViewId);
            searchTextView.setHintTextColor(getResources().getColor(R.color.white_card_color));
            searchTextView.setTextColor(getResources().getColor(android.R.color.white));
            int closeButtonId = R.id.search_close_btn;
            ImageView closeButtonImage1 = (ImageView) searchView.findViewById(closeButtonId);
            closeButtonImage1.setImageResource(R.drawable.ic_white_cancel);

        } catch (Exception e) {
            //FAIL SILENTLY
        }

    }

    /**
     * Despite its name, this closes an open search. If active, it stops the search, calls
     * onSearchClosed, collapses the view and returns true; otherwise it returns false and changes
     * nothing.
     */
    public boolean isSearchActive() {
        boolean isOpened = false;
        if (isSearchActive) {
            isOpened = true;
            onStopSearch();
            onSearchClosed();
            mSearchView.onActionViewCollapsed();
        }
        return isOpened;
    }

    /**
     * Returning to the fragment resets it to the collapsed, non-search state with the tabs
     * visible, once a search view has been wired.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mSearchView != null) {
            mSearchView.onActionViewCollapsed();
            if (mTabs != null) {
                mTabs.setVisibility(View.VISIBLE);
            }
            onStopSearch();
        }
    }

    /**
     * Besides hiding the keyboard, this also closes search and calls onSearchClosed, but only once
     * a search view exists.
     */
    @Override
    public void hideKeyBoard() {
        super.hideKeyBoard();
        if (mSearchView != null) {
            mSearchView.clearFocus();
            Ui.hideKeyboard(getActivity());
            onStopSearch();
            onSearchClosed();
        }
    }

    @Override
    public void onClick(Conversation chat) {
        LogUtils.d(getClass().getSimpleName(), chat.toString());
        showAvatarPreview(chat);
    }

    /**
     * Use this only when you want to manage SearchView from outside this class
     * @param view {@link SearchView}
     */
    @SuppressWarnings("unused")
    public void setSearchView(SearchView view) {
        // Wires an externally supplied view the same way onPrepareOptionsMenu does, but without
        // restyling, and also expands the view when it is tapped.
        mSearchView = view;
        mSearchView.setOnQueryTextListener(queryListener);
        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onStartSearch();
            }
        });
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                onStopSearch();
                onSearchClosed();
                return false;
            }
        });
        mSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mSearchView.setIconified(false);
            }
        });
    }
}
