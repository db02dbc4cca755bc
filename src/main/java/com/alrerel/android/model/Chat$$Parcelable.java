/*
 * Writes a Chat into an Android Parcel and rebuilds it from one, so that Parceler's Parcels.wrap
 * and Parcels.unwrap can pass chats through intents and bundles. The Parcel constructor reads
 * fields in exactly the order writeToParcel writes them, and both sides must change together.
 * Booleans travel as one-element arrays. The member list travels as a count, with -1 meaning null,
 * followed by each contact wrapped as its own parcelable. CREATOR is the hook the platform uses to
 * rebuild instances.
 */
package com.alrerel.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alrerel.android.persist.db.contacts.AlrerelContact;

import java.util.ArrayList;

import org.parceler.ParcelWrapper;
import org.parceler.Parcels;

public class Chat$$Parcelable
    implements Parcelable, ParcelWrapper<com.alrerel.android.model.Chat> {

  private com.alrerel.android.model.Chat chat;

  public static final Parcelable.Creator<Chat$$Parcelable> CREATOR = new Parcelable.Creator<Chat$$Parcelable>() {
    public Chat$$Parcelable createFromParcel(Parcel parcel) {
      return new Chat$$Parcelable(parcel);
    }

    public Chat$$Parcelable[] newArray(int size) {
      return new Chat$$Parcelable[size];
    }
  };

  /**
   * Reads must match writeToParcel step for step, because a Parcel has no field names. Moving or
   * skipping one read shifts every later value into the wrong field.
   */
  public Chat$$Parcelable(Parcel parcel) {
    chat = new com.alrerel.android.model.Chat();
    chat.mConversationId = parcel.readLong();
    // Each boolean was written as a one-element array, so element 0 holds the value.
    chat.mGroupChat = parcel.createBooleanArray()[0];
    chat.mDisplayMode = parcel.readInt();
    chat.mNewChat = parcel.createBooleanArray()[0];
    chat.mFromNotification = parcel.createBooleanArray()[0];
    chat.mShareType = parcel.readString();

    // A count of -1 brings back a null list, while 0 brings back an empty ArrayList. For example,
    // writing an empty member list stores 0, and this branch turns it into a new empty list.
    int count = parcel.readInt();
    if (count < 0) {
      chat.mMembers = null;
    } else {
      ArrayList<AlrerelContact> members = new ArrayList<AlrerelContact>();
      for (int i = 0; i < count; ++i) {
        // Each member was written through Parcels.wrap, so it is read as a ParcelWrapper and
        // unwrapped with getParcel. This class's class loader is used to find the wrapper class.
        members.add(((ParcelWrapper<AlrerelContact>) parcel.readParcelable(Chat$$Parcelable.class.getClassLoader())).getParcel());
      }
      chat.mMembers = members;
    }

    chat.mSecretChat = parcel.createBooleanArray()[0];
    chat.mShareAction = parcel.readString();
    chat.mConvId = parcel.readString();
    chat.mShareBundle = parcel.readBundle();
    chat.mTitle = parcel.readString();
    chat.mShareData = parcel.readString();
  }

  /**
   * Keeps a reference to the given chat without copying it. writeToParcel reads that chat's fields
   * at the moment it is called.
   */
  public Chat$$Parcelable(com.alrerel.android.model.Chat chat) {
    this.chat = chat;
  }

  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeLong(chat.mConversationId);
    parcel.writeBooleanArray(new boolean[] {
        chat.mGroupChat }
    );
    parcel.writeInt(chat.mDisplayMode);
    parcel.writeBooleanArray(new boolean[] {
        chat.mNewChat }
    );
    parcel.writeBooleanArray(new boolean[] {
        chat.mFromNotification }
    );
    parcel.writeString(chat.mShareType);

    // -1 is the null marker the reading constructor checks for.
    if (chat.mMembers == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(chat.mMembers.size());
      for (AlrerelContact member : chat.mMembers) {
        // Parcels.wrap picks the generated wrapper for the contact's type, and the reader casts
        // back to ParcelWrapper to unwrap it.
        parcel.writeParcelable(Parcels.wrap(member), flags);
      }
    }

    parcel.writeBooleanArray(new boolean[] {
        chat.mSecretChat }
    );
    parcel.writeString(chat.mShareAction);
    parcel.writeString(chat.mConvId);
    parcel.writeBundle(chat.mShareBundle);
    parcel.writeString(chat.mTitle);
    parcel.writeString(chat.mShareData);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public com.alrerel.android.model.Chat getParcel() {
    return chat;
  }
}
