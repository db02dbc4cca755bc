/*
 * Shows company contacts on a dashboard list with a welcome header, at most 20 contact rows and an
 * invite footer. In onActivityCreated the list is set up and loader 100 starts; its ContactsLoader
 * uses the COMPANY criteria. When the load finishes, the result goes into mContacts and
 * ContentAdapter, and the SearchAdapter that wraps it is told to refresh. A scroll listener shows
 * the View all button only while the list is scrolled to its end. The continue and View all
 * buttons open TabActivity and finish the host, and each row opens a message dialog for its
 * contact.
 */
package com.alrerel.android.ui;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.common.ActivityState;
import com.alrerel.android.controllers.ContactsController;
import com.alrerel.android.core.account.ProfileManager;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.ui.adapters.WelcomeDashboardUserAdapter;
import com.alrerel.android.ui.loaders.ContactsLoader;
import com.alrerel.android.utils.Lists;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.widget.AvatarIcon;
import com.alrerel.android.widget.SecondaryTextView;
import com.alrerel.android.widget.TitleTextView;

import java.util.List;
import java.util.WeakHashMap;

import timber.log.Timber;

import uk.co.ribot.easyadapter.EasyAdapter;
import uk.co.ribot.easyadapter.ItemViewHolder;
import uk.co.ribot.easyadapter.PositionInfo;
import uk.co.ribot.easyadapter.annotations.LayoutId;
import uk.co.ribot.easyadapter.annotations.ViewId;

