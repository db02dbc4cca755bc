/*
 * Callbacks for location events: connection, each new fix, disconnection and a Play services
 * connection error.
 */
package com.alrerel.android.location;

import android.location.Location;

import com.google.android.gms.common.ConnectionResult;

public interface ILocationDelegate {
    public void locationConnected();
    public void onLocationChanged(Location location);
    public void locationDisconnected();
    public void onGooglePlayError(ConnectionResult connectionResult);
}
