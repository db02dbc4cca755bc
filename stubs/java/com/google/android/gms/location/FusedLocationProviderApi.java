// Stand-in for Google Play services' fused location provider (not on the machine): fixes come from the platform
// LocationManager's best enabled provider for the request's accuracy and at its interval, on the main thread; they
// stop when the client disconnects. The last known fix is the newest of the enabled providers'.
package com.google.android.gms.location;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import timber.log.Timber;

public class FusedLocationProviderApi {
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        LocationManager manager = client.getLocationManager();
        Criteria criteria = new Criteria();
        criteria.setAccuracy(request.mPriority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? Criteria.ACCURACY_FINE : Criteria.ACCURACY_COARSE);
        String provider = manager.getBestProvider(criteria, true);
        if (provider == null) {
            Timber.d("No location provider is enabled");
            return;
        }
        android.location.LocationListener platformListener = listener::onLocationChanged;
        client.addLocationListener(platformListener);
        manager.requestLocationUpdates(provider, request.mInterval, 0f, platformListener, Looper.getMainLooper());
    }

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = client.getLocationManager();
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location last = manager.getLastKnownLocation(provider);
            if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                newest = last;
            }
        }
        return newest;
    }
}
