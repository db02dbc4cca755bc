/*
 * Connects an EventDetailsActivity to its inflated views. The constructor looks up each view by id
 * into the activity's fields and routes clicks on the conversation button to goToConversation.
 * unbind reverses both, so the activity no longer holds the views. unbind may run only once, since
 * it nulls the target at the end.
 */
package com.alrerel.android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alrerel.android.R;

public class EventDetailsActivity_ViewBinding<T extends EventDetailsActivity> implements Unbinder {
  protected T target;

  /**
   * Kept so that unbind can detach the click listener from the conversation button.
   */
  private View view2131821064;

  @UiThread
  public EventDetailsActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is absent from the inflated view or the view has another type,
    // and names the field in the message.
    target.mAttendeesListView = Utils.findRequiredViewAsType(source, R.id.attendees_lv, "field 'mAttendeesListView'", ListView.class);
    target.mEventName = Utils.findRequiredViewAsType(source, R.id.event_name, "field 'mEventName'", TextView.class);
    target.mEventAddress = Utils.findRequiredViewAsType(source, R.id.event_address, "field 'mEventAddress'", TextView.class);
    target.mEventDateAndTime = Utils.findRequiredViewAsType(source, R.id.event_date_and_time, "field 'mEventDateAndTime'", TextView.class);
    target.mEventCalendar = Utils.findRequiredViewAsType(source, R.id.event_calendar, "field 'mEventCalendar'", TextView.class);
    target.mEventNotes = Utils.findRequiredViewAsType(source, R.id.event_notes, "field 'mEventNotes'", TextView.class);
    target.mEventOrganizer = Utils.findRequiredViewAsType(source, R.id.event_organizer, "field 'mEventOrganizer'", TextView.class);
    target.mContactSource = Utils.findRequiredViewAsType(source, R.id.contact_source, "field 'mContactSource'", TextView.class);
    view = Utils.findRequiredView(source, R.id.conversation_button, "method 'goToConversation'");
    view2131821064 = view;
    // DebouncingOnClickListener ignores clicks that arrive before the main thread has finished
    // with the previous one, so a fast double tap calls goToConversation once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goToConversation(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws here, because the first one nulls target at its end.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mAttendeesListView = null;
    target.mEventName = null;
    target.mEventAddress = null;
    target.mEventDateAndTime = null;
    target.mEventCalendar = null;
    target.mEventNotes = null;
    target.mEventOrganizer = null;
    target.mContactSource = null;

    // Removing the listener drops its reference to the activity.
    view2131821064.setOnClickListener(null);
    view2131821064 = null;

    this.target = null;
  }
}