public class WelcomeDashboardUserFragment extends AbstractProgressListFragment implements
    LoaderManager.LoaderCallbacks<List<AlrerelContact>> {

  @BindView(R.id.progress_container) LinearLayout mProgressLayout;
  @BindView(android.R.id.empty) TextView emptyView;
  @BindView(R.id.view_all) Button mViewAllBtn;
  /**
   * Holds one past the last visible row from the latest onScroll. It is compared so that View all
   * is shown again only when the end position changes.
   */
  private int mListViewPos;
  private SearchAdapter<AlrerelContact> mAdapter;
  /**
   * Created in getWrappedSectionAdapter, so it is null until onActivityCreated has run.
   * onLoadFinished depends on that order.
   */
  ContentAdapter<AlrerelContact> mContentAdapter;
  /**
   * Starts as an empty list so that ContentAdapter.getCount returns 0 before the loader delivers.
   */
  List<AlrerelContact> mContacts = Lists.newArrayList();

  View.OnClickListener inviteCoworker = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Intent inviteUsersIntent = new Intent(getActivity(), InviteUsersActivity.class);
      startActivity(inviteUsersIntent);
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View layout = inflateLayout(R.layout.dashboard_user_layout, container, false);
    return layout;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The wrapped adapter is built first. The header and footer are added before setAdapter, which
    // older ListView versions require.
    mAdapter = getWrappedSectionAdapter();
    getListView().addHeaderView(getListHeaderView());
    View view = View.inflate(getActivity(), R.layout.invite_coworker_footer, null);
    view.findViewById(R.id.invite_coworker).setOnClickListener(inviteCoworker);
    getListView().addFooterView(view);
    getListView().setAdapter(mAdapter);
    getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only the list with the platform id android.R.id.list changes the button, and any other
        // view is ignored.
        switch (view.getId()) {
          case android.R.id.list:
            // Example: firstVisibleItem 5, visibleItemCount 10 and totalItemCount 15 give lastItem
            // 15, which equals the total, so the end is reached and View all is shown.
            final int lastItem = firstVisibleItem + visibleItemCount;
            if (lastItem == totalItemCount) {
              if (mListViewPos != lastItem) {
                mListViewPos = lastItem;
                mViewAllBtn.setVisibility(View.VISIBLE);
              }
            } else {
              mListViewPos = lastItem;
              mViewAllBtn.setVisibility(View.GONE);
            }
            break;
        }
      }
    });
    // An IllegalStateException from setListShown is printed and not rethrown, so the empty view
    // setup and initLoader below still run.
    try {
      setListShown(true);
    } catch (IllegalStateException ise) {
      ise.printStackTrace();
    }
    emptyView.setVisibility(View.INVISIBLE);
    // initLoader reuses an existing loader with id 100 across configuration changes and calls
    // onCreateLoader only when none exists.
    getLoaderManager().initLoader(100, null, this);
  }

  @OnClick(R.id.continue_button)
  public void onClickContinue() {
    Intent intent = new Intent(getActivity(), TabActivity.class);
    ActivityState.saveCurrentState(intent, getActivity());
    startActivity(intent);
    // Finishing here means the dashboard is not left beneath TabActivity.
    getActivity().finish();
  }

  @OnClick(R.id.view_all)
  public void viewAll() {
    Intent intent = new Intent(getActivity(), TabActivity.class);
    // This differs from onClickContinue only by the tab_position extra.
    intent.putExtra("tab_position", 2);
    ActivityState.saveCurrentState(intent, getActivity());
    startActivity(intent);
    getActivity().finish();
  }

  /**
   * The header is built once. The contact count in its subtext comes from
   * ContactsController.getAllCompanyContacts() when the header is built, not from the loader
   * result, so it is not updated when the load finishes.
   */
  private View getListHeaderView() {
    View view = View.inflate(getActivity(), R.layout.welcome_dashboard_user_title, null);
    TextView companyTv = (TextView) view.findViewById(R.id.company_name);
    TextView welcomeSubTv = (TextView) view.findViewById(R.id.welcome_subtext);
    String welcomeToText = String.format(getActivity().getString(R.string.welcome_to), PrefHelper.getCompanyName());
    companyTv.setText(welcomeToText);
    String welcomeString = getActivity().getString(R.string.welcome_dashboard_user_text);
    String formattedWelcomeString =
        String.format(welcomeString, ProfileManager.getInstance().getCurrentUserForMessaging(false).getFirstName(),
            ContactsController.instance().getAllCompanyContacts().size());
    welcomeSubTv.setText(formattedWelcomeString);
    return view;
  }

  @Override
  public Loader<List<AlrerelContact>> onCreateLoader(int i, Bundle bundle) {
    // Progress is shown and the list hidden while loading, and onLoadFinished reverses both.
    mProgressLayout.setVisibility(View.VISIBLE);
    getListView().setVisibility(View.GONE);
    return new ContactsLoader(getActivity(), ContactsLoader.Criteria.COMPANY);
  }

  @Override
  public void onLoadFinished(Loader<List<AlrerelContact>> loader, List<AlrerelContact> contacts) {
    mProgressLayout.setVisibility(View.GONE);
    getListView().setVisibility(View.VISIBLE);
    // The empty text is shown only when the loader returns zero contacts.
    setEmptyTextVisible(contacts.size() == 0);
    mContacts = contacts;
    // The inner adapter gets the new items first and then the wrapper is notified, so the wrapping
    // adapter recounts its rows from the updated content.
    mContentAdapter.setItems(mContacts);
    mContentAdapter.notifyDataSetChanged();
    mAdapter.notifyDataSetChanged();
    try {
      setListShownNoAnimation(true);
    } catch (IllegalStateException ise) {
      ise.printStackTrace();
    }
  }

  @Override
  public void onLoaderReset(Loader<List<AlrerelContact>> loader) {

  }

  /**
   * When hidden, the empty view uses INVISIBLE, so it keeps its place in the layout. The text
   * color is set only while the fragment is attached to an activity.
   */
  public void setEmptyTextVisible(boolean visible) {
    if (!visible) {
      emptyView.setVisibility(View.INVISIBLE);
    } else {
      emptyView.setVisibility(View.VISIBLE);
      Activity activity = getActivity();
      if (activity != null) {
        emptyView.setTextColor(activity.getResources().getColor(R.color.alrerel_black));
      }
      emptyView.setText(R.string.no_search_results);
    }
  }

  /**
   * Besides returning the wrapper, this assigns mContentAdapter over the current mContacts, which
   * onLoadFinished relies on later.
   */
  private SearchAdapter<AlrerelContact> getWrappedSectionAdapter() {
    mContentAdapter = new ContentAdapter<>(getActivity(), ContactItemHolder.class, mContacts);
    SearchAdapter<AlrerelContact> searchAdapter = new SearchAdapter<>(getActivity(), mContentAdapter);
    return searchAdapter;
  }

  public class SearchAdapter<T> extends WelcomeDashboardUserAdapter<T> implements Filterable {
    public SearchAdapter(Context context, BaseAdapter listAdapter) {
      super(context, listAdapter);
    }

    @Override
    public Filter getFilter() {
      return null;
    }
  }

  /**
   * Inner, non-static class so that getCount can read the fragment's mContacts rather than its own
   * item list. The two lists must be kept in step, as onLoadFinished does. Example: 35 contacts
   * show 20 rows, and 7 contacts show 7.
   */
  public class ContentAdapter<T> extends EasyAdapter<T> {
    public ContentAdapter(Context context, Class<? extends ItemViewHolder> itemViewHolderClass, List<T> listItems) {
      super(context, itemViewHolderClass, listItems);
    }

    // Shows at most 20 contacts on the dashboard
    @Override
    public int getCount() {
      return Math.min(mContacts.size(), 20);
    }
  }

  @LayoutId(R.layout.start_chat_list_item)
  public static class ContactItemHolder extends ItemViewHolder<AlrerelContact> {
    @ViewId(R.id.avatar) AvatarIcon mAvatar;
    @ViewId(R.id.full_name) TitleTextView mContactName;
    @ViewId(R.id.contact_source) SecondaryTextView mContactSource;
    @ViewId(R.id.say_hello) Button mChatButton;

    WeakHashMap<String, Drawable> mPresenceDrawableMap = new WeakHashMap<String, Drawable>();

    public ContactItemHolder(View view) {
      super(view);
      mPresenceDrawableMap.put("1", getDrawable(R.drawable.action_online));
      mPresenceDrawableMap.put("2", getDrawable(R.drawable.action_offline));
    }

    @Override
    public void onSetValues(AlrerelContact contact, PositionInfo positionInfo) {
      mContactName.setText(contact.getDisplayableName());
      mContactSource.setText(contact.getFirstEmailOrPhone());
      mAvatar.setContact(contact);
    }

    @Override
    public void onSetListeners() {
      super.onSetListeners();
      mChatButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          AlrerelContact alrerelContact = getItem();
          Timber.d("Contact " + alrerelContact);
          Timber.d("is syncing done?----->" + PrefHelper.isContactsSynced());
          // The dialog opens only when the row has a contact and PrefHelper reports contacts as
          // synced. Otherwise a short toast is shown using the application context.
          if (alrerelContact != null && PrefHelper.isContactsSynced()) {
            SimpleMessageDialogFragment simpleMessageDialogFragment =
                SimpleMessageDialogFragment.newInstance(alrerelContact);
            simpleMessageDialogFragment.show(((Activity) getContext()).getFragmentManager(), "dialog_fragment");
          } else {
            Toast.makeText(AlrerelApp.getContext(), R.string.contact_not_synced_msg, Toast.LENGTH_SHORT).show();
          }
        }
      });
    }

    /**
     * Resolves resources through the holder's context.
     */
    private Drawable getDrawable(int resource) {
      return getContext().getResources().getDrawable(resource);
    }

    private int getColor(int id) {
      return getContext().getResources().getColor(id);
    }
  }
}
