package com.alrerel.android.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.alrerel.android.AlrerelApp;
import com.google.android.gms.maps.model.LatLng;

/**
 * The device's position from the newest last-known fix of any location provider.
 */
public class LocationUtils {

    /**
     * Null when no provider has a fix.
     */
    public static LatLng getLocation() {
        LocationManager manager = (LocationManager) AlrerelApp.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best == null ? null : new LatLng(best.getLatitude(), best.getLongitude());
    }
}
