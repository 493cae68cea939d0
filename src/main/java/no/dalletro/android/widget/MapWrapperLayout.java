package no.dalletro.android.widget;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Layout around the map that passes touches on an open info window to the window's view, so the
 * buttons inside it can be pressed although the map draws the window as an image. The window is
 * taken to stand centred above its marker's anchor.
 */
public class MapWrapperLayout extends RelativeLayout {

    private GoogleMap map;
    private Marker marker;
    private View infoWindow;

    public MapWrapperLayout(Context context) {
        super(context);
    }

    public MapWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapWrapperLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void init(GoogleMap map) {
        this.map = map;
    }

    /**
     * Remembers the marker whose info window is open and the view drawn as that window.
     */
    public void setMarkerWithInfoWindow(Marker marker, View infoWindow) {
        this.marker = marker;
        this.infoWindow = infoWindow;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = false;
        if (map != null && marker != null && marker.isInfoWindowShown() && infoWindow != null) {
            Point point = map.getProjection().toScreenLocation(marker.getPosition());
            MotionEvent windowEvent = MotionEvent.obtain(ev);
            windowEvent.offsetLocation(-point.x + infoWindow.getWidth() / 2, -point.y + infoWindow.getHeight());
            handled = infoWindow.dispatchTouchEvent(windowEvent);
            windowEvent.recycle();
        }
        return handled || super.dispatchTouchEvent(ev);
    }
}
