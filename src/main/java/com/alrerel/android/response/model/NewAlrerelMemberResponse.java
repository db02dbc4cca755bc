/*
 * Gson model for one page of member entries: the current_page, entries, per_page and total_entries
 * keys fill the fields, but only the entries list has a getter and setter.
 */
package com.alrerel.android.response.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class NewAlrerelMemberResponse {

    @SerializedName("current_page")
    private int currentPage;
    @SerializedName("entries")
    private List<ContactsSyncResponse> entries;
    @SerializedName("per_page")
    private int perPage;
    @SerializedName("total_entries")
    private int totalEntries;

    public List<ContactsSyncResponse> getEntries() {
        return entries;
    }

    public void setEntries(List<ContactsSyncResponse> entries) {
        this.entries = entries;
    }

}
