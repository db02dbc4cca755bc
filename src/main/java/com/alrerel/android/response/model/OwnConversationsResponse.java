/*
 * Gson model for one page of conversation entries, built on PaginatedResponse, whose total and
 * current-page getters feed toString. Lombok @Getter generates accessors for time_token, entries
 * and each entry's uuid and mode.
 */
package com.alrerel.android.response.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Getter;

@Getter
public class OwnConversationsResponse extends PaginatedResponse {

    private long time_token;

    @SerializedName("entries")
    List<OwnConversationEntry> entries;

    @Getter
    public class OwnConversationEntry {

        String uuid;
        boolean mode;
    }

    @Override
    public String toString() {
        // Prints the paging counters followed by the raw time_token value.
        return  "Total entries: " + getTotalEntries() + " Current page: " + getCurrentPage() + " " + getTime_token();
    }

}
