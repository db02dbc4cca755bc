package com.alrerel.android.model;

/**
 * A shared location, stored as JSON in the attachment info and sent as is in the message's
 * "locations" list, so its keys are lat, lon, title and description.
 */
public class LocationAttachmentData {

    private String lat;
    private String lon;
    private String title;
    private String description;

    public LocationAttachmentData(String lat, String lon, String title, String description) {
        this.lat = lat;
        this.lon = lon;
        this.title = title;
        this.description = description;
    }

    public String getLatitude() {
        return lat;
    }

    public String getLongitude() {
        return lon;
    }

    public String getTitle() {
        return title;
    }

    public String getAddress() {
        return description;
    }
}
