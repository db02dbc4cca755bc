package com.alrerel.android.ui.loaders.bots;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Loads image search results for the string last passed to search(). The returned list is never
 * null; it is empty when the search has no hits or fails.
 */
public class GoogleImageBotDataLoader extends BotDataLoader<List> {

    private static final String GOOGLE_CUSTOM_SEARCH_KEY = "YOUR_GOOGLE_API_KEY";
    private static final String GOOGLE_CUSTOM_SEARCH_ENGINE_ID = "YOUR_SEARCH_ENGINE_ID";
    private String searchString;
    private List mData;

    /**
     * The interceptor adds the same fixed query parameters to every request, so searchGoogle only
     * has to supply q.
     */
    private final MemeRestApi memeRestApi = new RestAdapter.Builder()
            .setEndpoint("https://www.googleapis.com")
            .setRequestInterceptor(new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade request) {
                    request.addQueryParam("key", GOOGLE_CUSTOM_SEARCH_KEY);
                    request.addQueryParam("cx", GOOGLE_CUSTOM_SEARCH_ENGINE_ID);
                    request.addQueryParam("searchType", "image");
                    // The response is limited to the four item properties that ImageSearchItem
                    // maps by name, so a property added to that class must also be listed here.
                    request.addQueryParam("fields", "items(title,displayLink,link,image)");
                    request.addQueryParam("filter", "1");
                    request.addQueryParam("safe", "high");
                }
            })
            .build()
            .create(MemeRestApi.class);

    public GoogleImageBotDataLoader(Context context) {
        super (context);
    }

    @Override
    public void search(String searchString) {
        this.searchString = searchString;
    }

    @Override
    public List loadInBackground() {
        List apps = new ArrayList();
        try {
            GoogleResponse response = memeRestApi.searchGoogle(this.searchString);
            if (response != null && response.items != null && response.items.size() > 0) {
                apps.addAll(response.items);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return apps;
    }

    /**
     * Called when there is new data to deliver to the client.  The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
    @Override public void deliverResult(List apps) {
        if (isReset()) {
            // An async query came in while the loader is stopped.  We
            // don't need the result.
            onReleaseResources(apps);
        } else {
            // mData is replaced even while the loader is stopped, so the next onStartLoading can
            // deliver it without a new request.
            List oldApps = mData;
            mData = apps;

            if (isStarted()) {
                // If the Loader is currently started, we can immediately
                // deliver its results.
                super.deliverResult(apps);
            }

            // At this point we can release the resources associated with
            // 'oldApps' if needed; now that the new result is delivered we
            // know that it is no longer in use.
            if (oldApps != null && oldApps != apps) {
                onReleaseResources(oldApps);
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

        // When a result is cached, a restart reuses it and only reloads if the content was marked
        // changed.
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
    @Override public void onCanceled(List apps) {
        super.onCanceled(apps);
        onReleaseResources(apps);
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
    private void onReleaseResources(List apps) {
        // For a simple List<> there is nothing to do.  For something
        // like a Cursor, we would close it here.
    }
    /**
     * Field names must match the JSON keys, because the converter maps them by name.
     */
    public class GoogleResponse {
        List<ImageSearchItem> items;
    }

    public class ImageSearchItem {
       public String link;
        public String displayLink;
        public String title;
        public ImageData image;
    }

    public class ImageData {
        public String thumbnailLink;
        public String contextLink;
        public int height;
        public int width;
    }


    /**
     * This is a blocking call, made from loadInBackground on the loader's worker thread.
     */
    public interface MemeRestApi {
        @GET("/customsearch/v1")
        GoogleResponse searchGoogle(@Query("q") String memeName);
    }
}
