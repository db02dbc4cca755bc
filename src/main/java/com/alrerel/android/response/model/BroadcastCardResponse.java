/*
 * Page of broadcast cards from entries, with its own paging fields and a time token stored as a
 * double.
 */
package com.alrerel.android.response.model;

import com.alrerel.android.pubnub.json.ModelBroadcast;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BroadcastCardResponse {

    /**
     * Unannotated, so these fields map by name under the serializer's naming policy.
     */
    private int currentPage;
    private int perPage;
    private int totalEntries;
    private double timeToken;


    public int getCurrentPage() {
        return currentPage;
    }

    public int getPerPage() {
        return perPage;
    }

    public int getTotalEntries() {
        return totalEntries;
    }

    /**
     * Drops the fraction by truncation, so 1234.9 becomes 1234.
     */
    public long getTimeToken() {
        return Double.valueOf(timeToken).longValue();
    }

    @SerializedName("entries")
    List<ModelBroadcast.Card> cards;

    public List<ModelBroadcast.Card> getCards() {
        return cards;
    }
}
