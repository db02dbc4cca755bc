/*
 * Reads the stored auto-download choice for images, audio, videos and files, kept as an int that
 * indexes MEDIA_SETTING.values(). loadInBackground turns each choice into a display entry.
 * shouldWaitForDownload weighs the same choice against the current network state to decide whether
 * a download should be held back. An unset preference falls back to 1, which is WIFI.
 */
package com.alrerel.android.ui.loaders;

import android.content.Context;

import com.alrerel.android.utils.NetworkUtils;
import com.alrerel.android.utils.PrefHelper;

import java.util.ArrayList;
import java.util.List;

public class MediaAutoDownloadSettingsTask extends StatDetailsProviderTask {

    public static final String MEDIA_DISPLAY_TEXT_IMAGE = "Images auto download";
    public static final String MEDIA_DISPLAY_TEXT_AUDIO = "Audio auto download";
    public static final String MEDIA_DISPLAY_TEXT_VIDEO = "Videos auto download";
    public static final String MEDIA_DISPLAY_TEXT_FILES = "Files auto download";

    public static final String IMAGE_DOWNLOAD_PREF_KEY = "image_pref_key";
    public static final String AUDIO_DOWNLOAD_PREF_KEY = "audio_pref_key";
    public static final String VIDEO_DOWNLOAD_PREF_KEY = "video_pref_key";
    public static final String FILE_DOWNLOAD_PREF_KEY = "file_pref_key";

    /**
     * Stored preference ints are ordinals, so NEVER=0, WIFI=1, ALWAYS=2; reordering the constants
     * changes the meaning of saved values, and a stored int outside 0..2 makes the values() lookup
     * throw.
     */
    public enum MEDIA_SETTING {
        NEVER("Never"),
        WIFI("Wi-Fi"),
        ALWAYS("Wi-Fi and Cellular");
        private String displayName;
        private static String []displayNames;

        MEDIA_SETTING(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * Built once on first call in ordinal order, so the position of a name in the array equals
         * the stored preference value. The same array instance is returned on every call.
         */
        public static String []getDisplayNamesArray() {
            if (displayNames == null) {
                displayNames = new String []
                        {NEVER.displayName, WIFI.displayName, ALWAYS.displayName};
            }
            return displayNames;
        }

    }

    private static final String AUTO_DOWNLOAD_SUFFIX = " auto download";

    protected List<Entry> items = new ArrayList<>();

    public MediaAutoDownloadSettingsTask(Context context) {
        super(context);
        // The load starts as soon as the task is constructed, without waiting for onStartLoading.
        forceLoad();
    }

    @Override
    public List<Entry> loadInBackground() {
        List<Entry> entriesList = new ArrayList<>();
        // An unset key yields 1, shown as Wi-Fi. The entry object keeps the raw index as a string,
        // for example "1", next to its display name.
        int pref = PrefHelper.getAutoDownloadSetting(IMAGE_DOWNLOAD_PREF_KEY, 1);
        Entry imageEntry = new Entry(MEDIA_DISPLAY_TEXT_IMAGE, MEDIA_SETTING.values()[pref].displayName);
        imageEntry.setObject(String.valueOf(pref));
        entriesList.add(imageEntry);
        pref = PrefHelper.getAutoDownloadSetting(AUDIO_DOWNLOAD_PREF_KEY, 1);
        Entry audioEntry = new Entry(MEDIA_DISPLAY_TEXT_AUDIO, MEDIA_SETTING.values()[pref].displayName);
        audioEntry.setObject(String.valueOf(pref));
        entriesList.add(audioEntry);
        pref = PrefHelper.getAutoDownloadSetting(VIDEO_DOWNLOAD_PREF_KEY, 1);
        Entry videoEntry = new Entry(MEDIA_DISPLAY_TEXT_VIDEO, MEDIA_SETTING.values()[pref].displayName);
        videoEntry.setObject(String.valueOf(pref));
        entriesList.add(videoEntry);
        pref = PrefHelper.getAutoDownloadSetting(FILE_DOWNLOAD_PREF_KEY, 1);
        Entry fileEntry = new Entry(MEDIA_DISPLAY_TEXT_FILES, MEDIA_SETTING.values()[pref].displayName);
        fileEntry.setObject(String.valueOf(pref));
        entriesList.add(fileEntry);
        return entriesList;
    }

    private static MEDIA_SETTING getAutoDownloadSetting(String settingKey) {
        return MEDIA_SETTING.values()[PrefHelper.getAutoDownloadSetting(settingKey, 1)];
    }

    /**
     * Returns true when the download should wait. For example, WIFI without Wi-Fi gives true,
     * ALWAYS with any network gives false, and NEVER always gives true.
     */
    public static boolean shouldWaitForDownload(Context mContext, String settingKey) {
        MEDIA_SETTING setting = getAutoDownloadSetting(settingKey);
        boolean shouldWait = true;
        switch (setting) {
            case WIFI:
                if (NetworkUtils.isWIFIAvailable(mContext)) {
                    shouldWait = false;
                }
                break;
            case ALWAYS:
                if (NetworkUtils.isNetworkAvailable(mContext)) {
                    shouldWait = false;
                }
                break;
            case NEVER:
                break;
            default:
                shouldWait = false;
        }
        return shouldWait;
    }

}
