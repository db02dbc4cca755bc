/*
 * One page of contact search results with paging counts, the query string under q, and the
 * matching contacts.
 */
package com.alrerel.android.response.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ContactSearchResponse {

    @JsonProperty("current_page")
    @Expose
    @SerializedName("current_page")
    public int currentPage;
    @JsonProperty("total_entries")
    @Expose
    @SerializedName("total_entries")
    public int totalEntries;
    @JsonProperty("per_page")
    @Expose
    @SerializedName("per_page")
    public int perPage;
    @JsonProperty("q")
    @Expose
    @SerializedName("q")
    public String query;
    /**
     * Starts as an empty list, so a missing contacts key leaves it empty.
     */
    @JsonProperty("contacts")
    @Expose
    @SerializedName("contacts")
    public List<Contact> contacts = new ArrayList<Contact>();

    public int requestId;
}
