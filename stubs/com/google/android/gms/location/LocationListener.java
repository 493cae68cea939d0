package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for Google Play services' location LocationListener (Play services needs a device).
 */
public interface LocationListener {
    void onLocationChanged(Location location);
}
