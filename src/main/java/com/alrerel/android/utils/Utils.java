package com.alrerel.android.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;

import org.parceler.Parcels;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Static helpers. Server timestamps are seconds since the epoch with a fraction, as text (e.g.
 * "1500000000.123"); Gson dates use TIMESTAMP_DATE_FORMAT in UTC.
 */
public class Utils {

    public static final String TIMESTAMP_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Formats dates shown to the user; it follows the user's time zone.
     */
    public static SimpleDateFormat format = new SimpleDateFormat("MMM d, h:mm a");

    public static boolean isNetworkAvailable(Context context) {
        return Connectivity.isConnected(context);
    }

    /**
     * The active network's type name, e.g. "WIFI", or null when offline.
     */
    public static String getConnectionStatus(Context context) {
        NetworkInfo info = Connectivity.getNetworkInfo(context);
        return info != null && info.isConnected() ? info.getTypeName() : null;
    }

    public static Object getSystemService(String name) {
        return AlrerelApp.getContext().getSystemService(name);
    }

    /**
     * Seconds with a fraction, e.g. "1500000000.123", to a Date with millisecond precision.
     */
    public static Date toDateWithMillis(String seconds) {
        return new Date(Math.round(Double.parseDouble(seconds) * 1000));
    }

    /**
     * A server date (seconds with a fraction, as timeStampBasedOnDateTime writes it); null stays null.
     */
    public static Date getDate(String seconds) {
        return seconds == null ? null : toDateWithMillis(seconds);
    }

    public static String timeStampBasedOnDateTime(Date date) {
        return String.format(Locale.ENGLISH, "%.3f", date.getTime() / 1000.0);
    }

    public static String getTimeStampUnix() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    public static String getTimeStampWithDecimal() {
        return timeStampBasedOnDateTime(new Date());
    }

    /**
     * Now in milliseconds, as text.
     */
    public static String getTimeStampAsLong() {
        return String.valueOf(System.currentTimeMillis());
    }

    public static Date getUTCDate() {
        return Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime();
    }

    /**
     * Hours from UTC of the user's zone now, e.g. 5.5.
     */
    public static float getUtcTimeOffset() {
        return AlrerelApp.getUserTimeZone().getOffset(System.currentTimeMillis()) / 3600000f;
    }

    public static String getDeviceLocale() {
        return Locale.getDefault().toString();
    }

    public static String generateGUID() {
        return UUID.randomUUID().toString();
    }

    public static String MD5(String text) {
        return Hashing.md5().hashString(text, Charsets.UTF_8).toString();
    }

    /**
     * Cuts text longer than maxWidth to maxWidth characters ending in "...".
     */
    public static String abbreviate(String text, int maxWidth) {
        if (text == null || text.length() <= maxWidth) {
            return text;
        }
        return text.substring(0, maxWidth - 3) + "...";
    }

    /**
     * "true" becomes "1" and "false" "0"; anything else is returned as it is.
     */
    public static String parseBooleanToOneZero(String value) {
        return "true".equalsIgnoreCase(value) ? "1" : "false".equalsIgnoreCase(value) ? "0" : value;
    }

    /**
     * True when the server's avatar version differs from the stored one.
     */
    public static boolean shouldUpdateAvatar(String avatarUpdatedAt, String storedVersion) {
        return avatarUpdatedAt != null && !avatarUpdatedAt.equals(storedVersion);
    }

    /**
     * The mime type of a local file from its extension, or type/extension (e.g. "video/mp4") when
     * the extension is not known.
     */
    public static String getAttachmentTypeOfGallery(String path, String attachmentType) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        if (TextUtils.isEmpty(extension)) {
            extension = path.substring(path.lastIndexOf('.') + 1);
        }
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        return mimeType != null ? mimeType : attachmentType + "/" + extension.toLowerCase();
    }

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getUserNameFromEmail(String email) {
        return email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
    }

    public static String getDomainFromEmail(String email) {
        return email == null ? null : email.substring(email.indexOf('@') + 1);
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static long startTime() {
        return System.currentTimeMillis();
    }

    public static long timeElapsed(long startTime) {
        return System.currentTimeMillis() - startTime;
    }

    public static float dp2Px(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Shows the message's time: when it was sent, or when it was created if not sent yet.
     */
    public static void displayTimeStamp(ChatMessage message, TextView timeStamp) {
        Date date = message.getSentAt() != null ? message.getSentAt_withTimeFix() : message.getCreated_at_withTimeFix();
        timeStamp.setText(Constants.TIME_FORMAT.format(date));
    }

    public static String getReceivedDate(Date date) {
        return format.format(date);
    }

    /**
     * "Today", "Yesterday" or the date, for the floating date header of a chat.
     */
    public static String getElapsedTimeForChatView(Date date, Context context) {
        long time = date.getTime();
        if (DateUtils.isToday(time) || DateUtils.isToday(time + DateUtils.DAY_IN_MILLIS)) {
            return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString();
        }
        return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE);
    }

    /**
     * The time left before a secret message goes, short enough for the timer button, e.g. "15m"
     * or "3h".
     */
    public static CharSequence getExpiresInText(Context context, int seconds) {
        return seconds < 3600 ? TimeUnit.SECONDS.toMinutes(seconds) + "m" : TimeUnit.SECONDS.toHours(seconds) + "h";
    }

    /**
     * Relative time of a moment in milliseconds given as text, e.g. "5 minutes ago".
     */
    public static String timeStampRelativeInMillis(String millis) {
        return DateUtils.getRelativeTimeSpanString(Long.parseLong(millis)).toString();
    }

    /**
     * Relative time of a server date, e.g. a contact's joined date.
     */
    public static String timeStampRelative(String date) {
        return DateUtils.getRelativeTimeSpanString(parseServerDate(date).getTime()).toString();
    }

    /**
     * Whole days from a server date until now, as text.
     */
    public static String getDaysLapse(String date) {
        return String.valueOf(TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - parseServerDate(date).getTime()));
    }

    /**
     * A date stored as TIMESTAMP_DATE_FORMAT text in UTC, or as a number of seconds (or of
     * milliseconds when it has more than 11 digits).
     */
    private static Date parseServerDate(String date) {
        if (TextUtils.isDigitsOnly(date)) {
            long value = Long.parseLong(date);
            return new Date(date.length() > 11 ? value : value * 1000);
        }
        SimpleDateFormat parser = new SimpleDateFormat(TIMESTAMP_DATE_FORMAT, Locale.US);
        parser.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return parser.parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException(date, e);
        }
    }

    public static <T> List<Parcelable> toParcelArrayList(Collection<T> items) {
        List<Parcelable> parcelables = new ArrayList<>();
        for (T item : items) {
            parcelables.add(Parcels.wrap(item));
        }
        return parcelables;
    }

    public static <T> List<T> unparcelArrayList(List<? extends Parcelable> parcelables) {
        List<T> items = new ArrayList<>();
        for (Parcelable parcelable : parcelables) {
            items.add(Parcels.<T>unwrap(parcelable));
        }
        return items;
    }

    /**
     * Ids of all messages of a conversation.
     */
    public static List<Long> getMessageIds(long conversationId) {
        List<Long> ids = new ArrayList<>();
        Cursor cursor = DBHelper.getReadableDatabase().rawQuery("SELECT id FROM messages WHERE conversation_id = ?",
                new String[]{String.valueOf(conversationId)});
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }
}
