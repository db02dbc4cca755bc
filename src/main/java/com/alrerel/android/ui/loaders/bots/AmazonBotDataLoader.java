/*
 * Fetches product search results for an inline bot through a Retrofit interface. search() only
 * stores the keywords. The next load sends them, with the access key and associate tag, as query
 * parameters and copies the returned items into a new list. The nested classes are the shape Gson
 * fills from the JSON reply: each item's page link, title, image sets with a small image URL, and
 * a formatted price under offers.
 */
package com.alrerel.android.ui.loaders.bots;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import retrofit.RestAdapter;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Loads products matching the search string, with their title, images, price and page link.
 */
public class AmazonBotDataLoader extends BotDataLoader<List> {

    private static final String AMAZON_ACCESS_KEY = "YOUR_AMAZON_ACCESS_KEY";
    private static final String AMAZON_ASSOCIATE_TAG = "YOUR_AMAZON_ASSOCIATE_TAG";

    /**
     * Built once per loader. The interface method is synchronous, so the request runs on the
     * loader's background thread.
     */
    private final AmazonRestApi amazonRestApi = new RestAdapter.Builder()
            .setEndpoint("https://webservices.amazon.com")
            .build()
            .create(AmazonRestApi.class);
    private String searchString;

    public AmazonBotDataLoader(Context context) {
        super(context);
    }

    @Override
    public void search(String searchString) {
        this.searchString = searchString;
    }

    @Override
    public List loadInBackground() {
        List items = new ArrayList();
        // Any failure, in the network or in parsing, is printed and yields an empty list rather
        // than an exception. A null reply or item list also gives an empty list.
        try {
            AmazonResponse response = amazonRestApi.searchItems(AMAZON_ACCESS_KEY, AMAZON_ASSOCIATE_TAG, searchString);
            if (response != null && response.items != null) {
                items.addAll(response.items);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    public class AmazonResponse {
        List<SearchItem> items;
    }

    public class SearchItem {
        public String productDetailPageUrl;
        public ItemAttributes itemAttributes;
        public List<ImageSet> imageSets;
        public Offers offers;
    }

    public class ItemAttributes {
        public String title;
    }

    public class ImageSet {
        public Image smallImage;
    }

    public class Image {
        public String url;
    }

    public class Offers {
        public Offer offer;
    }

    public class Offer {
        public OfferListing offerListing;
    }

    public class OfferListing {
        public Price price;
    }

    public class Price {
        public String formattedPrice;
    }

    public interface AmazonRestApi {
        @GET("/onca/json?Operation=ItemSearch&SearchIndex=All&ResponseGroup=Images,ItemAttributes,Offers")
        AmazonResponse searchItems(@Query("AWSAccessKeyId") String accessKey, @Query("AssociateTag") String associateTag,
                                   @Query("Keywords") String keywords);
    }
}
