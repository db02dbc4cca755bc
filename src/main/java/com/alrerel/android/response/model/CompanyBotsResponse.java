/*
 * Page of company bots read from entries, on top of the paging fields of PaginatedResponse.
 */
package com.alrerel.android.response.model;

import com.alrerel.android.persist.db.bots.Bot;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CompanyBotsResponse extends PaginatedResponse {


    @SerializedName("entries")
    private List<Bot> bots;

    public List<Bot> getBots() {
        return bots;
    }

    /**
     * The setter takes an ArrayList while the getter exposes a List.
     */
    public void setBots(ArrayList<Bot> bots) {
        this.bots = bots;
    }
}
