package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' Polygon (Play services maps needs a device): a polygon the GoogleMap
 * stand-in keeps in memory.
 */
public final class Polygon {

    private final List<LatLng> mPoints;
    private int mFillColor;
    private int mStrokeColor;
    private float mStrokeWidth;
    private float mZIndex;
    private boolean mVisible = true;

    public Polygon(PolygonOptions options) {
        mPoints = new ArrayList<LatLng>(options.getPoints());
        mFillColor = options.getFillColor();
        mStrokeColor = options.getStrokeColor();
        mStrokeWidth = options.getStrokeWidth();
    }

    public List<LatLng> getPoints() {
        return mPoints;
    }

    /**
     * These setters only store values in this stub; Google Maps redraws the polygon on the map
     * when they change.
     */
    public void setFillColor(int color) {
        mFillColor = color;
    }

    public void setStrokeColor(int color) {
        mStrokeColor = color;
    }

    public void setStrokeWidth(float width) {
        mStrokeWidth = width;
    }

    public void setZIndex(float zIndex) {
        mZIndex = zIndex;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public boolean isVisible() {
        return mVisible;
    }
}
