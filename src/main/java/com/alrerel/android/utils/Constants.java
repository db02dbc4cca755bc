/*
 * Holds the app's fixed values in one place: server and Places query templates, string keys, job
 * and action names, request codes, paging sizes and notification IDs. No logic runs here. Other
 * classes only read these fields, so a key works only while every reader and writer uses the same
 * constant. Almost every field is a static final compile-time constant, which javac copies into
 * the classes that use it, so a changed value takes effect only in recompiled users.
 */
package com.alrerel.android.utils;

import java.text.SimpleDateFormat;

/**
 * Global class constants.
 */
public class Constants {

  /**
   * The pattern "h:mm a" gives a 12-hour clock with an AM/PM marker, so 15:05 formats as "3:05
   * PM". No Locale is passed, so the marker text follows the device's default locale. Every caller
   * shares this one instance.
   */
  public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("h:mm a");
  /**
   * The root ends with a slash, so the "files/..." suffixes below join to it without a double or
   * missing separator.
   */
  public static final String BASE_URL = "https://prod.app.example/s/";
  /**
   * A format template with one %s slot. String.format(IMAGE_URI, id) gives BASE_URL + "files/" +
   * id + "?size=original".
   */
  public static final String IMAGE_URI = BASE_URL + "files/%s?size=original";
  /**
   * This is the same path as IMAGE_URI, but with no size parameter appended.
   */
  public static final String VIDEO_URI = BASE_URL + "files/%s";
  /**
   * The stored key is the same text as the field name, unlike the dotted keys further down.
   */
  public static final String AVATAR_ONLY_CONTACTS_SYNC_STATE = "AVATAR_ONLY_CONTACTS_SYNC_STATE";

  //Changes for ds service
  public static final String DS_BASE_URL = "https://ds.app.example/";


  /**
   * These three keys use different styles: a dotted name, and two hyphenated, capitalised strings
   * shaped like header names.
   */
  public static final String KEY_USER_ID = "alrerel.user_id";
  public static final String KEY_DEVICE_ID = "DEVICE-ID";
  public static final String KEY_AUTH_TOKEN = "Access-Token";
  public static final String KEY_TYPING_STATUS_CHANNEL = "typing_status_subscription";
  public static final String KEY_PHOENIX_CONNECT_COUNT = "pref_phoenix_connect_count";

  /**
   * Names of sync jobs and completion markers. Each value starts with "alrerel." and must stay
   * distinct from every other tag.
   */
  public static final String CONTACT_SYNC_JOB = "alrerel.contact_sync_job";
  public static final String CONVERSATION_SYNC_JOB = "alrerel.conversation_sync_job";
  public static final String COMPANY_CONTACT_SYNC_JOB = "alrerel.company_contact_sync_job";
  public static final String DEVICE_INIT_COMPLETE = "alrerel.device_init_complete";
  public static final String DB_CONTACT_STORED = "alrerel.contact_stored_in_db";
  public static final String BROADCAST_SYNC_JOB = "alrerel.broadcast_sync_job";

  public static final String PLACES_SEARCH_URL = "https://maps.googleapis.com/maps/api/place/";
  /**
   * Each of these five parameter names appears literally in the SEARCH_URL template: keyword,
   * location, radius, sensor and key.
   */
  public static final String SEARCH_KEYWORD = "keyword";
  public static final String LOCATION = "location";
  public static final String RADIUS = "radius";
  public static final String SENSOR = "sensor";
  public static final String PLACES_API_KEY = "key";
  /**
   * The braced names are placeholders that get filled in before use. The API-key parameter is
   * named key, but its placeholder is {api_key}. sensor is fixed to false, not templated.
   */
  public static final String SEARCH_URL = "/json?sensor=false&key={api_key}&keyword={keyword}&location={location}&radius={radius}";

  /**
   * Uses the same location, radius and api_key placeholders as SEARCH_URL, but has no keyword or
   * sensor parameter.
   */
  public static final String PLACES_JSON_QUERY = "/json?location={location}&radius={radius}&key={api_key}";
  /**
   * Has the same value, 50, as FIRSTSYNCCOUNT below, but the two are independent, so changing one
   * leaves the other unchanged.
   */
  public static final int SYNC_ON_DEMAND = 50;
  public static final String PROFILE_IMAGE = "profile_image";

  public static final String EMPTY = "";
  /**
   * 3 * 60 * 60 evaluates to 10800, which is three hours when read as seconds.
   */
  public static final int DEFAULT_EXPIRES_IN = 3 * 60 * 60;

  public static final String IS_APPS_FLYER_DONE = "apps_flyer_done";

  /**
   * Each value is the same text as its field name, so a search for either string finds the same
   * uses.
   */
  public static final String SMS_DELIVERED = "SMS_DELIVERED";
  public static final String SMS_SENT = "SMS_SENT";

