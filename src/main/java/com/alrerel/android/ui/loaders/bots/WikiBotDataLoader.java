package com.alrerel.android.ui.loaders.bots;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import retrofit.RestAdapter;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Loads Wikipedia pages whose titles start with the search string, at most 10 per search. The
 * result is sorted by search rank.
 */
public class WikiBotDataLoader extends BotDataLoader<List> {

    private List mData;
    private final WikiRestApi wikiRestApi = new RestAdapter.Builder()
            .setEndpoint("http://en.wikipedia.org")
            .build()
            .create(WikiRestApi.class);
    private String searchString;

    public WikiBotDataLoader(Context context) {
        super (context);
    }

    @Override
    public void search(String searchString) {
        this.searchString = searchString;
    }

    @Override
    public List loadInBackground() {
        List wikiPages = new ArrayList();
        try {
            WikiResponse response = wikiRestApi.searchWiki(this.searchString);
            if (response != null && response.query != null && response.query.pages != null) {
                // pages is keyed by page id, so the map's order says nothing about ranking. The
                // sort below puts the pages back into search order.
                wikiPages.addAll(response.query.pages.values());
                Collections.sort(wikiPages, new Comparator<WikiPage>() {
                    @Override
                    public int compare(WikiPage lhs, WikiPage rhs) {
                        // The sort is ascending by index, so the best prefix match comes first,
                        // and a page with no index (0) sorts ahead of the rest.
                        return lhs.index - rhs.index;
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return wikiPages;
    }

    @Override public void deliverResult(List places) {
        if (isReset()) {
            onReleaseResources(places);
        } else {
            List oldInstalledApps = mData;
            // The latest list is cached so that onStartLoading can redeliver it without another
            // request.
            mData = places;

            if (isStarted()) {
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
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override public void onCanceled(List wikiPages) {
        super.onCanceled(wikiPages);
        onReleaseResources(wikiPages);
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
    private void onReleaseResources(List wikiPages) {
        // For a simple List<> there is nothing to do.  For something
        // like a Cursor, we would close it here.
    }

    public class WikiResponse {
        WikiQueryObject query;
    }

    class WikiQueryObject {
        /**
         * The JSON object keys are page ids, which the converter parses into Integer keys.
         */
        HashMap<Integer, WikiPage> pages;
    }

    public class WikiPage {
       public String fullurl;
        public String title;
        public String extract;
        public Term terms;
        public Thumbnail thumbnail;

        /**
         * The rank comes from the prefixsearch generator and is the only ordering key used.
         */
        public int index;

        public class Term {
            public List<String> description;
        }

        public class Thumbnail {
            public String source;
        }
    }

    public interface WikiRestApi {
        /**
         * Only gpssearch varies. The fixed parameters ask for up to 10 main-namespace title
         * matches, plain-text intro extracts of up to 10 sentences, 160px thumbnails, page URLs
         * and short descriptions.
         */
        @GET("/w/api.php?action=query&format=json&generator=prefixsearch&prop=extracts%7Cpageprops%7Cpageimages%7Cpageterms%7Cinfo&redirects=&ppprop=displaytitle&piprop=thumbnail&pithumbsize=160&pilimit=20&wbptterms=description&gpsnamespace=0&gpslimit=10&inprop=url&exsentences=10&exlimit=20&exintro=1&explaintext=1")
        WikiResponse searchWiki(@Query("gpssearch") String query);
    }
}
