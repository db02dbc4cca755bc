/*
 * Shows one calendar event passed in the launching intent's "event" extra: its title, calendar,
 * notes, organizer, date and time, and a list of attendees. onCreate unwraps the event and copies
 * its attendees. It then fills the header views and builds the attendee list, whose rows are drawn
 * by the nested ContractHolder. Once there are three or more attendees, the list is held to three
 * rows tall, and onResume installs a touch listener so the list can scroll inside its parent. The
 * conversation button maps the attendees to contacts and opens ChatActivity, either on an existing
 * conversation with those members or on a new one named after the event.
 */
package com.alrerel.android.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.alrerel.android.R;
import com.alrerel.android.calendar.Attendee;
import com.alrerel.android.calendar.AlrerelCalendar;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.model.AttendeeConversation;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.utils.Utils;
import com.google.common.collect.Lists;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

import uk.co.ribot.easyadapter.EasyAdapter;
import uk.co.ribot.easyadapter.ItemViewHolder;
import uk.co.ribot.easyadapter.PositionInfo;
import uk.co.ribot.easyadapter.annotations.LayoutId;
import uk.co.ribot.easyadapter.annotations.ViewId;

public class EventDetailsActivity extends AbstractBaseActivity {

    /**
     * Event being shown, unwrapped with Parceler from the "event" extra in onCreate;
     * goToConversation reads it again for the attendees and title.
     */
    AlrerelCalendar mAlrerelCalendar;

    @BindView(R.id.attendees_lv)
    ListView mAttendeesListView;

    @BindView(R.id.event_name)
    TextView mEventName;

    @BindView(R.id.event_address)
    TextView mEventAddress;

    @BindView(R.id.event_date_and_time)
    TextView mEventDateAndTime;

    @BindView(R.id.event_calendar)
    TextView mEventCalendar;

    @BindView(R.id.event_notes)
    TextView mEventNotes;

    @BindView(R.id.event_organizer)
    TextView mEventOrganizer;

    @BindView(R.id.contact_source)
    TextView mContactSource;