  public static final String TERM_SERVICE_LINK = "http://app.example/terms-of-use/";

  /**
   * A dotted key. Changing the text means anything saved under the old text is no longer found
   * through this constant.
   */
  public static final String ME_AVATAR_PATH = "com.alrerel.current_user_avatar_path";
  public static final String BOTS_SYNC_STATE = "BOTS_SYNC_STATE";
  public static final String COMPANY_BOTS_SYNC_STATE = "COMPANY_BOTS_SYNC_STATE";
  /**
   * The value says CONVERSATION (singular) while the field name says CONVERSATIONS. When tracing
   * uses, search by field name.
   */
  public static final String OWN_CONVERSATIONS_SYNC_STATE = "OWN_CONVERSATION_SYNC_STATE";
  public static final String GROUP_ADMIN_SYNC_STATE = "GROUP_ADMIN_SYNC_STATE";
  public static final String PREF_BLOCK_ROOTED_DEVICES = "pref_block_rooted_devices";
  public static final String PREF_HIDE_CALENDAR_FEATURE = "hide_calendar_feature";

  public static final String TAB_POSITION = "tab_position";

  public static final String ACTION_FORWARD_MULTIPLE_SELECT = "forward_multiple_select";
  public static final String CONTACT_INVITE = "CONTACT_INVITE";
  public static final String MULTI_SELECT_STREAM = "multi_select_messages_list";

  /**
   * Two distinct reverse-domain action strings, one for images and one for videos, so each media
   * type has its own action name.
   */
  public static final String ACTION_REFRESH_IMAGE_UI = "com.alrerel.image.refresh";
  public static final String ACTION_REFRESH_VIDEO_UI = "com.alrerel.video.refresh";
  public static final String IS_DATA_RESET = "is_data_reset";

  public static final String APP_INSTALLED_ON = "app_installed_on";
  public static final String APP_LAST_UPDATED_ON = "app_last_updated_on";
  public static final String PREF_GCM_REGISTRATION_ID = "com.alrerel.gcm.registration.id";
  public static final String ATTACH_GALLERY = "attach_gallery";

  /**
   * Start and end keys come in pairs. The same pattern repeats for company contacts and for
   * conversations further down.
   */
  public static final String CONTACTS_SYNC_START_TIME = "CONTACTS_SYNC_START_TIME";
  public static final String CONTACTS_SYNC_END_TIME = "CONTACTS_SYNC_END_TIME";

  public static final String COMPANY_CONTACTS_SYNC_START_TIME = "COMPANY_CONTACTS_SYNC_START_TIME";
  public static final String COMPANY_CONTACTS_SYNC_END_TIME = "COMPANY_CONTACTS_SYNC_END_TIME";

  public static final String COMPANY_SETTINGS = "COMPANY_SETTINGS";
  public static final String PREF_PRIVACY_CONFIRMED = "pref_privacy_confirmed";

  /**
   * Two separate keys, one for bytes sent and one for bytes received, named as running totals up
   * to the previous day.
   */
  public static final String PREF_NETWORK_USAGE_SENT_TILL_YESTERDAY = "pref_network_usage_sent_till_yesterday";
  public static final String PREF_NETWORK_USAGE_RECEIVED_TILL_YESTERDAY = "pref_network_usage_received_till_yesterday";

  //Dnd settings
  public static final String PREFS_DND_START_HOUR = "dnd_start_hour";
  public static final String PREFS_DND_START_MIN = "dnd_start_min";
  /**
   * Start and end times are stored as separate hour and minute keys, four in all, next to one
   * on/off key.
   */
  public static final String PREFS_DND_END_HOUR = "dnd_end_hour";
  public static final String PREFS_DND_END_MIN = "dnd_end_min";
  public static final String PREFS_DND_ENABLED = "dnd_enabled";

  /* Notifications strings start */
  //Chat notification
  public static final String PREFS_NEW_MSG = "new message";
  /**
   * These notification keys contain spaces. They are still plain strings and must match exactly,
   * spaces included.
   */
  public static final String PREFS_NEW_SECRET_MSG = "new secret message";
  public static final String PREFS_PLAY_SOUND = "play sounds";
  public static final String PREFS_CONTACT_JOINED_ALREREL = "contact joined alrerel";
  public static final String PREFS_NEWS_FEATURES = "news and features";

  //TODO Check for removal
  public static final String PREFS_SIGNUP_NOTIF_SET = "signup_notif_set";

  /**
   * Uses underscores like most preference keys, although it sits inside the block of spaced
   * notification keys.
   */
  public static final String PREF_SYNC_DEVICE_CONTACTS = "sync_device_contacts";
  /* Notifications strings end */

