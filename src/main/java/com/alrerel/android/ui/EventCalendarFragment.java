/*
 * Shows calendar events that have attendees as a list grouped under date headers, and opens an
 * event's details or a group chat with its attendees. onActivityCreated creates the
 * CalendarManager and then starts the loader. onCreateLoader shows the loading layout, and
 * onLoadFinished stores the result and calls setUpList. setUpList removes events with no
 * attendees, sorts the rest by start time and wraps them in a DateSectionAdapter. Pull-to-refresh
 * only sends a refresh broadcast, and the spinner is cleared the next time setUpList runs. Row
 * taps open EventDetailsActivity, while the chat icon in each row opens an existing or new
 * conversation.
 */
package com.alrerel.android.ui;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.calendar.Attendee;
import com.alrerel.android.calendar.AlrerelCalendar;
import com.alrerel.android.calendar.CalendarManager;
import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.model.AttendeeConversation;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.ui.adapters.DateSectionAdapter;
import com.alrerel.android.ui.interfaces.Sectionizer;
import com.alrerel.android.ui.loaders.EventCalendarLoader;
import com.alrerel.android.utils.Lists;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.alrerel.android.widget.ScrollableSwipeRefreshLayout;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.parceler.Parcels;

import timber.log.Timber;

import uk.co.ribot.easyadapter.EasyAdapter;
import uk.co.ribot.easyadapter.ItemViewHolder;
import uk.co.ribot.easyadapter.PositionInfo;
import uk.co.ribot.easyadapter.annotations.LayoutId;
import uk.co.ribot.easyadapter.annotations.ViewId;

