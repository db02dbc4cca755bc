/*
 * Static helpers for broadcast cards. They build server URLs for card showcase files, attachments
 * and smart-card HTML, format card timestamps, and build display strings for titles and
 * recipients. They also derive a per-user conversation id for a card and tag conversation requests
 * with an external link. The id ends with BROADCAST_UUID_SUFFIX, and addExternalLinkIfRequired
 * relies on that suffix to recognize broadcast conversations.
 */
package com.alrerel.android.utils;

import android.content.Context;
import android.net.Uri;

import com.alrerel.android.R;
import com.alrerel.android.broadcasts.BroadcastManager;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.core.account.ProfileManager;
import com.alrerel.android.persist.db.broadcasts.BroadcastCard;
import com.alrerel.android.persist.db.broadcasts.BroadcastCardAttachment;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.pubnub.json.ModelBroadcast;
import com.alrerel.android.request.model.ConversationRequest;
import com.google.common.base.Optional;
import com.squareup.phrase.Phrase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BroadcastUtils {
  public static final String EXTERNAL_LINK_PREFIX = "broadcast" + "_";
  public static final String BROADCAST_UUID_SUFFIX = "-broadcast";

  /**
   * Example: card uuid "abc" gives .../s/broadcast/cards/abc/showcase_file.json. appendPath
   * encodes each segment, and the overload below builds the same shape from the pubnub card model.
   */
  public static String getShowcaseFileUrl(BroadcastCard card) {
    return Uri.parse("https://prod.service.example/s/").buildUpon()
        .appendPath("broadcast")
        .appendPath("cards")
        .appendPath(card.getUuid())
        .appendPath("showcase_file.json")
        .build().toString();
  }

  public static String getShowcaseFileUrl(ModelBroadcast.Card card) {
    return Uri.parse("https://prod.service.example/s/").buildUpon()
        .appendPath("broadcast")
        .appendPath("cards")
        .appendPath(card.getUuid())
        .appendPath("showcase_file.json")
        .build().toString();
  }

  /**
   * Falls back in order: file name, then file URL, then the literal "File".
   */
  public static String getAttachmentFileName(BroadcastCardAttachment att) {
    return Optional.fromNullable(att.getFileName())
        .or(Optional.fromNullable(att.getFileUrl())
            .or("File"));
  }

  /**
   * Example: uuid "u1" gives .../s/files/u1.json?size=original.
   */
  public static String getAttachmentUrl(BroadcastCardAttachment att) {
    return Uri.parse("https://prod.service.example/s/").buildUpon()
        .appendPath("files")
        .appendPath(att.getUuid() + ".json")
        .appendQueryParameter("size", "original")
        .build().toString();
  }

  /**
   * Example: uuid "abc" gives .../s/broadcast/cards/abc.html.
   */
  public static String getSmartCardUrl(BroadcastCard card) {
    return Uri.parse("https://prod.service.example/s/").buildUpon()
        .appendPath("broadcast")
        .appendPath("cards")
        .appendPath(card.getUuid() + ".html")
        .build().toString();
  }

  /**
   * A 12-hour clock with an AM/PM marker, such as "03:05 PM". dateTime puts the day number and
   * short month name before the same time.
   */
  private static final SimpleDateFormat onlyTime = new SimpleDateFormat("hh:mm a");
  private static final SimpleDateFormat dateTime = new SimpleDateFormat("d MMM, hh:mm a");

  /**
   * A null date becomes the current time, so it always formats as "Today, ...".
   */
  public static CharSequence getTime(Date date) {
    String timestamp;
    Date d = Optional.fromNullable(date).or(new Date());
    if (isToday(d)) {
      timestamp = "Today, " + onlyTime.format(d);
    } else {
      timestamp = dateTime.format(d);
    }
    return timestamp;
  }

  /**
   * Compares year, month and day in the device zone that the formats use.
   */
  private static boolean isToday(Date date) {
    Calendar time = Calendar.getInstance();
    time.setTime(date);
    Calendar now = Calendar.getInstance();
    return now.get(Calendar.YEAR) == time.get(Calendar.YEAR)
        && now.get(Calendar.MONTH) == time.get(Calendar.MONTH)
        && now.get(Calendar.DAY_OF_MONTH) == time.get(Calendar.DAY_OF_MONTH);
  }

  /**
   * The id is the MD5 of "<layerId>_<cardUuid>" plus "-broadcast". It is the same every time for
   * one user and card, but differs between users for the same card.
   */
  public static String getBroadcastConvId(BroadcastCard card) {
    String currentLayerId = ProfileManager.getInstance().getLayerId();
    return Utils.MD5(currentLayerId + "_" + card.getUuid()) + BROADCAST_UUID_SUFFIX;
  }

  /**
   * Mutates and returns the same request. Ids without the suffix, or whose card uuid
   * BroadcastManager cannot resolve, pass through unchanged.
   */
  public static ConversationRequest addExternalLinkIfRequired(ConversationRequest req) {
    if (req.getUuid().endsWith(BROADCAST_UUID_SUFFIX)) {
      String cardUuid = BroadcastManager.getInstance().getCardUuid(req.getUuid());
      if (cardUuid != null) {
        req.setExternalLink(EXTERNAL_LINK_PREFIX + cardUuid);
      }
    }
    return req;
  }

  /**
   * The broadcast name is shortened to BROADCAST_TITLE_LENGTH before it fills the broadcast_name
   * placeholder, and the current user's display name fills replier_name.
   */
  public static String getBroadcastTitle(Context context, String broadcastTitle) {
    return Phrase.from(context, R.string.broadcast_title)
        .put("broadcast_name", Utils.abbreviate(broadcastTitle, Constants.BROADCAST_TITLE_LENGTH))
        .put("replier_name", ContactsManager.getInstance().getSelf(false).getDisplayName())
        .format().toString();
  }

  /**
   * The current user comes first. Example: contacts A and B give "<self>, A, B". An empty list
   * leaves a trailing ", ".
   */
  public static String getBroadcastDescription(List<AlrerelContact> contacts) {
    String prefix = "";
    StringBuilder receipients = new StringBuilder();
    for (AlrerelContact contact : contacts) {
      receipients.append(prefix);
      prefix = ", ";
      receipients.append(contact.getFirstName());
    }
    return ContactsManager.getInstance().getSelf(false).getFirstName()
        + ", " + receipients.toString();
  }
}