  public static final String PREFS_PREMIER_INSTALLATION = "premier_installation";
  /**
   * PREMIER_VALUE is the string "true", not a boolean, so comparisons against it must use string
   * equality.
   */
  public static final String PREMIER_LABEL = "premier";
  public static final String PREMIER_VALUE = "true";

  /* Request and result parameters */
  public static final int INVITE_CONTACT = 100300;
  /**
   * Request codes must differ from each other and from any other code sent from the same activity
   * so results can be told apart, for example CAMERA_REQUEST 2000 and GALLERY_REQUEST 2001.
   */
  public static final int CAMERA_REQUEST = 2000;
  public static final int GALLERY_REQUEST = 2001;
  public static final int FROM_ALL_CONTACTS = 11;
  public static final int FROM_EMPTY_CONVERSATION = 22;

  /* input parameters */
  public static final int ATTACH_DIALOG_CODE = 655;
  public static final String DIALOG_FRAGMENT = "dialog_fragment";
  /**
   * A result code, unlike the request codes above, so it is compared with the result code an
   * activity returns.
   */
  public static final int ACTIVITY_FINISH_RESULT_CODE = 5492;

  /**
   * Both ISO codes are lowercase. CountryToPhone upper-cases its argument before lookup, so these
   * can be passed to it unchanged.
   */
  public static final String INDIA_ISO = "in", AMERICA_ISO = "us";

  // keys/tags
  private static final String MESSAGE = "message_count";
  /**
   * These private fragments are used only to build the public count keys that follow.
   */
  private static final String BROADCAST = "broadcast_count";
  public static final String CONTACTS_SYNCED = "contacts_synced";
  private static final String PUBNUB = "PUBNUB_";
  private static final String GCM = "GCM_";
  private static final String FG = "FG_";
  private static final String BG = "BG_";
  /**
   * The keys combine FG/BG, PUBNUB/GCM and message/broadcast, covering all eight combinations. For
   * example, FG_PUBNUB_MESSAGE_COUNT is "FG_PUBNUB_message_count". Since the parts are constants,
   * each result is still a compile-time constant.
   */
  public static final String FG_PUBNUB_MESSAGE_COUNT = FG + PUBNUB + MESSAGE;
  public static final String FG_PUBNUB_BROADCAST_COUNT = FG + PUBNUB + BROADCAST;
  public static final String BG_PUBNUB_MESSAGE_COUNT = BG + PUBNUB + MESSAGE;
  public static final String BG_PUBNUB_BROADCAST_COUNT = BG + PUBNUB + BROADCAST;
  public static final String FG_GCM_MESSAGE_COUNT = FG + GCM + MESSAGE;
  public static final String FG_GCM_BROADCAST_COUNT = FG + GCM + BROADCAST;
  public static final String BG_GCM_MESSAGE_COUNT = BG + GCM + MESSAGE;
  public static final String BG_GCM_BROADCAST_COUNT = BG + GCM + BROADCAST;

  public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
  public static final String PREF_APP_LOCK_PIN = "app_lock_pin";
  /**
   * The PIN and the enabled flag are stored under separate keys, so each can be read or cleared on
   * its own.
   */
  public static final String PREF_IS_APP_LOCK_ENABLED = "app_lock_enabled";


  /**
   * The dotted sync keys must stay unique. PREF_LAST_TIME_TOKEN and PREF_LAST_TIME_TOKEN_ME differ
   * only by a trailing ".me".
   */
  public static final String PREF_TIME_DIFFERENCE = "com.alrerel.time.difference";
  public static final String PREF_LAST_TIME_TOKEN = "com.alrerel.last.time.token";
  public static final String PREF_LAST_HISTORY_TIME_TOKEN = "com.alrerel.last.history.time.token";
  public static final String PREF_LAST_TIME_TOKEN_ME = "com.alrerel.last.time.token.me";
  public static final String PREF_BROADCAST_LAST_TIME_TOKEN = "com.alrerel.broadcast.last.time.token";
  /**
   * The word order differs from the broadcast key above: "last.control.time.token" versus
   * "broadcast.last.time.token".
   */
  public static final String PREF_CONTROL_LAST_TIME_TOKEN = "com.alrerel.last.control.time.token";

  /**
   * Stored next to PREF_TIME_DIFFERENCE to record when that difference was last set.
   */
  public static final String PREF_TIME_DIFF_UPDATED_AT = "com.alrerel.time.difference.updated_at";

