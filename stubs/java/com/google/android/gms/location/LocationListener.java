// Stand-in for Google Play services' location API (the gms app is not on the machine): receives location fixes.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
