/*
 * Maps an emoji text token to a drawable resource, and defines Data, which holds an emoji id with
 * its large and small drawable resource ids. getEmojiResource builds a resource name from the
 * token and asks the app's resources for its id.
 */
package com.alrerel.android.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import timber.log.Timber;

public class Emoji {
    public static class Data {
        private String mId;
        private int mLargeResId;
        private int mSmallResId;
        public Data(String id, int lResId, int sResId) {
            mId = id;
            mLargeResId = lResId;
            mSmallResId = sResId;
        }
        /**
         * This constructor leaves mLargeResId at 0.
         */
        public Data(String id, int sResId) {
            mId = id;
            mSmallResId = sResId;
        }

        public String getId() {
            return mId;
        }

        public void setId(String id) {
            mId = id;
        }

        public int getLargeResId() {
            return mLargeResId;
        }

        public void setLargeResId(int largeResId) {
            mLargeResId = largeResId;
        }

        public int getSmallResId() {
            return mSmallResId;
        }

        public void setSmallResId(int smallResId) {
            mSmallResId = smallResId;
        }

        /**
         * Ignores this entry's own resource ids and loads whichever resource id is passed in.
         */
        public Drawable getDrawable(Context c, int resId) {
            return c.getResources().getDrawable(resId);
        }
    }

    public static final int PER_PAGE = 8;

    /**
     * Removes every parenthesis and adds the "ic_" prefix, so "(smile)" is looked up as drawable
     * "ic_smile". getIdentifier returns 0 when no drawable has that name.
     */
    public static int getEmojiResource(Context context, String text) {
        Timber.i("getEmojiResource text = " + text);
        String subString = text.replaceAll("\\(|\\)", "");
        Timber.i("getEmojiResource res name = " + subString);
        return context.getResources().getIdentifier("ic_"+subString, "drawable", context.getPackageName());
    }
}
