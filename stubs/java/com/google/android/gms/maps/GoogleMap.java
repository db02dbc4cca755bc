// Stand-in for Google Maps' GoogleMap (the gms app is not on the machine): a plain view that keeps the markers and
// the camera and draws each marker as a dot at its Web Mercator offset from the camera target. With my-location
// on, fixes from the platform LocationManager go to the my-location listener.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final Context mContext;
    private final List<Marker> mMarkers = new CopyOnWriteArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private final MapView mView;
    private CameraUpdate mCamera = new CameraUpdate(new LatLng(0, 0), 2f);
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mMyLocationEnabled;
    private OnMyLocationChangeListener mMyLocationListener;
    private final LocationListener mLocationListener = location -> {
        if (mMyLocationListener != null) {
            mMyLocationListener.onMyLocationChange(location);
        }
    };

    GoogleMap(Context context) {
        mContext = context;
        mView = new MapView(context);
    }

    View getView() {
        return mView;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /**
     * Here the type only picks the background fill, and any type other than normal gives plain
     * dark grey, while Google Maps switches the map's tiles to that type.
     */
    public void setMapType(int type) {
        mMapType = type;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
        updateLocationRequests();
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        mMyLocationListener = listener;
        updateLocationRequests();
    }

    private void updateLocationRequests() {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        manager.removeUpdates(mLocationListener);
        String provider = manager.getBestProvider(new Criteria(), true);
        if (mMyLocationEnabled && mMyLocationListener != null && provider != null) {
            manager.requestLocationUpdates(provider, 0L, 0f, mLocationListener, Looper.getMainLooper());
        }
    }

    /**
     * The camera moves to the update at once in this stub, with no animation and no bearing or
     * tilt, unlike Google Maps, which animates the move.
     */
    public void animateCamera(CameraUpdate update) {
        mCamera = update;
        mView.invalidate();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), mMarkers, mView);
        mMarkers.add(marker);
        mView.invalidate();
        return marker;
    }

    private class MapView extends View {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapView(Context context) {
            super(context);
        }

        private double[] project(LatLng point) {
            double size = 256 * Math.pow(2, mCamera.mZoom) * getResources().getDisplayMetrics().density;
            double sin = Math.sin(Math.toRadians(point.latitude));
            return new double[] {(point.longitude + 180) / 360 * size,
                    (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size};
        }

        /**
         * No tiles and no my-location dot are drawn here, only a flat background and red marker
         * dots, whereas Google Maps renders map tiles and shows the device's position when
         * my-location is on.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(mMapType == MAP_TYPE_NORMAL ? Color.rgb(229, 227, 223) : Color.DKGRAY);
            double[] center = project(mCamera.mTarget);
            float radius = 8 * getResources().getDisplayMetrics().density;
            mPaint.setColor(Color.RED);
            for (Marker marker : mMarkers) {
                double[] p = project(marker.getPosition());
                canvas.drawCircle((float) (getWidth() / 2.0 + p[0] - center[0]),
                        (float) (getHeight() / 2.0 + p[1] - center[1]), radius, mPaint);
            }
        }
    }
}
