/*
 * Shows a list of secret conversations and contacts, loaded in the background, from which the user
 * picks where to send content shared into the app. Tapping an entry opens a secret chat that
 * carries the data from the host's share intent, then closes the host activity. The fragment
 * registers with EventBus in onCreate and unregisters in onDestroy. The adapter is created empty
 * in onActivityCreated before the loader starts, because onLoadFinished and onLoaderReset both use
 * mAdapter. Loaded rows then reach the list through setItems.
 */
package com.alrerel.android.ui;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alrerel.android.R;
import com.alrerel.android.model.Chat;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.ui.adapters.SecretShareConversationAdapter;
import com.alrerel.android.ui.loaders.SecretConversationAndContactsLoader;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.widget.EmptySecretView;
import com.google.common.collect.Lists;

import de.greenrobot.event.EventBus;

import java.util.List;

import timber.log.Timber;

public class SecretShareMessageFragment extends AbstractProgressListFragment implements Relodable, LoaderManager.LoaderCallbacks<List<Object>> {

  SecretShareConversationAdapter mAdapter;
  @BindView(R.id.button_floating_action)
  FloatingActionButton mFabButton;

  /**
   * The position is stored under the "position" key of the fragment arguments, so it survives when
   * the system recreates the fragment.
   */
  public static SecretShareMessageFragment newInstance(int pos) {
    SecretShareMessageFragment f = new SecretShareMessageFragment();

    Bundle args = new Bundle();
    args.putInt("position", pos);
    f.setArguments(args);

    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // This registration lets onEventMainThread receive InviteColleaguesEvent, and it is paired
    // with the unregister call in onDestroy.
    EventBus.getDefault().register(this);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    // Inflate the layout with the secret theme applied via a ContextThemeWrapper
    Context c    = getThemedContext();
    // cloneInContext applies the secret style to the inflated views without changing the
    // activity's own theme.
    View    view = inflater.cloneInContext(c).inflate(R.layout.fragment_secret_message, container, false);
    ButterKnife.bind(view);
    return view;
  }

  /**
   * Each call builds a new wrapper around the current activity. The layout and the adapter both
   * use it, so the rows are styled like the layout.
   */
  public Context getThemedContext() {
    int themeResId = R.style.Alrerel_Secret;
    return new ContextThemeWrapper(getActivity(), themeResId);
  }

  @Override
  public void provideActionBarItems() {
    // Only the tab that is currently shown in a TabActivity sets the action bar, so a hidden tab
    // cannot overwrite the visible tab's title.
    if (getActivity() != null) {
      if (getActivity() instanceof TabActivity) {
        TabActivity ta = (TabActivity) getActivity();
        if (!ta.isCurrentFragment(getClass()))
          return;
      }
      // The host must be an AppCompatActivity for this cast to succeed.
      ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
      if (ab != null) {
        ab.setDisplayShowTitleEnabled(true);
        ab.setDisplayHomeAsUpEnabled(false);
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ab.setTitle(R.string.select_contact);
      }
    }
  }

  @Override
  public int shouldReload() {
    return -1;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The list starts empty so the adapter can be attached before any loaded data arrives.
    List<Object> lConvData = Lists.newArrayList();

    mAdapter = new SecretShareConversationAdapter(getThemedContext(), lConvData);
    getListView().setAdapter(mAdapter);

    // initLoader reuses an existing loader with LOADER_ID across configuration changes and
    // redelivers its last result.
    getLoaderManager().initLoader(LOADER_ID, null, this);
  }

