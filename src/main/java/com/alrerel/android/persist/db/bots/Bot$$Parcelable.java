/*
 * Wraps a Bot so it can be passed through an Android Parcel. writeToParcel writes the fields one
 * by one in a fixed sequence, and the Parcel constructor reads them back in exactly that sequence
 * into a fresh Bot. CREATOR hands incoming parcels to that constructor, and getParcel returns the
 * wrapped Bot. The action collections are never written, so a Bot rebuilt here has the empty
 * actions list from its field initializer and a null botActions.
 */
package com.alrerel.android.persist.db.bots;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class Bot$$Parcelable
    implements Parcelable, ParcelWrapper<Bot>
{

  /**
   * Android looks up this public static field to rebuild instances; createFromParcel delegates to
   * the reading constructor, and newArray only allocates an array of nulls.
   */
  public static final Creator<Bot$$Parcelable> CREATOR = new Creator<Bot$$Parcelable>() {
    public Bot$$Parcelable createFromParcel(Parcel parcel$$0) {
      return new Bot$$Parcelable(parcel$$0);
    }

    public Bot$$Parcelable[] newArray(int size) {
      return new Bot$$Parcelable[size];
    }
  };
  private Bot bot$$0;

  /**
   * Each read must match the type and position of its write in writeToParcel; adding, removing or
   * reordering a field on only one side shifts every later value into the wrong field.
   */
  public Bot$$Parcelable(Parcel parcel$$0) {
    Bot bot$$0 = new Bot();
    bot$$0.description = parcel$$0.readString();
    // The constant strings are written as well, so their slots must be consumed here too to keep
    // the later reads aligned; the value read is handed to InjectionUtil by field name.
    org.parceler.InjectionUtil.setField(Bot.class, bot$$0, "MENU_EXPANDED", parcel$$0.readString());
    bot$$0.alrerel_id = parcel$$0.readString();
    bot$$0.type = parcel$$0.readString();
    bot$$0.uuid = parcel$$0.readString();
    // Booleans travel as one-element arrays, so element 0 holds the flag.
    bot$$0.showcase_image = parcel$$0.createBooleanArray()[0];
    org.parceler.InjectionUtil.setField(Bot.class, bot$$0, "MENU_COLLAPSED", parcel$$0.readString());
    bot$$0.bot_type = parcel$$0.readString();
    bot$$0.disabled = parcel$$0.createBooleanArray()[0];
    bot$$0.first_name = parcel$$0.readString();
    bot$$0.showcase_image_updated_at = parcel$$0.readLong();
    bot$$0.order = parcel$$0.readInt();
    bot$$0.avatar_updated_at = parcel$$0.readLong();
    org.parceler.InjectionUtil.setField(Bot.class, bot$$0, "TYPE_PREMIUM", parcel$$0.readString());
    bot$$0.company_id = parcel$$0.readString();
    bot$$0.default_input = parcel$$0.readString();
    org.parceler.InjectionUtil.setField(Bot.class, bot$$0, "TYPE_INLINE", parcel$$0.readString());
    bot$$0.mId = parcel$$0.readLong();
    bot$$0.last_name = parcel$$0.readString();
    bot$$0.avatar = parcel$$0.createBooleanArray()[0];
    bot$$0.display_name = parcel$$0.readString();
    bot$$0.menu = parcel$$0.readString();
    org.parceler.InjectionUtil.setField(Bot.class, bot$$0, "TYPE_DEV_MANAGED", parcel$$0.readString());
    bot$$0.showcase_image_path = parcel$$0.readString();
    bot$$0.layer_id = parcel$$0.readString();
    bot$$0.phone = parcel$$0.readString();
    bot$$0.avatar_image_path = parcel$$0.readString();
    bot$$0.position = parcel$$0.readString();
    org.parceler.InjectionUtil.setField(Bot.class, bot$$0, "TYPE_DEFAULT", parcel$$0.readString());
    this.bot$$0 = bot$$0;
  }

  /**
   * Stores the given Bot reference itself, so changes made to it before writeToParcel appear in
   * the parcel.
   */
  public Bot$$Parcelable(Bot bot$$2) {
    bot$$0 = bot$$2;
  }

  public void writeToParcel(Parcel parcel$$1, int flags) {
    parcel$$1 .writeString(bot$$0 .description);
    parcel$$1 .writeString(com.alrerel.android.persist.db.bots.Bot.MENU_EXPANDED);
    parcel$$1 .writeString(bot$$0 .alrerel_id);
    parcel$$1 .writeString(bot$$0 .type);
    parcel$$1 .writeString(bot$$0 .uuid);
    parcel$$1 .writeBooleanArray(new boolean[] { bot$$0 .showcase_image });
    parcel$$1 .writeString(com.alrerel.android.persist.db.bots.Bot.MENU_COLLAPSED);
    parcel$$1 .writeString(bot$$0 .bot_type);
    parcel$$1 .writeBooleanArray(new boolean[] { bot$$0 .disabled });
    parcel$$1 .writeString(bot$$0 .first_name);
    parcel$$1 .writeLong(bot$$0 .showcase_image_updated_at);
    parcel$$1 .writeInt(bot$$0 .order);
    parcel$$1 .writeLong(bot$$0 .avatar_updated_at);
    parcel$$1 .writeString(com.alrerel.android.persist.db.bots.Bot.TYPE_PREMIUM);
    parcel$$1 .writeString(bot$$0 .company_id);
    parcel$$1 .writeString(bot$$0 .default_input);
    parcel$$1 .writeString(com.alrerel.android.persist.db.bots.Bot.TYPE_INLINE);
    parcel$$1 .writeLong(bot$$0 .mId);
    parcel$$1 .writeString(bot$$0 .last_name);
    parcel$$1 .writeBooleanArray(new boolean[] { bot$$0 .avatar });
    parcel$$1 .writeString(bot$$0 .display_name);
    parcel$$1 .writeString(bot$$0 .menu);
    parcel$$1 .writeString(com.alrerel.android.persist.db.bots.Bot.TYPE_DEV_MANAGED);
    parcel$$1 .writeString(bot$$0 .showcase_image_path);
    parcel$$1 .writeString(bot$$0 .layer_id);
    parcel$$1 .writeString(bot$$0 .phone);
    parcel$$1 .writeString(bot$$0 .avatar_image_path);
    parcel$$1 .writeString(bot$$0 .position);
    parcel$$1 .writeString(com.alrerel.android.persist.db.bots.Bot.TYPE_DEFAULT);
  }

  public int describeContents() {
    return 0;
  }

  public Bot getParcel() {
    return bot$$0;
  }

}
