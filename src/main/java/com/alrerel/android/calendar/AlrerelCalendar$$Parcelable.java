/*
 * Converts an AlrerelCalendar to and from an Android Parcel by hand, field by field. The Parcel
 * constructor must read values in exactly the order and types that writeToParcel writes them,
 * because a mismatch shifts every later field. Attendees are written as a count followed by each
 * attendee wrapped through Parcels, and a count of -1 stands for a null set. CREATOR lets the
 * framework rebuild the wrapper, and getParcel unwraps it.
 */
package com.alrerel.android.calendar;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.HashSet;

import org.parceler.ParcelWrapper;
import org.parceler.Parcels;

@SuppressWarnings({"unchecked", "deprecation"})
public class AlrerelCalendar$$Parcelable implements Parcelable, ParcelWrapper<AlrerelCalendar> {

  private AlrerelCalendar alrerelCalendar;

  public AlrerelCalendar$$Parcelable(Parcel parcel) {
    alrerelCalendar = new AlrerelCalendar();
    alrerelCalendar.notes = parcel.readString();
    // -1 restores a null set rather than an empty one; 0 gives an empty set and 2 reads two
    // wrapped attendees.
    int attendees$$InputCount = parcel.readInt();
    HashSet<Attendee> attendees$$Output;
    if (attendees$$InputCount < 0) {
      attendees$$Output = null;
    } else {
      attendees$$Output = new HashSet<>();
      for (int i$$InputCount = 0; i$$InputCount < attendees$$InputCount; i$$InputCount++) {
        // Each attendee comes back as a ParcelWrapper and is unwrapped with getParcel, loaded with
        // this class's class loader.
        attendees$$Output.add(((ParcelWrapper<Attendee>) parcel.readParcelable(AlrerelCalendar$$Parcelable.class.getClassLoader())).getParcel());
      }
    }
    alrerelCalendar.attendees = attendees$$Output;
    alrerelCalendar.description = parcel.readString();
    alrerelCalendar.eventMembers = parcel.readString();
    alrerelCalendar.calenderName = parcel.readString();
    alrerelCalendar.eventTitle = parcel.readString();
    alrerelCalendar.organizer = parcel.readString();
    alrerelCalendar.displayDate = parcel.readString();
    // Dates go through Serializable, so a null Date round-trips as null.
    alrerelCalendar.eventEndTime = (Date) parcel.readSerializable();
    alrerelCalendar.location = parcel.readString();
    alrerelCalendar.eventStartTime = (Date) parcel.readSerializable();
    alrerelCalendar.startTime = parcel.readString();
    alrerelCalendar.invitationFrom = parcel.readString();
    alrerelCalendar.calendarAcc = parcel.readString();
  }

  // Keeps the given object itself, so changes made to it before writeToParcel are what gets
  // written.
  public AlrerelCalendar$$Parcelable(AlrerelCalendar alrerelCalendar) {
    this.alrerelCalendar = alrerelCalendar;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeString(alrerelCalendar.notes);
    // Writing -1 for null keeps null and empty sets distinct after unparceling.
    if (alrerelCalendar.attendees == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(alrerelCalendar.attendees.size());
      for (Attendee attendee : alrerelCalendar.attendees) {
        parcel.writeParcelable(Parcels.wrap(attendee), flags);
      }
    }
    parcel.writeString(alrerelCalendar.description);
    parcel.writeString(alrerelCalendar.eventMembers);
    parcel.writeString(alrerelCalendar.calenderName);
    parcel.writeString(alrerelCalendar.eventTitle);
    parcel.writeString(alrerelCalendar.organizer);
    parcel.writeString(alrerelCalendar.displayDate);
    parcel.writeSerializable(alrerelCalendar.eventEndTime);
    parcel.writeString(alrerelCalendar.location);
    parcel.writeSerializable(alrerelCalendar.eventStartTime);
    parcel.writeString(alrerelCalendar.startTime);
    parcel.writeString(alrerelCalendar.invitationFrom);
    parcel.writeString(alrerelCalendar.calendarAcc);
  }

  @Override
  public int describeContents() {
    // 0 means the parcel carries no file descriptors.
    return 0;
  }

  @Override
  public AlrerelCalendar getParcel() {
    return alrerelCalendar;
  }

  // Android looks up this static field by the name CREATOR to rebuild instances from a Parcel.
  public static final Parcelable.Creator<AlrerelCalendar$$Parcelable> CREATOR = new ParcelableCreator();
  private static final class ParcelableCreator implements Parcelable.Creator<AlrerelCalendar$$Parcelable>
  {   
          	@Override
       public AlrerelCalendar$$Parcelable createFromParcel(Parcel parcel) {
          return new AlrerelCalendar$$Parcelable(parcel); 
       }      
       @Override
       public AlrerelCalendar$$Parcelable[] newArray(int size) {
          return new AlrerelCalendar$$Parcelable[size]; 
       }  
  } 
}
