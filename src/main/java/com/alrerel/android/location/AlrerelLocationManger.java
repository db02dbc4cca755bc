/*
 * Connects to Google Play services and relays fused location fixes to a single ILocationDelegate.
 * connect builds a balanced-power LocationRequest with the given interval, then builds and starts
 * a GoogleApiClient that reports back to this object. Once the client reports connected,
 * onConnected registers for updates, tells the delegate it is connected and pushes the last known
 * fix, if there is one. Each later fix arrives through onLocationChanged and is forwarded. The
 * delegate is called without a null check, so setDelegator has to run before the client connects.
 */
package com.alrerel.android.location;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import timber.log.Timber;

public class AlrerelLocationManger implements LocationListener,
GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ILocationDelegate
{
    private Context mContext;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private ILocationDelegate mDelegator;
    private Location mLocation;

    public static AlrerelLocationManger create(Context context) {
        return new AlrerelLocationManger(context);
    }
    private AlrerelLocationManger(Context context)
    {
        mContext = context;
    }

    public boolean isConnected()
    {
        // Returns false before connect and after shutdown, because both leave the client null.
        return mGoogleApiClient != null && mGoogleApiClient.isConnected();
    }
    public void connect(long updateDuration)
    {
        // This replaces mLocationRequest, so it must come before the interval is set; the interval
        // is in milliseconds.
        createLocationRequest();
        mLocationRequest.setInterval(updateDuration);
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        mGoogleApiClient.connect();
        Timber.d("Connected to location manager");
    }

    private void createLocationRequest()
    {
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }
    public void setDelegator(ILocationDelegate delegate)
    {
        mDelegator = delegate;
    }

    /**
     * The ILocationDelegate callbacks other than onLocationChanged do nothing in this class.
     */
    @Override
    public void locationConnected() {

    }

    /**
     * This one method serves both as the Play services LocationListener callback and as the
     * ILocationDelegate method, so each fix is logged once and then passed on.
     */
    @Override
    public void onLocationChanged(Location location){
        Timber.d("Latest location--->" + location);
        mDelegator.onLocationChanged(location);
    }

    @Override
    public void locationDisconnected() {

    }

    @Override
    public void onGooglePlayError(ConnectionResult connectionResult) {

    }

    public void shutdown()
    {
        try {
            // If connect was never called, the client is null and the resulting exception is
            // swallowed, so shutdown can be called at any time and more than once.
            if(mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting()) {
                mGoogleApiClient.disconnect();
            }
        } catch(Exception e) {}
        mGoogleApiClient = null;
    }

    @Override
    public void onConnected(Bundle connectionHint)
    {
        Timber.d("location manager connected");
        // Updates go to this object's onLocationChanged, so the delegate gets both the cached fix
        // below and every later one.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        mDelegator.locationConnected();
        mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        // The cached fix gets its elapsed-realtime stamp set to the current time, so its age reads
        // as zero; that setter needs API 17 or later.
        if(mLocation != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        }
        if(mLocation != null)
        {
            Timber.d("onChangedLocation called");
            mDelegator.onLocationChanged(mLocation);
        }
    }
    /**
     * Suspension and failure are ignored: there is no retry and the delegate is not told.
     */
    @Override
    public void onConnectionSuspended(int i)
    {}
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {}


}
