// Stand-in for Google Maps (not on the machine): a marker kept by a GoogleMap until removed.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

public class Marker {
    private final LatLng mPosition;
    private final List<Marker> mMarkers;
    private final View mMapView;

    public Marker(LatLng position, List<Marker> markers, View mapView) {
        mPosition = position;
        mMarkers = markers;
        mMapView = mapView;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void remove() {
        mMarkers.remove(this);
        mMapView.invalidate();
    }
}
