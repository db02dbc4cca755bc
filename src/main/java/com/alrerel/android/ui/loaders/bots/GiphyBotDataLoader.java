/*
 * Fetches GIF search results for an inline bot through a Retrofit interface. search() only stores
 * the text. The next load sends it with the API key and a limit of 25, then copies the returned
 * items into a new list; each item holds a fixed-height image with its URL and size.
 */
package com.alrerel.android.ui.loaders.bots;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import retrofit.RestAdapter;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Loads GIFs matching the search string, at most 25 per search.
 */
public class GiphyBotDataLoader extends BotDataLoader<List> {

    private static final String GIPHY_API_KEY = "YOUR_GIPHY_API_KEY";

    private final GiphyRestApi giphyRestApi = new RestAdapter.Builder()
            .setEndpoint("https://api.giphy.com")
            .build()
            .create(GiphyRestApi.class);
    private String searchString;

    public GiphyBotDataLoader(Context context) {
        super(context);
    }

    @Override
    public void search(String searchString) {
        this.searchString = searchString;
    }

    @Override
    public List loadInBackground() {
        List gifs = new ArrayList();
        // Any exception, or a reply without data, ends in an empty list instead of an error
        // reaching the screen.
        try {
            GiphyResponse response = giphyRestApi.searchGifs(GIPHY_API_KEY, searchString, 25);
            if (response != null && response.data != null) {
                gifs.addAll(response.data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gifs;
    }

    public class GiphyResponse {
        /**
         * Gson fills this from the reply's data array; a missing array leaves it null.
         */
        List<GiphySearchItem> data;
    }

    public class GiphySearchItem {
        public Images images;
    }

    public class Images {
        public Image fixed_height;
    }

    /**
     * The API sends the sizes as strings.
     */
    public class Image {
        public String url;
        public String width;
        public String height;
    }

    public interface GiphyRestApi {
        @GET("/v1/gifs/search")
        GiphyResponse searchGifs(@Query("api_key") String apiKey, @Query("q") String query, @Query("limit") int limit);
    }
}
