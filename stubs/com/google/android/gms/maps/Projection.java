package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Maps' Projection (Play services maps needs a device): places a point on the
 * map view by the Web Mercator projection, 256 pixels for the world at zoom 0, with the camera's
 * target at the centre of the view.
 */
public final class Projection {

    private final CameraPosition mCamera;
    private final int mWidth;
    private final int mHeight;

    Projection(CameraPosition camera, int width, int height) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
    }

    public Point toScreenLocation(LatLng point) {
        double worldSize = 256 * Math.pow(2, mCamera.zoom);
        return new Point((int) Math.round((x(point) - x(mCamera.target)) * worldSize + mWidth / 2.0),
                (int) Math.round((y(point) - y(mCamera.target)) * worldSize + mHeight / 2.0));
    }

    private static double x(LatLng point) {
        return (point.longitude + 180) / 360;
    }

    private static double y(LatLng point) {
        double sin = Math.sin(Math.toRadians(point.latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
