package com.alrerel.android.model;

import java.util.List;

/**
 * A page of place search results.
 */
public class PlacesList {

    private List<Place> results;

    public List<Place> getResults() {
        return results;
    }
}
