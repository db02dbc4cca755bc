package com.alrerel.android.ui.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Base loader of the rows of an advanced-stats screen. Subclasses fill items in loadInBackground;
 * each load starts with an empty items list.
 */
public abstract class StatDetailsProviderTask extends AsyncTaskLoader<List<StatDetailsProviderTask.Entry>> {

    protected List<Entry> items = new ArrayList<>();
    private List<Entry> mResult;

    public StatDetailsProviderTask(Context context) {
        super(context);
    }

    @Override
    protected void onForceLoad() {
        items = new ArrayList<>();
        super.onForceLoad();
    }

    @Override
    public void deliverResult(List<Entry> data) {
        mResult = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mResult != null) {
            deliverResult(mResult);
        }
        if (takeContentChanged() || mResult == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        mResult = null;
    }

    /**
     * Called with the row's key when a row that has a listener is tapped.
     */
    public interface OnClickListener {
        void onClick(String key);
    }

    /**
     * One row: a key and its value, an optional id, tag object and extra lines. Value and object
     * start empty, since the screen compares them with equals.
     */
    public static class Entry {
        private String mKey;
        private String mValue = "";
        private String mObject = "";
        private long mId;
        private String mExtra;
        private String mExtra1;
        private OnClickListener mOnClickListener;

        public Entry(String key, String value) {
            mKey = key;
            mValue = value;
        }

        public Entry(String key, OnClickListener onClickListener) {
            mKey = key;
            mOnClickListener = onClickListener;
        }

        public String getKey() {
            return mKey;
        }

        public void setKey(String key) {
            mKey = key;
        }

        public String getValue() {
            return mValue;
        }

        public void setValue(String value) {
            mValue = value;
        }

        public String getObject() {
            return mObject;
        }

        public void setObject(String object) {
            mObject = object;
        }

        public long getId() {
            return mId;
        }

        public void setId(long id) {
            mId = id;
        }

        public String getExtra() {
            return mExtra;
        }

        public String getExtra1() {
            return mExtra1;
        }

        public void setExtra1(String extra1) {
            mExtra1 = extra1;
        }

        public OnClickListener getOnClickListener() {
            return mOnClickListener;
        }
    }
}
