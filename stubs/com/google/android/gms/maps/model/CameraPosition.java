package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' CameraPosition (Play services maps needs a device): where the camera
 * looks and at which zoom level.
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
