// Stand-in for Google Maps (not on the machine): where a new marker goes.
package com.google.android.gms.maps.model;

public class MarkerOptions {
    private LatLng mPosition;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }
}
