package com.alrerel.android.ui.loaders.bots;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit.RestAdapter;
import retrofit.http.GET;

/**
 * Loads the meme list. The search string is ignored, so every load hits the same endpoint with no
 * parameters.
 */
public class MemeBotDataLoader extends BotDataLoader<List> {

    private List mData;

    private final MemeRestApi memeRestApi = new RestAdapter.Builder()
            .setEndpoint("https://api.imgflip.com")
            .build()
            .create(MemeRestApi.class);

    public MemeBotDataLoader(Context context) {
        super (context);
    }

    /**
     * This is a no-op because get_memes takes no query, and calling it has no effect on the next
     * load.
     */
    @Override
    public void search(String searchString) {
    }

    @Override
    public List loadInBackground() {
        List memes = new ArrayList();
        try {
            MemeResponse response = memeRestApi.searchWiki();
            // A missing data or memes field gives an empty list, never null.
            if (response != null && response.data != null && response.data.memes != null) {
                memes.addAll(response.data.memes);
                // The list is shuffled on every fresh load, so the order changes only when a
                // reload actually runs. A cached list is redelivered in its old order.
                Collections.shuffle(memes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return memes;
    }

    /**
     * Called when there is new data to deliver to the client.  The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
    @Override public void deliverResult(List places) {
        if (isReset()) {
            // An async query came in while the loader is stopped.  We
            // don't need the result.
            onReleaseResources(places);
        } else {
            List oldInstalledApps = mData;
            // The latest list is kept so that a restart can redeliver it instead of fetching
            // again.
            mData = places;

            if (isStarted()) {
                // If the Loader is currently started, we can immediately
                // deliver its results.
                super.deliverResult(places);
            }

            // At this point we can release the resources associated with
            // 'oldInstalledApps' if needed; now that the new result is delivered we
            // know that it is no longer in use.
            if (oldInstalledApps != null && oldInstalledApps != places) {
                onReleaseResources(oldInstalledApps);
            }
        }
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override protected void onStartLoading() {
        if (mData != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mData);
        }

        if (takeContentChanged() || mData == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override protected void onStopLoading() {
        cancelLoad();
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override public void onCanceled(List memes) {
        super.onCanceled(memes);
        onReleaseResources(memes);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override protected void onReset() {
        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with 'mData'
        // if needed.
        if (mData != null) {
            onReleaseResources(mData);
            mData = null;
        }
    }

    /**
     * Helper function to take care of releasing resources associated with an
     * actively loaded data set.
     */
    private void onReleaseResources(List memes) {
        // For a simple List<> there is nothing to do.  For something
        // like a Cursor, we would close it here.
    }

    /**
     * Field names must match the JSON keys of the response, because the converter maps them by
     * name.
     */
    public class MemeResponse {
        MemeData data;
        public String caption;
    }

    class MemeData {
        List<Meme> memes;
    }

    public class Meme {
       public String url;
        public String name;
        public String id;
        public int width;
        public int height;
    }

    public interface MemeRestApi {
        @GET("/get_memes")
        MemeResponse searchWiki();
    }
}
