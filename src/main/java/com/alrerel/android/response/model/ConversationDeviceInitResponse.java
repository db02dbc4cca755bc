/*
 * Adds an integer processed count to the paging fields of PaginatedResponse.
 */
package com.alrerel.android.response.model;

public class ConversationDeviceInitResponse extends PaginatedResponse {
    public int processed;

}
