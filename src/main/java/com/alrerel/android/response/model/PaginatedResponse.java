package com.alrerel.android.response.model;

import com.google.gson.annotations.SerializedName;

/**
 * Paging fields shared by every paged list response; subclasses add their entries.
 */
public class PaginatedResponse {

    @SerializedName("current_page")
    private int mCurrentPage;
    @SerializedName("per_page")
    private int mPerPage;
    @SerializedName("total_entries")
    private int mTotalEntries;

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public int getPerPage() {
        return mPerPage;
    }

    public int getTotalEntries() {
        return mTotalEntries;
    }
}
