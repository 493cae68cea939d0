package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' BitmapDescriptor (Play services maps needs a device, and nothing draws
 * the map here): a marker icon.
 */
public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
