package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Maps' SupportMapFragment (Play services maps needs a device, and the map
 * renderer is not rebuilt): an empty view, and a GoogleMap stand-in that keeps what the app puts
 * on the map.
 */
public class SupportMapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMap.mView = new FrameLayout(inflater.getContext());
        return mMap.mView;
    }

    public GoogleMap getMap() {
        return mMap;
    }
}
