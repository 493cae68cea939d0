package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' Projection (Play services maps needs a device): only the type, which
 * the app declares a field of.
 */
public final class Projection {

    private Projection() {
    }
}
