/*
 * Maps message content types to the lowercase strings used in message data and to
 * push-notification text. fromString turns a string into a constant by its stored value.
 * getPushMessageContent uses that constant to pick a localized string, and isFileType checks a raw
 * string against the file-like values.
 */
package com.alrerel.android.common;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.google.common.collect.Lists;
import com.squareup.phrase.Phrase;

public enum MessageContentType {
    TEXT("text"),
    FILE("file"),
    MIXED("mixed"),
    AUDIO("audio"),
    VIDEO("video"),
    /**
     * IMAGE stores "photo" and PHOTO stores "image"; every lookup goes by these strings, so
     * "photo" resolves to IMAGE.
     */
    IMAGE("photo"),
    CONTACT("contact"),
    LOCATION("location"),
    CALENDAR("calendar"),
    PHOTO("image"),
    FORM("form_response"),
    RICH_TEXT("richtext"),
    LINK("link"),
    CARD("default_card"),
    CARD_RESPONSE("card_response"),
    CARD_CAROUSEL("card_carousel");

    private final String mType;

    private MessageContentType(String type) {
        this.mType = type;
    }

    /**
     * Does a case-insensitive scan of values(). Null or an unmatched string gives null, and since
     * no two stored strings are equal, at most one constant can match.
     */
    public static MessageContentType fromString(String text) {
        if (text != null) {
            for (MessageContentType contentType : MessageContentType.values()) {
                if (text.equalsIgnoreCase(contentType.mType)) {
                    return contentType;
                }
            }
        }
        return null;
    }

    public static String getPushMessageContent(String firstName, String lastName, String contentType) {
        String name = firstName + " " + lastName;
        MessageContentType mConType = fromString(contentType);
        // -1 means no text. TEXT and each constant without a case (PHOTO, RICH_TEXT, LINK and the
        // card types) keep -1 and return null, as do null or unknown strings. For example, "AUDIO"
        // matches AUDIO and yields the formatted push_audio_message string.
        int resId = -1;
        if (mConType != null) {
            switch (mConType) {
                case TEXT:

                    break;
                case MIXED:
                    resId = R.string.push_mixed_message;
                    break;
                case CALENDAR:
                    resId = R.string.push_calender_message;
                    break;
                case AUDIO:
                    resId = R.string.push_audio_message;
                    break;
                case IMAGE:
                    resId = R.string.push_image_message;
                    break;
                case FILE:
                    resId = R.string.push_file_message;
                    break;
                case FORM:
                    resId = R.string.push_form_message;
                    break;
                case VIDEO:
                    resId = R.string.push_video_message;
                    break;
                case CONTACT:
                    resId = R.string.push_contact_message;
                    break;
                case LOCATION:
                    resId = R.string.push_location_message;
                    break;
            }
            String message = null;
            if (resId != -1)
                message = Phrase.from(AlrerelApp.getContext(), resId).format().toString();
            return message;
        }
        return null;
    }

    public static boolean isFileType(String contentType) {
        // Uses an exact, case-sensitive match against five stored strings, unlike fromString, so
        // "Photo" gives false; null also gives false.
        return Lists.newArrayList(IMAGE.value(), PHOTO.value(), FILE.value(),
                AUDIO.value(), VIDEO.value()).contains(contentType);
    }

    public String value() {
        return mType;
    }
}
