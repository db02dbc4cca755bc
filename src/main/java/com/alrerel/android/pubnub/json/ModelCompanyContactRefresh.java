/*
 * Read-only event holding a type, a uuid and a total company user count that is 0 if unset.
 */
package com.alrerel.android.pubnub.json;

public class ModelCompanyContactRefresh {
    String eventType;
    String uuid;
    int totalCompanyUsers;

    public String getEventType() {
        return eventType;
    }

    public String getUuid() {
        return uuid;
    }

    public int getTotalCompanyUsers() {
        return totalCompanyUsers;
    }
}
