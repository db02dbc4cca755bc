package com.alrerel.android.ui.loaders.bots;

import android.content.Context;
import android.location.Address;

import com.alrerel.android.network.Oauth1SigningInterceptor;
import com.alrerel.android.utils.LocationUtils;
import com.alrerel.android.utils.PrefHelper;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.okhttp.OkHttpClient;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Loads Yelp businesses near a location chosen once in the constructor. The raw list may hold
 * Business items, an Integer 0 marker for "no location", or a RetrofitError, so consumers must
 * check element types.
 */
public class YelpBotDataLoader extends BotDataLoader<List> {

    private List mData;
    private LatLng lastKnownLocation;
    private Address lastKnownAddress;
    private final YelpRestApi yelpRestApi;
    private static final String YELP_CONSUMER_KEY = "YOUR_YELP_CONSUMER_KEY";
    private static final String YELP_CONSUMER_SECRET = "YOUR_YELP_CONSUMER_SECRET";
    private static final String YELP_TOKEN = "YOUR_YELP_TOKEN";
    private static final String YELP_TOKEN_SECRET = "YOUR_YELP_TOKEN_SECRET";

    private String searchString;

    public YelpBotDataLoader(Context context) {
        super (context);
        OkHttpClient client = new OkHttpClient();
        // OAuth1 signing sits on the OkHttp client, which runs after Retrofit has added ll,
        // actionlinks and term, so those parameters are part of the signed request.
        client.networkInterceptors().add(
                new Oauth1SigningInterceptor.Builder()
        .consumerKey(YELP_CONSUMER_KEY)
        .consumerSecret(YELP_CONSUMER_SECRET)
        .accessToken(YELP_TOKEN)
        .accessSecret(YELP_TOKEN_SECRET)
        .clock(new Oauth1SigningInterceptor.Clock())
        .random(new SecureRandom())
        .build()
        );

        // A stored location is preferred, with the device location as a fallback. Both may be
        // null, and the value is never refreshed afterwards.
        lastKnownLocation = PrefHelper.getLocationForYelp(true);
        if (lastKnownLocation == null) {
            lastKnownLocation = LocationUtils.getLocation();
        }
        yelpRestApi = new RestAdapter.Builder()
                .setEndpoint("https://api.yelp.com")
                .setClient(new OkClient(client))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade requestFacade) {
                        // lastKnownLocation is dereferenced here without a check. This is reached
                        // only through loadInBackground, which skips the request when it is null.
                        requestFacade.addQueryParam("ll", lastKnownLocation.latitude + ","+lastKnownLocation.longitude);
                        requestFacade.addQueryParam("actionlinks", "true");
                    }
        })
        .build()
        .create(YelpRestApi.class);
    }

    @Override
    public void search(String searchString) {
        this.searchString = searchString;
    }

    @Override
    public List loadInBackground() {
        List businesses = new ArrayList();
        try {
            // Without this guard the interceptor would throw on a null location. The marker lets
            // the UI ask for a location instead of showing "no results".
            if (lastKnownLocation != null) {
                YelpResponse response = yelpRestApi.searchYelp(searchString);
                if (response != null && response.businesses != null && response.businesses.size() > 0) {
                    businesses.addAll(response.businesses);
                }
            } else {
                // Marker entry: no location available
                businesses.add(Integer.valueOf(0));
            }
        } catch (Exception e) {
            // Only Retrofit failures are handed to the caller inside the list, so the UI can tell
            // a network or HTTP error apart from an empty search. Other exceptions yield whatever
            // the list held, which is normally empty.
            if (e instanceof RetrofitError) {
                RetrofitError error = (RetrofitError) e;
                businesses.add(error);
            }
            e.printStackTrace();
        }
        return businesses;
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
            // The latest result, including a marker or error list, is cached and redelivered on
            // restart. A RetrofitError therefore persists until content is marked changed.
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
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override public void onCanceled(List places) {
        super.onCanceled(places);
        onReleaseResources(places);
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
    private void onReleaseResources(List places) {
        // For a simple List<> there is nothing to do.  For something
        // like a Cursor, we would close it here.
    }

    /**
     * The search term is the only per-call parameter. Location and actionlinks come from the
     * request interceptor.
     */
    public interface YelpRestApi {
        @GET("/v2/search")
        YelpResponse searchYelp(@Query("term") String searchTerm);
    }

    /**
     * These classes mirror the v2 JSON by field name, so renaming a field silently leaves it
     * unset.
     */
    public static class YelpResponse {
        public List<Business> businesses;
    }

    public static class Business {
        public String mobile_url;
        public String reservation_url;
        public float rating;
        public String rating_img_url;
        public String image_url;
        public List<List<String>> categories;
        public String name;
        public String display_phone;
        public int review_count;
        public String eat24_url;
        public BusinessLocation location;
    }

    public static class BusinessLocation {
        public List<String> display_address;
        public Coordinate coordinate;
        public String city;

    }

    public static class Coordinate {
        public double latitude;
        public double longitude;
    }
}