    /**
     * Copy of the event's attendees taken in onCreate and handed to the list adapter as its
     * backing data.
     */
    private List<Attendee> mAttendeeList;
    private final int mAttendeesCount = 3;
    /**
     * Contacts matched to the attendees; replaced on each conversation-button click and passed to
     * ChatActivity when a new conversation is started.
     */
    private List<AlrerelContact> mAlrerelContacts = Lists.newArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_details);
        // Expects the launching intent to carry the "event" extra; copying the attendees into a
        // new ArrayList keeps the adapter's list apart from the event's own list.
        mAlrerelCalendar = Parcels.unwrap(getIntent().getParcelableExtra("event"));
        mAttendeeList = new ArrayList<>(mAlrerelCalendar.getAttendees());
        setActionBar();
        setEventValues();
        setDate();
        setAttendeesList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume and replaces any listener set earlier, so the list keeps its scroll
        // handling after the user returns to this screen.
        interceptListViewScroll();
    }

    private void setActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private void setEventValues() {
        String title = mAlrerelCalendar.getEventTitle();
        String cal = mAlrerelCalendar.getCalenderName();
        String notes = mAlrerelCalendar.getDescription();
        // An empty title, calendar or notes value leaves whatever text the layout already has in
        // that view.
        if (!TextUtils.isEmpty(title)) {
            mEventName.setText(title);
        }
        if (!TextUtils.isEmpty(cal)) {
            mEventCalendar.setText(cal);
        }
        if (!TextUtils.isEmpty(notes)) {
            mEventNotes.setText(notes);
        }
        // With a valid email as organizer, the part returned by Utils.getUserNameFromEmail is
        // shown with its first letter upper-cased, e.g. "events" becomes "Events", and the full
        // address goes into the contact source view.
        if(Utils.isValidEmail(mAlrerelCalendar.getOrganizer())){
            String organizerName = Utils.getUserNameFromEmail(mAlrerelCalendar.getOrganizer());
            organizerName = organizerName.substring(0, 1).toUpperCase() + organizerName.substring(1);
            mEventOrganizer.setText(organizerName);
            mContactSource.setText(mAlrerelCalendar.getOrganizer());
        }else{
            // Otherwise the organizer string itself is shown and the contact source is blanked.
            String organizerName = mAlrerelCalendar.getOrganizer();
            // Same capitalisation, skipped when the organizer is null or empty.
            if (!TextUtils.isEmpty(organizerName)) {
                organizerName = organizerName.substring(0, 1).toUpperCase() + organizerName.substring(1);
            }
            mEventOrganizer.setText(organizerName);
            mContactSource.setText("");
        }
    }

    private void setDate() {
        final String start, end;
        // "hh:mm a" gives 12-hour time with an AM/PM marker, e.g. 14:05 prints as "02:05 PM"; both
        // formatters use the default locale and time zone.
        SimpleDateFormat timeFormatter = new SimpleDateFormat("hh:mm a");
        start = timeFormatter.format(mAlrerelCalendar.getEventStartTime());
        // A null end time yields an empty string, which selects the start-only text below.
        end = mAlrerelCalendar.getEventEndTime() != null ? timeFormatter.format(mAlrerelCalendar.getEventEndTime()) : "";
        SimpleDateFormat formatter = new SimpleDateFormat("MMMM dd, yyyy");
        // The date part comes from the start time only, as full month name, two-digit day and
        // year.
        String strDt = formatter.format(mAlrerelCalendar.getEventStartTime());
        if(!TextUtils.isEmpty(end)){
            mEventDateAndTime.setText(strDt + ", from " + start + " to " + end);
        }else{
            mEventDateAndTime.setText(strDt + ", from " + start );
        }
    }

    /**
     * set up all attendees
     */
    private void setAttendeesList() {
        // With a null or empty attendee list the list view gets no adapter and stays empty.
        if (mAttendeeList != null && mAttendeeList.size() > 0) {
            EasyAdapter mAttendeesAdapter = new EasyAdapter<>(
                    this,
                    ContractHolder.class,
                    mAttendeeList);
            // From three attendees on, the list's height is fixed to three times the first row's
            // measured height, so three rows show and the rest scroll inside the list; with fewer,
            // the layout's own height is kept.
            if(mAttendeesAdapter.getCount() >= 3){
                // Builds row 0 outside the list only to measure it; UNSPECIFIED lets the row take
                // its natural height.
                View childView = mAttendeesAdapter.getView(0, null, mAttendeesListView);
                childView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        childView.getMeasuredHeight() * 3);
                mAttendeesListView.setLayoutParams(param);
            }
            mAttendeesListView.setAdapter(mAttendeesAdapter);
        }
    }

    /**
     * Keeps the parent from intercepting touch events on the attendees list.
     */
    private void interceptListViewScroll() {
        mAttendeesListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Asks the parent not to intercept this gesture, so an enclosing scrolling
                // container does not take the drag; returning false leaves the event to the list's
                // own handling.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
    }

    @OnClick(R.id.conversation_button)
    public void goToConversation(View view) {
        // Does nothing if no event has been set.
        if (mAlrerelCalendar != null) {
            // Attendees are re-read from the event on each click; this local shadows the
            // mAttendeeList field.
            List<Attendee> mAttendeeList = new ArrayList(mAlrerelCalendar.getAttendees());
            mAttendeeList.size();
            if (mAlrerelContacts.size() > 0)
                mAlrerelContacts.clear();

            AttendeeConversation attendeeConversation = new AttendeeConversation(this);
            // AttendeeConversation maps the attendees to contacts, and the result replaces the
            // field's list.
            mAlrerelContacts = attendeeConversation.getContactList(mAttendeeList);

            // If ConversationManager finds a conversation with these members, ChatActivity opens
            // it by uuid, name and id. Otherwise ChatActivity opens a new conversation with a
            // fresh GUID, the event title as its name and the matched contacts.
            Conversation mConversation = ConversationManager.getInstance().getConversationByMembers(mAlrerelContacts);
            if (mConversation != null) {
                ChatActivity.open(this, 102, mConversation.getUuid(), mConversation.getConvName(),
                        String.valueOf(mConversation.getId()));
            } else {
                ChatActivity.open(this, 105, Utils.generateGUID(), mAlrerelCalendar.getEventTitle(), null, mAlrerelContacts, true);
            }
        }
    }

    /**
     * Row holder for one Attendee, built from all_attendees_list_item; EasyAdapter creates it from
     * the class passed in setAttendeesList.
     */
    @LayoutId(R.layout.all_attendees_list_item)
    public static class ContractHolder extends ItemViewHolder<Attendee> {

        @ViewId(R.id.attendee_name)
        TextView mName;

        @ViewId(R.id.email)
        TextView mEmail;

        @ViewId(R.id.contact_status)
        ImageView mContactStatus;

        @ViewId(R.id.avatar)
        ImageView mAvatar;

        Picasso picasso;

        public ContractHolder(View view) {
            super(view);
            picasso = Picasso.with(getContext());
        }

        @Override
        public void onSetValues(Attendee attendee, PositionInfo positionInfo) {
            setContactDetails(attendee);
        }

        private void setContactDetails(Attendee attendee) {
            if (attendee != null) {
                final String name = attendee.getName();
                final String email = attendee.getEmail();
                final String status = attendee.getPresence();
                // The name falls back to the email's user part with its first letter upper-cased,
                // and then to empty text. Every branch writes the view, so a reused row view never
                // keeps an earlier attendee's text.
                if (!TextUtils.isEmpty(name)) {
                    mName.setText(name);
                } else if (!TextUtils.isEmpty(email)) {
                    String userName = Utils.getUserNameFromEmail(email);
                    userName = userName.substring(0, 1).toUpperCase() + userName.substring(1);
                    mName.setText(userName);
                } else {
                    mName.setText("");
                }
                if (!TextUtils.isEmpty(email)) {
                    mEmail.setText(email);
                } else {
                    mEmail.setText("");
                }
                // Presence "1" shows the online icon and "2" the offline icon. "0" or an empty
                // value clears the icon, and any other value leaves it as it was.
                if (!TextUtils.isEmpty(status)) {
                    if (status.equals("1"))
                        mContactStatus.setImageDrawable(getContext().getResources().getDrawable(R.drawable.action_online));
                    else if (status.equals("2"))
                        mContactStatus.setImageDrawable(getContext().getResources().getDrawable(R.drawable.action_offline));
                    else if (status.equals("0"))
                        mContactStatus.setImageDrawable(null);
                } else
                    mContactStatus.setImageDrawable(null);

            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        switch (item.getItemId()) {

            // Up/home closes this screen and reports the item as handled; other items go to the
            // superclass.
            case android.R.id.home:
                finish();
                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }
}