public class EventCalendarFragment extends AbstractTabFragment
    implements Relodable, LoaderManager.LoaderCallbacks<List<AlrerelCalendar>>,
    SwipeRefreshLayout.OnRefreshListener {
  /**
   * newInstance returns this instance when one is set, and otherwise builds a new fragment.
   */
  public static EventCalendarFragment mEventCalendarFragment = null;

  EventBus mBus;

  @BindView(R.id.all_events_listView) ListView mEventsListView;
  @BindView(R.id.loader_layout) RelativeLayout mLoaderLayout;
  @BindView(R.id.empty_event_layout) LinearLayout mEmptyEventLayout;
  @BindView(R.id.swipe) ScrollableSwipeRefreshLayout mSwipeRefreshLayout;

  private List<AlrerelCalendar> mCalendarEventList;
  private CalendarManager mCalendarManager;


  DateSectionAdapter<AlrerelCalendar> mSectionAdapter;

  /**
   * Static, so every EventCalendarHolder shares it. Each chat tap replaces it with that event's
   * attendee contacts.
   */
  private static List<AlrerelContact> mAlrerelContacts = Lists.newArrayList();

  public static EventCalendarFragment newInstance() {
    return mEventCalendarFragment == null ? new EventCalendarFragment() : mEventCalendarFragment;
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The manager must exist before initLoader, because onCreateLoader passes it into the
    // EventCalendarLoader.
    mCalendarManager = new CalendarManager(getActivity());

    getActivity().getLoaderManager().initLoader(1119, null, this);
    initSwipeLayout();
  }

  @Override
  public Loader<List<AlrerelCalendar>> onCreateLoader(int id, Bundle args) {
    // The views touched here were bound in onCreateView, which runs before onActivityCreated
    // starts the loader.
    mLoaderLayout.setVisibility(View.VISIBLE);
    mEventsListView.setVisibility(View.GONE);

    return new EventCalendarLoader(getActivity(), mCalendarManager);
  }

  @Override public void onLoadFinished(Loader<List<AlrerelCalendar>> loader, List<AlrerelCalendar> data) {
    mLoaderLayout.setVisibility(View.GONE);
    mEventsListView.setVisibility(View.VISIBLE);

    // The loader's list is kept and changed in place by setUpList, so later position lookups index
    // this same filtered, sorted list.
    mCalendarEventList = data;

    setUpList();
  }

  @Override public void onLoaderReset(Loader<List<AlrerelCalendar>> loader) {

  }

  private void initSwipeLayout() {
    mSwipeRefreshLayout.setOnRefreshListener(this);
    int firstColorRes = getActivity().getResources().getColor(R.color.alrerel_theme_color);
    int secondColorRes = getActivity().getResources().getColor(R.color.green);
    int thirdColorRes = getActivity().getResources().getColor(R.color.logout_red);
    mSwipeRefreshLayout.setColorSchemeColors(firstColorRes, secondColorRes, thirdColorRes,
        firstColorRes);

    mEventsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override public void onScrollStateChanged(AbsListView absListView, int i) {

      }

      @Override public void onScroll(AbsListView absListView, int firstItem, int visibleItem,
          int totalCount) {
        // Pull-to-refresh only while the list is scrolled to the top
        if (firstItem == 0) {
          mSwipeRefreshLayout.setEnabled(true);
        } else {
          mSwipeRefreshLayout.setEnabled(false);
        }
      }
    });
  }

  @Override public void onResume() {
    super.onResume();
    provideActionBarItems();
    setOnItemClickListener();
  }

  private void setOnItemClickListener() {
    mEventsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list shows header rows as well as events. The section adapter turns the tapped
        // position into an index into mCalendarEventList, and that index is valid because the
        // adapter was built from this same sorted list.
        int index = mSectionAdapter.getIndexForPosition(position);
        Intent eventDetailsIntent = new Intent(getActivity(), EventDetailsActivity.class);
        eventDetailsIntent.putExtra("event", Parcels.wrap(mCalendarEventList.get(index)));
        startActivity(eventDetailsIntent);
      }
    });
  }

  @OnClick(R.id.select_calendars) public void selectCalendars() {
    Toast.makeText(getActivity(), "select calendars", Toast.LENGTH_SHORT).show();
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    getActivity().getMenuInflater().inflate(R.menu.calendar_menu, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    switch (menuItem.getItemId()) {
      case R.id.overflow_button:
        Toast.makeText(getActivity(), getResources().getString(R.string.action_overflow),
            Toast.LENGTH_SHORT).show();
      default:
        break;
    }
    return true;
  }

  private void setUpList() {
    // A null or empty result goes straight to the empty layout.
    if (mCalendarEventList != null && mCalendarEventList.size() > 0) {
      // Drop events without attendees
      for (Iterator<AlrerelCalendar> ite = mCalendarEventList.iterator();
          ite.hasNext(); ) {
        AlrerelCalendar ac = ite.next();
        List<Attendee> attendeeList = new ArrayList<>(ac.getAttendees());
        if (attendeeList.size() < 1) {
          ite.remove();
        }
      }

      // Filtering can leave nothing, for example when every event has no attendees. In that case
      // the empty layout is shown as well.
      if (mCalendarEventList.isEmpty()) {
        mEventsListView.setVisibility(View.GONE);
        mEmptyEventLayout.setVisibility(View.VISIBLE);
      } else {
        mEventsListView.setVisibility(View.VISIBLE);
        mEmptyEventLayout.setVisibility(View.GONE);

        sortDateInAscendingOrder();

        EasyAdapter<AlrerelCalendar> easyAdapter =
            new EasyAdapter<>(getActivity(), EventCalendarHolder.class, mCalendarEventList);
        mSectionAdapter = new DateSectionAdapter<AlrerelCalendar>(getActivity(), easyAdapter,
            R.layout.contacts_section_header, R.id.title, new DateSectionizer());

        // Saving the list state before swapping adapters and restoring it afterwards keeps the
        // scroll position across reloads. An IllegalStateException from either step is printed and
        // the other step still runs.
        Parcelable state = null;
        try {
          state = mEventsListView.onSaveInstanceState();
          mEventsListView.setAdapter(mSectionAdapter);
        } catch (java.lang.IllegalStateException ise) {
          ise.printStackTrace();
        }
        try {
          mEventsListView.onRestoreInstanceState(state);
        } catch (java.lang.IllegalStateException ise) {
          ise.printStackTrace();
        }
      }
    } else {
      mEventsListView.setVisibility(View.GONE);
      mEmptyEventLayout.setVisibility(View.VISIBLE);
    }

    // This runs on every path, so a refresh started by onRefresh stops spinning once new data has
    // been applied.
    mSwipeRefreshLayout.setRefreshing(false);
  }

  private void sortDateInAscendingOrder() {
    // Collections.sort is stable, so events with equal start times keep the order the loader gave
    // them.
    Collections.sort(mCalendarEventList, new Comparator<AlrerelCalendar>() {
      @Override
      public int compare(AlrerelCalendar event1, AlrerelCalendar event2) {
        return event1.getEventStartTime().compareTo(event2.getEventStartTime());
      }
    });
  }

  @Override public void provideActionBarItems() {
    if (getActivity() != null) {
      // Inside a TabActivity the action bar is changed only while this fragment is the current
      // tab. Any other host activity always gets the calendar title.
      if (getActivity() instanceof TabActivity) {
        final TabActivity tabActivity = (TabActivity) getActivity();
        if (!tabActivity.isCurrentFragment(getClass())) return;
      }

      ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
      if (actionBar != null) {
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setTitle(R.string.calendar);
      }
    }
  }

  @Override public int shouldReload() {
    return -1;
  }

  @Override public void onRefresh() {
    // This does not restart the loader itself. It broadcasts a calendar-refresh intent, and the
    // spinner keeps going until onLoadFinished leads to setUpList.
    Ui.sendBroadcast(getActivity(), IntentFactory.refreshCalendar());
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.event_calendar, container, false);

    // Binds the @BindView fields and the select_calendars click handler to the inflated layout.
    ButterKnife.bind(this, rootView);

    if (mBus == null) {
      mBus = EventBus.getDefault();
    }

    return rootView;
  }


  /**
   * The section header text is the event's display date, so events with equal display-date strings
   * are labelled with the same title.
   */
  class DateSectionizer implements Sectionizer<AlrerelCalendar> {
    @Override public String getSectionTitleForItem(AlrerelCalendar calendar) {
      return calendar.getDisplayDate();
    }
  }

  @LayoutId(R.layout.event_list_items) public static class EventCalendarHolder
      extends ItemViewHolder<AlrerelCalendar> {

    @ViewId(R.id.event_name) TextView eventName;
    @ViewId(R.id.event_time) TextView eventTime;
    @ViewId(R.id.event_am_pm) TextView eventAMPM;
    @ViewId(R.id.event_members) TextView eventMembers;
    @ViewId(R.id.chat_option) ImageView chatOption;

    Picasso picasso = AlrerelApp.getPicasso();

    public EventCalendarHolder(View view) {
      super(view);
    }

    @Override public void onSetValues(AlrerelCalendar calendar, PositionInfo positionInfo) {
      setContactDetails(calendar);
      onChatClick(calendar);
    }

    private void setContactDetails(AlrerelCalendar alrerelCalendar) {
      if (alrerelCalendar != null) {
        // Events with no attendees hide the chat icon and leave the other fields untouched.
        if (alrerelCalendar.getAttendees().size() > 0) {
          final String attendees = alrerelCalendar.getEventMembers();

          chatOption.setVisibility(View.VISIBLE);
          if (alrerelCalendar.getStartTime() != null) {
            try {
              // The start time is split on a space into time and AM/PM, so "10:30 AM" gives
              // "10:30" and "AM". A value with no space throws on splitValue[1], and the catch
              // then shows the whole string in the time field.
              String[] splitValue = alrerelCalendar.getStartTime().split(" ");
              eventTime.setText(splitValue[0]);
              eventAMPM.setText(splitValue[1]);
            } catch (Exception e) {
              eventTime.setText(alrerelCalendar.getStartTime());
              Timber.e(e, "SplitExp");
            }
          }

          if (alrerelCalendar.getEventTitle() != null) {
            eventName.setText(alrerelCalendar.getEventTitle());
          }

          if (attendees != null) {
            eventMembers.setText(attendees);
          }
        } else {
          chatOption.setVisibility(View.GONE);
        }
      }
    }

    private void onChatClick(final AlrerelCalendar alrerelCalendar) {
      // The listener is set again on every bind and captures the calendar passed to onSetValues,
      // so it always refers to the row's current event.
      chatOption.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          if (alrerelCalendar != null) {
            List<Attendee> attendeeList = new ArrayList<>(alrerelCalendar.getAttendees());
            attendeeList.size();

            if (mAlrerelContacts.size() > 0) {
              mAlrerelContacts.clear();
            }

            AttendeeConversation attendeeConv = new AttendeeConversation(getContext());

            // Attendees are turned into contacts, and that member list is used to look up an
            // existing conversation.
            mAlrerelContacts = attendeeConv.getContactList(attendeeList);

            // Reuse an existing conversation with the same members, otherwise start a new one
            Conversation conversation =
                ConversationManager.getInstance().getConversationByMembers(mAlrerelContacts);
            // An existing conversation is opened by its uuid, name and id. Otherwise a new
            // conversation gets a fresh GUID, the event title as its name, and the attendee
            // contacts as members.
            if (conversation != null) {
              ChatActivity.open(getContext(), 102,
                  conversation.getUuid(), conversation.getConvName(),
                  String.valueOf(conversation.getId()));
            } else {
              String convUuid = Utils.generateGUID();
              ChatActivity.open(getContext(), 105,
                  convUuid, alrerelCalendar.getEventTitle(), null, mAlrerelContacts, true);
            }
          }
        }
      });
    }
  }
}
