/*
 * Holds one paged contact search, with the query, page and page size serialized as q, page and
 * per_page. requestId and responseHandler are marked JsonIgnore, so Jackson skips them. They also
 * lack Expose, so Gson leaves them out when it is set to write only exposed fields.
 */
package com.alrerel.android.request.model;

import com.alrerel.android.pubnub.AlrerelMessengerService;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ContactSearchRequest {
    public static final int PER_PAGE = 5;

    @JsonProperty("q")
    @SerializedName("q")
    @Expose
    public String query;

    @SerializedName("page")
    @Expose
    public int page;

    @JsonProperty("per_page")
    @SerializedName("per_page")
    @Expose
    public int perPage;

    @JsonIgnore
    public int requestId;

    @JsonIgnore
    public AlrerelMessengerService.SearchListener responseHandler;

    public ContactSearchRequest(String query, int page, int perPage) {
        this.query = query;
        this.page = page;
        this.perPage = perPage;
    }
}
