/*
 * Page of bots read from the entries key, with paging fields from PaginatedResponse.
 */
package com.alrerel.android.response.model;

import com.alrerel.android.persist.db.bots.Bot;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class BotsResponse extends PaginatedResponse{


    @SerializedName("entries")
    private List<Bot> bots;

    public List<Bot> getBots() {
        return bots;
    }

    /**
     * Accepts only an ArrayList although the getter returns any List.
     */
    public void setBots(ArrayList<Bot> bots) {
        this.bots = bots;
    }
}
