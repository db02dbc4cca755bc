/*
 * Shows the user's group conversations in a two-column grid fed by a ConversationLoader. The
 * loader starts once the host activity exists and delivers each list to onLoadFinished, which
 * either attaches a fresh adapter or shows an empty view. Both the empty view and the add menu
 * item open GroupsCreateActivity, and tapping a group opens QuickContactActivity for it. The
 * action bar title is set only when this fragment is the tab currently shown.
 */
package com.alrerel.android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alrerel.android.R;
import com.alrerel.android.persist.db.broadcasts.BroadcastSender;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.ui.adapters.GroupsItemAdapter;
import com.alrerel.android.ui.adapters.MarginDecoration;
import com.alrerel.android.ui.interfaces.AvatarIconListener;
import com.alrerel.android.ui.loaders.ConversationLoader;
import com.google.common.collect.Lists;

import java.util.List;

import timber.log.Timber;

public class AlrerelGroupsFragment extends Fragment implements ActionItemProvider, Relodable,
        LoaderManager.LoaderCallbacks<List<Conversation>>, AvatarIconListener {
    /**
     * The span lookup gives every item one span, so each row holds two groups.
     */
    static final int GRID_COLUMN_COUNT = 2;
    public RecyclerView mRecyclerView;
    LinearLayout mEmptyView;
    private RecyclerView.LayoutManager mGridLayoutManager;
    private RecyclerView.Adapter mGroupsAdapter;
    /**
     * Holds the last list the loader delivered; onLoaderReset sets it to null, and onLoadFinished
     * handles that case.
     */
    private List<Conversation> mConversations = Lists.newArrayList();

    @Override
    public void provideActionBarItems() {
        // Inside TabActivity only the tab currently shown changes the action bar, so a hidden page
        // can't overwrite another tab's title; the method is called from both onResume and
        // setUserVisibleHint so the title is set whether the page comes back or is swiped to.
        if (getActivity() != null) {
            if (getActivity() instanceof TabActivity) {
                TabActivity tabActivity = (TabActivity) getActivity();
                if (!tabActivity.isCurrentFragment(this.getClass())) {
                    return;
                }
            }
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setTitle(R.string.groups_tab);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu would never be called and the add item would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        provideActionBarItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_alrerel_groups, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.group_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addItemDecoration(new MarginDecoration(getActivity()));
        mEmptyView = (LinearLayout) view.findViewById(R.id.groups_empty_view);

        mGridLayoutManager = new GridLayoutManager(getActivity(), GRID_COLUMN_COUNT);
        ((GridLayoutManager) mGridLayoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });
        mRecyclerView.setLayoutManager(mGridLayoutManager);

        // The empty view acts as a button into group creation, the same screen the menu item
        // opens.
        mEmptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), GroupsCreateActivity.class));
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loader needs the activity, so it starts here; initLoader reuses a loader with this
        // id across configuration changes and delivers its last result again.
        getLoaderManager().initLoader(1521987, null, this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            provideActionBarItems();
        }
    }

    /** Loader Methods **/

    @Override
    public Loader<List<Conversation>> onCreateLoader(int id, Bundle args) {
        return new ConversationLoader(getActivity(), true, "groups");
    }

    @Override
    public void onLoadFinished(Loader<List<Conversation>> conversationLoader, List<Conversation> conversations) {

        Timber.d("onLoadFinished with total groups" + conversations.size());
        // The old list is cleared only when it is a different object, since clearing the instance
        // the loader just returned would empty the new result; the null check covers a load after
        // onLoaderReset.
        if (mConversations != null && mConversations != conversations) {
            mConversations.clear();
        }
        mConversations = conversations;

        // Every non-empty load builds a new adapter over the new list and passes this fragment as
        // its click listener; an empty load hides the grid and shows the empty view.
        if (conversations.size() > 0) {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            mGroupsAdapter = new GroupsItemAdapter(mConversations, this);
            mRecyclerView.setAdapter(mGroupsAdapter);
        } else {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Conversation>> loader) {
        mGroupsAdapter = null;
        mConversations = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Item id 111 ties this entry to the check in onOptionsItemSelected; SHOW_AS_ACTION_ALWAYS
        // keeps the add icon in the bar.
        menu.add(0, 111, 0,
                R.string.add_group).setIcon(R.drawable.action_add).
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == 111) {
            startActivity(new Intent(getActivity(), GroupsCreateActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public int shouldReload() {
        return -1;
    }

    @Override
    public void onClick(Conversation conversation) {
        showAvatarPreview(conversation);
    }

    @Override
    public void onClick(AlrerelContact contact) {
        // Not Needed
    }

    @Override
    public void onClick(BroadcastSender broadcastSender) {
        // Not Needed
    }

    protected void showAvatarPreview(Conversation conversation) {
        // The extras carry the conversation id and the type "conversation" for
        // QuickContactActivity.
        Intent intent = new Intent(getActivity(), QuickContactActivity.class);
        intent.putExtra("id", conversation.getId());
        intent.putExtra("type", "conversation");
        startActivity(intent);
    }
}