  public static final String PREF_HIDE_COMPANY_PHONE_NUMBERS = "hide_company_phone_numbers";
  // Dont Ask
  public static final String PREFS_INVITE_DONT_ASK = "invite_dont_ask";
  public static final String PREF_BROWSER_TIMER = "pref_browser_timer";
  // Company contacts count and when it was last fetched
  public static final String PREF_TOTAL_COMPANY_CONTACTS_COUNT = "pref_company_contacts_count";
  public static final String PREF_TOTAL_COMPANY_CONTACTS_COUNT_FETCHED_AT = "pref_company_contacts_count_fetched_at";
  //counter for first message send
  public static final String PREF_IP_FIRST_FAILED_MESSAGE_MESSAGE = "alrerel.prefs_ip_first_failed_message";
  public static final String PREF_IP_FIRST_ONE_ONE_MESSAGE = "alrerel.prefs_ip_first_one_one_message";
  public static final String PREF_IP_FIRST_GROUP_MESSAGE = "alrerel.prefs_ip_first_group_message";
  /**
   * These contact and company keys all share the prefix "com.alrerel.contacts.", unlike the
   * "alrerel." prefix just above.
   */
  public static final String PREFS_USER_COMPANY_EMAIL = "com.alrerel.contacts.user_company_email";
  public static final String PREFS_EMAIL_VERIFIED = "com.alrerel.contacts.email_verified";

  public static final String PREFS_ON_MY_COMPANY = "com.alrerel.contacts.my_company";
  public static final String PREFS_RESENT_COMPANY_UPDATED = "com.alrerel.contacts.resent.company.updated";
  public static final String PREFS_EMAIL_COMPANY_ID = "com.alrerel.contacts.company.id";
  public static final String PREFS_EMAIL_COMPANY_NAME = "com.alrerel.contacts.company.name";
  public static final String PREFS_UNSYNCED_CONTACTS_TRIGGER = "com.alrerel.contacts.unsynced.contacts.triggerd";

  public static final String PREFS_EXPIRY_TIME = "alrerel.expiry.time";

  public static final String COMPANY_BOTS_RESYNC_BOT_TYPE = "pref_company_bots_resync_bot_type";

  public static final String FORM_INFO_DIALOG_STATE = "form_info_dialog_state";
  // Use internal storage
  public static final String PREF_USE_INTERNAL_STORAGE = "pref_use_internal_storage";

  // Location
  public static final String PREF_YELP_LAT = "yelp_lat";
  /**
   * Latitude and longitude go under two separate keys, so they must be written and read as a pair.
   */
  public static final String PREF_YELP_LONG = "yelp_long";

  public static final String CONVERSATION_SYNC_START_TIME = "CONVERSATION_SYNC_START_TIME";
  public static final String CONVERSATION_SYNC_END_TIME = "CONVERSATION_SYNC_END_TIME";

  public static final String PER_PAGE = "per_page";
  /**
   * The value of CURRENT_PAGE is "page", not "current_page".
   */
  public static final String CURRENT_PAGE = "page";

  /**
   * SYNC_SIZE_1K and MAXSYNCLIMIT are both 1000, and FIRSTSYNCCOUNT equals SYNC_ON_DEMAND at 50.
   * They are still separate constants.
   */
  public static final int SYNC_SIZE_1K = 1000;
  public static final int FIRSTSYNCCOUNT = 50;
  public static final int CHATS_PER_PAGE = 20;
  /**
   * This one is a long, while the other page sizes are int.
   */
  public static final long CONTACTS_PER_PAGE = 20;

  public static final int BROADCASTS_PER_PAGE = 200;
  /**
   * These two are the only non-final fields here. Any code can reassign them at runtime, and later
   * readers see the new value. They are also not inlined, so callers read the current value.
   */
  public static int MAX_TITLE_LENGTH = 190, BROADCAST_TITLE_LENGTH = 15;
  public static final int MAXSYNCLIMIT = 1000;

  /**
   * A compile-time constant set to true. Code that branches on it is fixed when that code is
   * compiled.
   */
  public static final boolean OPTIMIZE = true;
  /**
   * The IDs run consecutively from 2111101274 to 2111101282. Each must be unique, because posting
   * a notification with an existing ID replaces that notification.
   */
  public static final int NOTIFICATION_CHAT_ID = 2111101274;
  public static final int NOTIFICATION_CONTACT_JOINED_ID = 2111101275;
  public static final int NOTIFICATION_UNREAD_COUNT_ID = 2111101276;
  public static final int NOTIFICATION_BROADCAST = 2111101277;
  public static final int NOTIFICATION_GENERIC = 2111101278;
  public static final int NOTIFICATION_FAILED_SEND = 2111101279;
  public static final int NOTIFICATION_FAILED_FETCH = 2111101280;
  public static final int NOTIFICATION_SIGNUP = 2111101281;
  public static final int NOTIFICATION_SIGNUP_VERIFY = 2111101282;
  /**
   * The group member limit is 99.
   */
  public static final int GROUP_MEMBER_LIMIT = 99;

  //MixPanel notification
  public static final String MIX_PANEL_NOTIFY_MY_COMPANY = "from_mix_panel_notification_my_Company";

}
