/*
 * A mutable bean for one place result, with its coordinates nested in Geometry and then Location.
 * The nested classes also implement Serializable, because Java serialization needs every object in
 * the graph to do so.
 */
package com.alrerel.android.model;

import java.io.Serializable;

/**
 * A place search result; it is passed between screens as a Serializable extra.
 */
public class Place implements Serializable {

    private String name;
    private String vicinity;
    private String formattedAddress;
    private Geometry geometry;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVicinity() {
        return vicinity;
    }

    public void setVicinity(String vicinity) {
        this.vicinity = vicinity;
    }

    public void setFormatted_address(String formattedAddress) {
        this.formattedAddress = formattedAddress;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    /**
     * Produces "name, vicinity"; a null part prints as the word null, e.g. "Cafe, null".
     */
    @Override
    public String toString() {
        return name + ", " + vicinity;
    }

    public static class Geometry implements Serializable {
        public Location location;
    }

    public static class Location implements Serializable {
        public double lat;
        public double lng;
    }
}
