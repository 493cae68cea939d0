package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for Google Maps' CameraUpdate (Play services maps needs a device): a move of the
 * camera to a target and/or a zoom level (NaN keeps the zoom). A bounds move centres the bounds
 * and keeps the zoom, as nothing here measures the map's size.
 */
public final class CameraUpdate {

    private final LatLng mTarget;
    private final LatLngBounds mBounds;
    private final float mZoom;

    CameraUpdate(LatLng target, LatLngBounds bounds, float zoom) {
        mTarget = target;
        mBounds = bounds;
        mZoom = zoom;
    }

    CameraPosition apply(CameraPosition from) {
        LatLng target = mBounds != null ? mBounds.getCenter() : mTarget != null ? mTarget : from.target;
        return new CameraPosition(target, Float.isNaN(mZoom) ? from.zoom : mZoom);
    }
}
