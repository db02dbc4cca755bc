// Stand-in for Google Maps (not on the machine): gets the GoogleMap of a MapFragment.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