  private static final int    LOADER_ID           = 18900;
  private              View.OnClickListener mFabClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // A new secret chat is opened only after contacts have synced; until then only a toast is
      // shown.
      if (!PrefHelper.isContactsSynced())
        Ui.toast(getActivity(), R.string.contact_not_synced_msg);
      else {
        Chat chatObj = new Chat.Builder()
            .setTitle(getString(R.string.new_secret_message))
            .setDisplayMode(100)
            .build();
        SecretChatActivity.open(getActivity(), chatObj);
      }
    }
  };
  private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
      mFabButton.hide();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }
  };

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // onViewCreated runs after onCreateView, so getView() already returns the inflated root when
    // the button is looked up.
    configureFabButton();
  }

  private void configureFabButton() {
    mFabButton = ButterKnife.findById(getView(), R.id.button_floating_action);
    mFabButton.setVisibility(View.GONE);
    mFabButton.hide();
  }

  @Override
  public Loader<List<Object>> onCreateLoader(int id, Bundle args) {
    return new SecretConversationAndContactsLoader(getActivity());
  }

  @Override
  public void onLoadFinished(Loader<List<Object>> loader, List<Object> data) {

    Timber.e("Conversations loaded...");
    // A null result is replaced by an empty list, so setItems always receives a list.
    if (data == null)
      data = Lists.newArrayList();

    mAdapter.setItems(data);

    // An IllegalStateException thrown while revealing the list is caught and printed, so the
    // floating action button is still hidden afterwards.
    try {
      setListShownNoAnimation(true);
    } catch (IllegalStateException ise) {
      ise.printStackTrace();
    }
    mFabButton.setVisibility(View.GONE);
    mFabButton.hide();
  }

  @Override
  public void onLoaderReset(Loader<List<Object>> loader) {
    // Handing the adapter a fresh empty list makes it drop its references to the loader's data,
    // which is being reset.
    List<Object> lConvData = Lists.newArrayList();
    mAdapter.setItems(lConvData);
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    if (!PrefHelper.isContactsSynced())
      Ui.toast(getActivity(), R.string.contact_not_synced_msg);
    else {
      // The host must be a ShareTabActivity, which holds the pending share intent.
      ShareTabActivity tabActivity = (ShareTabActivity) getActivity();
      Intent           shareIntent = tabActivity.getShareIntent();

      String shareType = null;
      String shareData = null;
      Bundle shareBundle = null;

      // Extras, type and data string are each copied only when present. If there is no share
      // intent, all of them stay null, and so does the action.
      if (shareIntent != null) {
        if (shareIntent.getExtras() != null) {
          shareBundle = shareIntent.getExtras();
        }
        if (shareIntent.getType() != null) {
          shareType = shareIntent.getType();
        }
        if (shareIntent.getDataString() != null) {
          shareData = shareIntent.getDataString();
        }
      }
      Object item = mAdapter.getItem(position);
      // The list mixes two item types. A Conversation reopens an existing chat, using its members,
      // table id, uuid and name, with the share fields passed one by one. An AlrerelContact starts
      // a new chat, with the contact's uuid as the chat id and the whole share intent passed on.
      // Items of any other type do nothing.
      if (item instanceof Conversation) {
        Conversation conv = (Conversation) item;
        Chat chatObj = new Chat.Builder()
            .isSecret(true)
            .setMembers(conv)
            .setConvTableId(conv.getId())
            .setChatId(conv.getUuid())
            .setTitle(conv.getConvName())
            .setDisplayMode(103)
            .setShareBundle(shareBundle)
            .setShareType(shareType)
            .setShareData(shareData)
            .setShareAction(shareIntent != null ? shareIntent.getAction() : null)
            .build();
        chatObj.start(getActivity());
        // The share intent is consumed after the chat starts, and the picker then finishes so it
        // does not remain in the back stack.
        tabActivity.consumeShareIntent();
        getActivity().finish();
      }
      if (item instanceof AlrerelContact) {
        AlrerelContact contact = (AlrerelContact) item;
        Chat          chat    = new Chat.Builder()
            .setMember(contact)
            .setNewChat(true)
            .setChatId(contact.getUuid())
            .isSecret(true)
            .setShareIntent(shareIntent)
            .setDisplayMode(103)
            .build();

        chat.start(getActivity());
        tabActivity.consumeShareIntent();
        getActivity().finish();
      }
    }
  }

  public void onEventMainThread(EmptySecretView.InviteColleaguesEvent event) {
    // Switches the pager, with animation, to the page at index 2 when the empty view posts its
    // invite event.
    getViewPager().setCurrentItem(2, true);
  }

  public ViewPager getViewPager() {
    // The host must be a TabActivity for this cast to succeed.
    TabActivity activity = (TabActivity) getActivity();
    return activity.getViewPager();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    EventBus.getDefault().unregister(this);
  }
}
