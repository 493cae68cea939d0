package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Play services' fused location provider (Play services needs a device): hands
 * on to Android's LocationManager and passes each location the device reports (any provider, seen
 * through the passive provider) to the listener on the main thread, as many times as the request
 * asks.
 */
public final class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    public void requestLocationUpdates(GoogleApiClient client, final LocationRequest request,
            final LocationListener listener) {
        final LocationManager manager =
                (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, request.mInterval, 0f,
                new android.location.LocationListener() {
                    private int mUpdates;

                    @Override
                    public void onLocationChanged(Location location) {
                        if (++mUpdates >= request.mNumUpdates) {
                            manager.removeUpdates(this);
                        }
                        listener.onLocationChanged(location);
                    }
                }, Looper.getMainLooper());
    }
}
