/*
 * Opens the search purchase screen through SearchPurchaseTest.openSearchPurchase, starts the map
 * activity from the intent its map button sends, and drives the GoogleMap inside it. The test
 * counts zone polygons and checks for one marker per stored bus stop across a pause and resume and
 * across mode switches. It then taps points inside and outside the zones, picks stops through
 * their info window buttons, and hands the map's result back to the purchase screen. pick computes
 * screen coordinates for the info window button and dispatches a touch to the map's layout there.
 */
package no.dalletro.mobileticket.ui;

import static no.dalletro.mobileticket.ui.SearchPurchaseTest.openSearchPurchase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.dalletro.mobileticket.data.provider.MobileTicketContent;

import no.dalletro.testsupport.AppStart;
import no.dalletro.togital.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The map (Activity_Map): zones from the KML file, stops as markers, picking from and to. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    @Test
    public void pickedStopsReturnToTheSearchPurchaseScreen() throws Exception {
        // The map tool's pick (Torget as from) opens the search screen, whose map returns its picks.
        Activity_Purchase_Ticket_Searchable_Data purchase = openSearchPurchase("91130001").get();
        assertEquals("Torget", ((TextView) purchase.findViewById(R.id.AutoComplete_BusStop_From)).getText().toString());
        purchase.findViewById(R.id.button_map_from).performClick();
        // The map is built from the exact intent the purchase screen started for a result, so the
        // same intent links the result back later.
        ShadowActivity.IntentForResult started = shadowOf(purchase).getNextStartedActivityForResult();
        ActivityController<Activity_Map> controller = Robolectric.buildActivity(Activity_Map.class, started.intent).setup();
        Activity_Map map = controller.get();
        AppStart.settle(map);

        GoogleMap googleMap = googleMap(map);
        // Every zone of assets/kml/soner_agder.kml, and one marker for every stored stop, also after
        // leaving the map and coming back, and after switching to zones and back to stops.
        assertEquals(22, googleMap.getPolygons().size());
        assertOneMarkerPerStop(map);
        chooseMode(map, 1);
        // Cycling the lifecycle checks that returning to the map adds no second marker for any
        // stop.
        controller.pause().stop().start().resume();
        AppStart.settle(map);
        assertOneMarkerPerStop(map);
        // Switching to zones and back to stops must rebuild the markers without duplicates.
        chooseMode(map, 0);
        chooseMode(map, 1);
        assertOneMarkerPerStop(map);
        chooseMode(map, 0);
        // A point outside every zone opens no info window, while 58.15, 8.0 falls in zone 501,
        // whose marker snippet carries the zone id.
        googleMap.clickMap(new LatLng(59.9, 10.7));
        assertNull(googleMap.getInfoWindowMarker());
        googleMap.clickMap(new LatLng(58.15, 8.0));
        assertEquals("501", googleMap.getInfoWindowMarker().getSnippet());

        pick(map, googleMap, "Torget", R.id.button_from);
        pick(map, googleMap, "Skolen", R.id.button_to);
        assertEquals("Torget", ((TextView) map.findViewById(R.id.textView_from_direction_value)).getText().toString());
        assertEquals("Skolen", ((TextView) map.findViewById(R.id.textView_to_direction_value)).getText().toString());
        // The current to-stop picked as from swaps the two.
        pick(map, googleMap, "Skolen", R.id.button_from);
        assertEquals("Skolen", ((TextView) map.findViewById(R.id.textView_from_direction_value)).getText().toString());
        assertEquals("Torget", ((TextView) map.findViewById(R.id.textView_to_direction_value)).getText().toString());

        // The purchase menu item sets the map's result, which is delivered to the purchase
        // activity by hand because the two activities were built separately.
        shadowOf(map).clickMenuItem(R.id.action_menu_purchase_ticket);
        shadowOf(purchase).receiveResult(started.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        AppStart.settle(purchase);

        // After the swap, from and to on the purchase screen are the reverse of the first picks.
        assertEquals("Skolen", ((TextView) purchase.findViewById(R.id.AutoComplete_BusStop_From)).getText().toString());
        assertEquals("Torget", ((TextView) purchase.findViewById(R.id.AutoComplete_BusStop_To)).getText().toString());
    }

    /** Picks the map's mode in the action bar's list: 0 Soner, 1 Holdeplasser. */
    private static void chooseMode(Activity_Map map, int mode) {
        // Selecting the navigation item triggers the map's mode change; settle lets its work
        // finish before the next check.
        map.getSupportActionBar().setSelectedNavigationItem(mode);
        AppStart.settle(map);
    }

    /**
     * Collects every marker title, then requires each stop name in the bus_stop table to appear
     * exactly once among them.
     */
    private static void assertOneMarkerPerStop(Activity_Map map) {
        List<String> titles = new ArrayList<String>();
        for (Marker marker : googleMap(map).getMarkers()) titles.add(marker.getTitle());
        // try-with-resources closes the cursor even when an assert inside the loop throws.
        try (Cursor stops = map.getContentResolver().query(MobileTicketContent.DBbus_stop.CONTENT_URI, null, null, null, null)) {
            while (stops.moveToNext()) {
                String stop = stops.getString(stops.getColumnIndex("name"));
                assertEquals(stop, 1, Collections.frequency(titles, stop));
            }
        }
    }

    static GoogleMap googleMap(Activity_Map map) {
        // getMap on the SupportMapFragment in map_container returns the map the activity draws on.
        return ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map_container)).getMap();
    }

    /** Taps the stop's marker, then the info window's button, where the map draws the window above the marker. */
    static void pick(Activity map, GoogleMap googleMap, String stop, int button) {
        // The last marker whose title equals the stop is used; if none matches, marker stays null
        // and is passed to clickMarker as is.
        Marker marker = null;
        for (Marker candidate : googleMap.getMarkers()) {
            if (stop.equals(candidate.getTitle())) marker = candidate;
        }
        googleMap.clickMarker(marker);
        AppStart.settle(map);
        ViewGroup wrapper = (ViewGroup) map.findViewById(R.id.map_relative_layout);
        // The info window layout is inflated and laid out on its own only to learn its size and
        // the button's offset inside it.
        View window = map.getLayoutInflater().inflate(R.layout.info_window_map_bus_stop, null);
        window.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        View target = window.findViewById(button);
        int[] inWindow = new int[2];
        // Adds each view's left and top from the button up to the window root, giving the button's
        // offset within the window.
        for (View v = target; v != window; v = (View) v.getParent()) {
            inWindow[0] += v.getLeft();
            inWindow[1] += v.getTop();
        }
        Point anchor = googleMap.getProjection().toScreenLocation(marker.getPosition());
        // The window is centred over the marker's screen point with its bottom on that point. So x
        // is the anchor minus half the window width, plus the button offset and half the button
        // width. For example, anchor 300, window 200 wide and a button at 20 that is 60 wide give
        // 300 - 100 + 20 + 30 = 250.
        float x = anchor.x - window.getWidth() / 2f + inWindow[0] + target.getWidth() / 2f;
        float y = anchor.y - window.getHeight() + inWindow[1] + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP 50 ms later at the same point form one tap, dispatched to the map's
        // wrapping layout.
        wrapper.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        wrapper.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppStart.settle(map);
    }
}
