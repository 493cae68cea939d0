/*
 * Shows a map where the user picks a from and a to end for a trip, each either a bus stop marker
 * or a fare zone polygon, and then returns them to the caller or opens ticket purchase. Bus stops
 * come from a content-provider loader and become hidden markers through a background task. Zones
 * are parsed from a bundled KML asset and then drawn by a second task that publishes each zone to
 * the UI thread. The action-bar spinner and the zoom level choose which layer is visible, and
 * every such change goes through applySelectionMode. The chosen ends live in a SelectedRoute,
 * which drives the zone highlight, the from/to text views and the purchase menu item.
 */
package no.dalletro.mobileticket.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ekito.simpleKML.Serializer;
import com.ekito.simpleKML.model.Coordinate;
import com.ekito.simpleKML.model.Coordinates;
import com.ekito.simpleKML.model.Document;
import com.ekito.simpleKML.model.Feature;
import com.ekito.simpleKML.model.Kml;
import com.ekito.simpleKML.model.Placemark;
import com.ekito.simpleKML.model.Polygon;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.dalletro.android.toolbox.RR_UIUtils;
import no.dalletro.android.widget.MapWrapperLayout;
import no.dalletro.android.widget.OnInfoWindowChildViewTouchListener;
import no.dalletro.application.RRMem;
import no.dalletro.mobileticket.config.AppConfig;
import no.dalletro.mobileticket.data.model.BusStop;
import no.dalletro.mobileticket.data.model.Product;
import no.dalletro.mobileticket.data.model.Zone;
import no.dalletro.mobileticket.data.provider.MobileTicketContent;
import no.dalletro.mobileticket.data.provider.util.ProviderCriteria;
import no.dalletro.mobileticket.helpers.UiHelper;
import no.dalletro.mobileticket.toolbox.CrashlyticsManager;
import no.dalletro.togital.app.R;
import no.dalletro.util.RRDbHandling;

/**
 * Implements the loader callbacks for the bus stop query, the spinner callback for mode changes
 * and map clicks for zone hit-testing.
 */
public class Activity_Map extends BaseActivity implements LoaderManager.LoaderCallbacks, ActionBar.OnNavigationListener,
  GoogleMap.OnMapClickListener {

  private final static int NO_INDEX = -1;
  private final static int PLAY_SERVICES_REQUEST_CODE = 9000;
	/**
	 * Zoom the camera moves to when the bus stop layer is shown.
	 */
	private static final float BUS_STOP_ZOOM = 14.5f;
	/**
	 * Zoom level that splits the two layers: at or below it the camera listener switches to zones,
	 * above it to bus stops.
	 */
	private static final float ZONE_ZOOM_THRESHOLD = 13.0f;
	/**
	 * Lowest zoom allowed; the camera listener snaps back to the default centre at this zoom when
	 * the user goes below it.
	 */
	private static final float MIN_ZOOM = 10.0f;

	/**
	 * Modes equal positions in the spinner built in onCreate, so the item position is used
	 * directly as the mode, and MODE_BUS_STOPS doubles as the loader id; MODE_SAVED_SELECTION has
	 * no spinner entry.
	 */
	private static final int MODE_ZONES = 0;
	private static final int MODE_BUS_STOPS = 1;
	private static final int MODE_FROM_STOPS = 2;
	private static final int MODE_TO_STOPS = 3;
	private static final int MODE_ALL_STOPS = 4;
	private static final int MODE_SAVED_SELECTION = 5;
	/**
	 * Indexes for SelectedRoute ends; SelectedRoute.getZoneId treats 0 as from and any other value
	 * as to.
	 */
	private static final int DIRECTION_FROM = 0;
	private static final int DIRECTION_TO = 1;
	private static final String LOG_TAG = Activity_Map.class.getSimpleName();
	private static final String STATE_MODE_KEY = null;
	private GoogleMap map;
	/**
	 * Set while LoadBusStopsFromCursor runs, so MODE_BUS_STOPS does not start the loader again
	 * meanwhile.
	 */
	private boolean loadingStops;
	/**
	 * Set while DrawZonesTask runs, so loadZones does not start a second draw.
	 */
	private boolean loadingZones;
	
	Handler handler;
	/**
	 * True from onResume until zones are drawn; new zone markers and polygons take it as their
	 * visibility, and bus stop mode hides zones only once it is false.
	 */
	private boolean needsRedraw;
	private TextView fromDirectionView;
	private TextView toDirectionView;
	private View resetFromButton;
	private View resetToButton;
	private Button fromButton;
	private Button toButton;
    private MapWrapperLayout mapWrapper;
	/**
	 * Collects the positions of stops shown by the from, to and all-stops modes so the camera can
	 * fit them; reset to null on each applySelectionMode call, so null afterwards means no stop
	 * was shown.
	 */
	private LatLngBounds.Builder boundsBuilder;
	private MenuItem purchaseMenuItem;
	private BusStop fromStop;
	private BusStop toStop;
    private Zone fromZone;
    private Zone toZone;
	private boolean keepMapState;
    LayoutInflater inflater;
    BitmapDescriptor greenIcon;
    BitmapDescriptor orangeIcon;
    BitmapDescriptor blueIcon;
    Runnable refreshRunnable;

    /**
     * One entry per drawn zone, pairing its polygon with its label marker; cleared in clearMap and
     * filled again by DrawZonesTask.
     */
    ArrayList<ZoneMarker> zoneMarkers;
	ActionBar actionBar;
	SpinnerAdapter spinnerAdapter;
    List<Polygon> polygons;
    protected Projection projection;
    public boolean parsingKml;
    /**
     * Touch slop in pixels for the info window buttons, set to 48 dp in onCreate.
     */
    private int touchSlop = -1;
    /**
     * Holds both chosen ends as markers; all endpoint state is read back through it.
     */
    SelectedRoute selectedRoute = new SelectedRoute();

    /** When started from tools, the purchase action opens the ticket purchase screen instead of returning a result */
    boolean startedFromTools = false;
    /**
     * Read from the intent and passed back unchanged in the result.
     */
    int selectedDirection = -1;
    /** Show buttons for selecting FROM/TO in InfoWindow */
    boolean selectingDirection = true;
    /**
     * Maps each bus stop marker to its stop; a marker missing here is a zone label, which is how
     * the click handlers tell the two apart.
     */
    HashMap<Marker, BusStop> markerStops = new HashMap<Marker, BusStop>();
    private boolean showHomeUp = false;
    private boolean showMenu = true;
    private boolean showTitle = false;
    private boolean showSubtitle = false;
    /**
     * Stop id from the intent; while it is not NO_INDEX, spinner choices and zoom-driven layer
     * switches are suppressed, until onStopsLoaded resets it.
     */
    private int preselectedStopId = -1;
    private float initialZoom = MIN_ZOOM;
    /**
     * Last camera zoom seen, so the camera listener can tell a zoom change from a pan.
     */
    private float currentZoom = initialZoom;
    /**
     * Set when the zoom changes, cleared at the start of each applySelectionMode call.
     */
    protected boolean userZoomed = false;
    private int selectedMode = 0;
    /**
     * Asset names without folder or extension; ParsingTask opens kml/<name>.kml for each, and only
     * the first parsed document is drawn.
     */
    String[] kmlNames = new String[] {"soner_agder"};
    /**
     * Null until ParsingTask finishes; loadZones uses that to choose between parsing and drawing.
     */
    private ArrayList<Kml> kmlDocuments = null;
    /**
     * Outline colours for unselected and selected zones; the two widths below are in dp until
     * onCreate converts them to pixels.
     */
    private int zoneColor = 0xff808080;
    private int selectedZoneColor = 0xff333333;
    private float zoneStrokeWidth = 2f;
    private float selectedStrokeWidth = 4f;
    private boolean ticketView = false; // set when started with a non-empty "ticket_view" extra

	@Override
	public void onLoadFinished(android.support.v4.content.Loader loader, Object o) {
		onCursorLoaded(loader, (Cursor) o);
	}

    @Override
    public void onCreate(Bundle bundle) {
		// Window features must be requested before the content view is set, so this comes ahead of
		// super.onCreate and setContentView.
		supportRequestWindowFeature(5);
		
        super.onCreate(bundle);
		
        // The two layouts use different map fragment ids; initMap tries both.
        if (RR_UIUtils.isHoneycombOrLater()) {
            setContentView(R.layout.activity_map);
        }
        else {
            setContentView(R.layout.activity_map_pre_11);
        }

      actionBar = UiHelper
        .setupActionBarWithAllOptions(this, showHomeUp, showMenu, showTitle, showSubtitle);
        if (getSupportActionBar() != null) {
          getSupportActionBar().setIcon(
            ContextCompat.getDrawable(this, R.drawable.ic_action_map));
        }

      actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

      // Item order must match MODE_ZONES through MODE_ALL_STOPS, since the chosen position is used
      // as the mode.
      String[] items =
        new String[] { "Soner", "Holdeplasser", "Mest valgte fra", "Mest valgte til", "Alle sist valgte" };
      spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
        items);
      actionBar.setListNavigationCallbacks(spinnerAdapter, this);

      // Converts the dp stroke widths to pixels once; buildZones and ZoneMarker.setSelected read
      // the converted values.
      zoneStrokeWidth =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, zoneStrokeWidth, getResources()
          .getDisplayMetrics());
      selectedStrokeWidth =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, selectedStrokeWidth, getResources()
          .getDisplayMetrics());
      touchSlop =
        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources()
          .getDisplayMetrics());

      handler = new Handler();
		
      // These extras preselect ends: the stop objects are matched by busStopWsId as stop markers
      // are added, and the zone objects by zone id as zone polygons are drawn.
      selectedDirection = getIntent().getIntExtra("selected_direction", selectedDirection);
		preselectedStopId = getIntent().getIntExtra(
                "no.dalletro.mobileticket.AKT.selectedBusStop", -1);
		
		startedFromTools = getIntent().getBooleanExtra("started_from_tools", false);

      fromStop = getIntent().getParcelableExtra(
        "intent_bus_stop_object_FROM");
      toStop = getIntent().getParcelableExtra(
        "intent_bus_stop_object_TO");
      fromZone = getIntent().getParcelableExtra(
        "intent_travel_object_from");
      toZone = getIntent().getParcelableExtra(
        "intent_travel_object_to");
        // A present but empty ticket_view extra leaves ticketView false.
        if (getIntent().hasExtra("ticket_view") && !TextUtils.isEmpty(getIntent().getStringExtra("ticket_view")))
            ticketView = true;
        zoneMarkers = new ArrayList<ZoneMarker>();
        // Without Play services an error dialog is shown and initMap is skipped, so map stays
        // null.
        if (checkPlayServices()) {
            initMap();
        }
        if (bundle != null)
        {
            // Restores the spinner mode; onResume selects it in the action bar.
            selectedMode = bundle.getInt(STATE_MODE_KEY);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
		// Marks that zones must come back visible, since onPause may have cleared the map.
		needsRedraw = true;

		// Loader id 1 equals MODE_BUS_STOPS, so onCursorLoaded routes the cursor into that mode
		// and the stops become markers.
		getSupportLoaderManager().initLoader( 1, null, this);
		actionBar.setSelectedNavigationItem(selectedMode);

        // Parses the KML on the first resume, or redraws the zones from the parsed documents after
        // clearMap emptied zoneMarkers.
        loadZones();

    }

	@Override
	protected void onPause() {
        // Removes all markers and polygons so they are rebuilt on resume.
        if (!keepMapState) {
            clearMap();
        }

		super.onPause();
	}
    @Override
    protected void onSaveInstanceState(Bundle savedState) {
        savedState.putInt(STATE_MODE_KEY, selectedMode);
        super.onSaveInstanceState(savedState);
    }

	/**
	 * Empties the map and both marker collections and resets loadingStops so bus stop mode can
	 * load again; SelectedRoute keeps its markers after this.
	 */
	private void clearMap() {
		if (map != null) {
			map.clear();
		}
		if (markerStops != null) {
			markerStops.clear();
		}
        if (zoneMarkers != null)
            zoneMarkers.clear();
        loadingStops = false;
	}

	// Adds a marker to the map
	private void addBusStopMarker(BusStop busStop) {
		if (markerStops == null)
			markerStops = new HashMap<Marker, BusStop>();

		MarkerOptions options = createStopOptions(busStop);

		Marker marker = map.addMarker(options);
		marker.setVisible(false);
        if (fromStop != null) {
            if (fromStop.busStopWsId == busStop.busStopWsId) {
                // from
                selectedRoute.setStop(DIRECTION_FROM, marker, true);
                updateRouteViews();
            }
        }

		if (toStop != null) {
			if (toStop.busStopWsId == busStop.busStopWsId) {
				// to
                selectedRoute.setStop(DIRECTION_TO, marker, true);

                updateRouteViews();
			}
		}

		// The marker stops hashmap contains all busstops out there, used to hide/show the
		// different categories of busstops
		if (!markerStops.containsKey(marker))
			markerStops.put(marker, busStop);

	}

	/**
	 * Returns the marker's position so callers can show a marker and add it to the bounds in one
	 * step.
	 */
	private LatLng setMarkerShown(Marker marker, boolean show) {
		marker.setVisible(show);
        return marker.getPosition();
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// While a preselected stop is pending, the choice is not stored and mode 5 is applied,
		// which the switch in applySelectionMode passes over.
		if (preselectedStopId != NO_INDEX) {
			applySelectionMode(MODE_SAVED_SELECTION, null);
		}
		else {
			selectedMode = itemPosition;
			applySelectionMode(itemPosition, null);
		}
		return true;
	}

  /**
   * Finds the map fragment under either layout's id, then wires the reset buttons, map settings,
   * the camera listener and the marker listeners, finishing the activity when the fragment gives
   * no map.
   */
  public void initMap() {
    SupportMapFragment mapFragment =
        (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_container);
    if (mapFragment == null) {
      mapFragment =
          (SupportMapFragment) getSupportFragmentManager().findFragmentById(
              R.id.map_container_pre11);
    }

    map = mapFragment.getMap();
    mapWrapper =
            (MapWrapperLayout) findViewById(R.id.map_relative_layout);
    attachMapWrapper(map, 92);


		if (map == null) {
			showCroutonWithId(getString(R.string.error_could_not_load_the_map), Style.ALERT, R.id.crouton);
			finish();
			return;
		}

		// The reset buttons clear one end by selecting a null marker and stay invisible until
		// updateRouteViews finds that end set.
		fromDirectionView = (TextView) findViewById(R.id.textView_from_direction_value);
		toDirectionView = (TextView) findViewById(R.id.textView_to_direction_value);
		resetFromButton = findViewById(R.id.button_reset_from_direction);
		resetFromButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectDirectionStop(DIRECTION_FROM, null);
			}
		});
		resetToButton = findViewById(R.id.button_reset_to_direction);
		resetToButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectDirectionStop(DIRECTION_TO, null);
			}
		});
		
		resetFromButton.setVisibility(View.INVISIBLE);
		resetToButton.setVisibility(View.INVISIBLE);

		if (RR_UIUtils.isHoneycombOrLater()) {
			// Move the map controls to the bottom right
			View mapControls = (View) mapFragment.getView().findViewById(0x1);
			if (mapControls != null) {
				if (mapControls.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
					RelativeLayout.LayoutParams zoomControlParams = (RelativeLayout.LayoutParams) mapControls.getLayoutParams();
					zoomControlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					zoomControlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
							16f, getResources().getDisplayMetrics());
					int padding_bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
							104f, getResources().getDisplayMetrics());
					zoomControlParams.setMargins(padding, padding, padding, padding_bottom);
				}

			}
		}
		map.setOnMapClickListener(this);
		map.setMyLocationEnabled(true);
		map.setTrafficEnabled(true);
		map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		map.setIndoorEnabled(true);
        // Stores each location fix in the shared RRMem instance.
        map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

            @Override
            public void onMyLocationChange(Location location) {
                RRMem.getInstance().location = location;

            }
        });

        // Starts at the default centre at exactly the threshold zoom, which counts as the zone
        // side of the switch below.
        map.moveCamera(
				CameraUpdateFactory.newLatLngZoom(AppConfig.DEFAULT_MAP_CENTER,
						ZONE_ZOOM_THRESHOLD));
		// Switches the layer when the zoom crosses ZONE_ZOOM_THRESHOLD and keeps the zoom at or
		// above MIN_ZOOM.
		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				Log.d("Zoom", "Zoom: " + cameraPosition.zoom);
				// A pan keeps the zoom equal, so only a real zoom change marks userZoomed.
				if (currentZoom != cameraPosition.zoom) {
                    userZoomed = true;
				}
				currentZoom = cameraPosition.zoom;

                // For example, zooming from 14.5 to 12.8 in bus stop mode selects the zone spinner
                // item, and from 12.0 to 13.4 in zone mode selects the bus stop item; neither
                // happens while a preselected stop is pending.
                if (userZoomed) {
                    // User has just zoomed out
                    if (currentZoom <= ZONE_ZOOM_THRESHOLD
                            && selectedMode == MODE_BUS_STOPS && preselectedStopId == NO_INDEX) {
                        actionBar.setSelectedNavigationItem(MODE_ZONES);

                        if (AppConfig.isDebug()) {
                            Toast.makeText(Activity_Map.this, "Zoom Zones: " + cameraPosition.zoom,
                                    Toast.LENGTH_SHORT).show();
                        }
                        attachMapWrapper(map, 92); // Soner
                    }
                    // User has just zoomed in
                    else
                        if (currentZoom > ZONE_ZOOM_THRESHOLD
                                && selectedMode == MODE_ZONES && preselectedStopId == NO_INDEX) {
                            actionBar.setSelectedNavigationItem(MODE_BUS_STOPS);
                            if (AppConfig.isDebug()) {
                                Toast.makeText(Activity_Map.this,
                                        "Zoom BUS STOP: " + cameraPosition.zoom, Toast.LENGTH_SHORT)
                                        .show();
                            }
                            attachMapWrapper(map, 68); // Holdeplasser
                        }
                }
                // Below 10 the camera jumps back to the default centre at zoom 10, so the view
                // also recentres.
                if (cameraPosition.zoom < MIN_ZOOM) {
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(
							AppConfig.DEFAULT_MAP_CENTER, MIN_ZOOM));
				}

			}
		});
		// Add listeners
		setMapListeners();

	}

	/**
	 * Applies a display mode: zones show the polygons and sync their highlight with SelectedRoute,
	 * bus stops show every stop marker, and the from, to and all-stops modes show only stops with
	 * a count above zero and fit the camera to them. With a cursor, bus stop mode loads stops from
	 * it instead of toggling markers.
	 */
	@SuppressLint("NewApi")
	private void applySelectionMode(int mode, Cursor busStopCursor) {
        // Cleared so the zoom checks below treat this call as a mode change rather than a user
        // zoom.
        userZoomed = false;
		boundsBuilder = null;

		switch (mode) {
            case MODE_ZONES:
                if (markerStops != null) {
                    // Hide all bus stops
                    for (Marker marker: markerStops.keySet()) {
                        setMarkerShown(marker, false);
                    }
                }

                // Stop markers chosen as route ends stay visible on top of the zones.
                if (selectedRoute == null)
                    selectedRoute = new SelectedRoute();
                else {
                    if (selectedRoute.hasFromMarker() && selectedRoute.isFromStop())
                        setMarkerShown(selectedRoute.fromMarker, true);
                    if (selectedRoute.hasToMarker() && selectedRoute.isToStop())
                        setMarkerShown(selectedRoute.toMarker, true);
                }

                if (selectedRoute.hasStopFromList())
                    attachMapWrapper(map, 72);

                // Zones exist only after ParsingTask and DrawZonesTask have both finished; until
                // then loadZones starts whichever comes next.
                if (kmlDocuments != null && kmlDocuments.size() > 0) {
                    if (zoneMarkers != null && zoneMarkers.size() > 0) {
                        showCroutonWithId(getString(R.string.choose_zones), Style.INFO, R.id.crouton);

                        int size = zoneMarkers.size();
                        for (int i = 0; i < size; i++) {
                            ZoneMarker zoneMarker = zoneMarkers.get(i);
                            zoneMarker.marker.setVisible(true);
                            zoneMarker.polygon.setVisible(true);

                            // A zone is highlighted when its id equals the snippet of either route
                            // marker; a stop marker's snippet is its zone id, so choosing a stop
                            // highlights the zone it lies in.
                            if (selectedRoute != null) {
                                zoneMarker.setSelected(false);
                                if (selectedRoute.hasFromMarker() && selectedRoute.getZoneId(DIRECTION_FROM).equals(zoneMarker.getZoneId()))
                                    zoneMarker.setSelected(true);

                                if (selectedRoute.hasToMarker() && selectedRoute.getZoneId(DIRECTION_TO).equals(zoneMarker.getZoneId()))
                                    zoneMarker.setSelected(true);
                            }
                            else
                                zoneMarker.setSelected(false);
                        }

                        // userZoomed was cleared at the start of this call, so the camera zooms to
                        // 13 - 2 = 11 here.
                        if (!userZoomed || ((int) currentZoom > ZONE_ZOOM_THRESHOLD && preselectedStopId == NO_INDEX))
                            map.animateCamera(CameraUpdateFactory
                                    .zoomTo(ZONE_ZOOM_THRESHOLD - 2));

                    } else {
                        loadZones();
                    }
                } else {
                    loadZones();

                }
                break;
            case MODE_BUS_STOPS:
                // Hide Zone markers
                if (busStopCursor == null && markerStops.size() > 0) {
                    // Zones are hidden only after DrawZonesTask has cleared needsRedraw.
                    if (!needsRedraw && zoneMarkers != null && zoneMarkers.size() > 0) {
                        int size = zoneMarkers.size();
                        for (int i = 0; i < size; i++) {
                            ZoneMarker zoneMarker = zoneMarkers.get(i);
                            zoneMarker.marker.setVisible(false);
                            zoneMarker.polygon.setVisible(false);

                        }
                    }

                    // Show all bus stops
                    for (Marker marker: markerStops.keySet()) {
                        setMarkerShown(marker, true);
                    }

                    showCroutonWithId("Velg holdeplasser", Style.INFO, R.id.crouton);
                    // As in zone mode, the cleared userZoomed makes this zoom to 14.5.
                    if (!userZoomed
                            || ((int) currentZoom < ZONE_ZOOM_THRESHOLD && preselectedStopId == NO_INDEX))
                        map.animateCamera(CameraUpdateFactory.zoomTo(BUS_STOP_ZOOM));

                } else if (busStopCursor != null && map != null) {
                    // From Honeycomb on, AsyncTask.execute runs tasks one at a time, so the thread
                    // pool lets stop loading run beside the KML tasks.
                    if (RR_UIUtils.isHoneycombOrLater()) {
                        new LoadBusStopsFromCursor().executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR, busStopCursor);
                    } else {
                        new LoadBusStopsFromCursor().execute(busStopCursor);
                    }
                } else if (map != null && !loadingStops) {

                    // The loader id is the mode, 1, which onCreateLoader maps to the bus stop
                    // query.
                    getSupportLoaderManager().initLoader(mode, null, this);
                }
                break;
            case MODE_FROM_STOPS:
                if (markerStops != null) {
                    for (Map.Entry<Marker, BusStop> entry : markerStops.entrySet()) {
                        BusStop busStop = entry.getValue();
                        Marker marker = entry.getKey();


                        // Only stops with a from count above zero are shown, each widening the
                        // bounds; when no stop qualifies, boundsBuilder stays null and a message
                        // is shown.
                        if (busStop.favCounterFrom > 0) {
                            if (boundsBuilder == null)
                                boundsBuilder = new LatLngBounds.Builder();
                            boundsBuilder.include(setMarkerShown(marker, true));
                        } else {
                            setMarkerShown(marker, false);
                        }
                    }
                    if (boundsBuilder == null) {
                        showCroutonWithId("Ingen holdeplasser valgt", Style.INFO, R.id.crouton);
                    }

                } else {
                    applySelectionMode(MODE_BUS_STOPS, busStopCursor);
                }

                break;
            case MODE_TO_STOPS:
                if (markerStops != null) {
                    for (Map.Entry<Marker, BusStop> entry : markerStops.entrySet()) {
                        BusStop busStop = entry.getValue();
                        Marker marker = entry.getKey();
                        if (busStop.favCounterTo > 0) {
                            if (boundsBuilder == null)
                                boundsBuilder = new LatLngBounds.Builder();
                            boundsBuilder.include(setMarkerShown(marker, true));
                        } else {
                            setMarkerShown(marker, false);
                        }
                    }
                    if (boundsBuilder == null) {
                        showCroutonWithId("Ingen holdeplasser valgt", Style.INFO, R.id.crouton);
                    }
                } else {
                    applySelectionMode(MODE_BUS_STOPS, busStopCursor);
                }

                break;
            case MODE_ALL_STOPS:
                if (markerStops != null) {
                    for (Map.Entry<Marker, BusStop> entry : markerStops.entrySet()) {
                        BusStop busStop = entry.getValue();
                        Marker marker = entry.getKey();
                        // A stop counts when either counter is above zero; both branches do the
                        // same thing.
                        if (busStop.favCounterFrom > 0) {
                            if (boundsBuilder == null)
                                boundsBuilder = new LatLngBounds.Builder();
                            LatLng latlng = setMarkerShown(marker, true);
                            boundsBuilder.include(latlng);
                        } else if (busStop.favCounterTo > 0) {
                            if (boundsBuilder == null)
                                boundsBuilder = new LatLngBounds.Builder();
                            LatLng latlng = setMarkerShown(marker, true);
                            boundsBuilder.include(latlng);
                        } else {
                            setMarkerShown(marker, false);
                        }
                    }
                    if (boundsBuilder == null) {
                        showCroutonWithId("Ingen holdeplasser valgt", Style.INFO, R.id.crouton);
                    }
                } else {
                    applySelectionMode(MODE_BUS_STOPS, busStopCursor);
                }

                break;
            default:
                break;
        }
		// Fits the camera around every stop shown above with 50 dp padding; bus stop mode keeps
		// its own zoom instead.
		if (boundsBuilder != null && mode != MODE_BUS_STOPS) {
			LatLngBounds bounds = boundsBuilder.build();

			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					50, getResources().getDisplayMetrics());

      map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));

		}

	}

    /**
     * Starts ParsingTask when no KML is parsed yet, otherwise DrawZonesTask on the first document
     * when neither task runs; the flags stop duplicate tasks when onResume and mode changes call
     * this close together.
     */
    private void loadZones() {
        if (map == null)
            return;
        if (kmlDocuments == null && !parsingKml)
            new ParsingTask().execute(kmlNames);
        else if (!loadingZones && !parsingKml)
            new DrawZonesTask().execute(kmlDocuments.get(0));
    }

    /**
     * Binds the map to the wrapper layout, which also receives the open info window in
     * getInfoContents.
     */
    private void attachMapWrapper(GoogleMap map, int searchBarHeight) {
        mapWrapper.init(map);
    }

	private void setMapListeners() {

		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {

				// Returning false keeps the map's default marker handling, which centres the
				// marker and opens its info window.
				return false;
			}
		});

		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker clickedMarker) {
				// A marker not in markerStops is a zone label. Tapping a stop's window while
				// selecting asks the user to use the from/to buttons, while tapping a zone's
				// window sets that zone as both from and to.
				BusStop busStop = markerStops.get(clickedMarker);
				if (!selectingDirection) {
					if (clickedMarker != null)
						clickedMarker.hideInfoWindow();
				} else if (busStop != null) {
					Context applicationContext = Activity_Map.this;
					showCroutonWithId(applicationContext
							.getString(R.string.error_bus_stop_choose_direction),
							Style.ALERT, R.id.crouton);
				} else {
					selectDirectionStop(DIRECTION_FROM, clickedMarker);
					selectDirectionStop(DIRECTION_TO, clickedMarker);
				}
			}
		});

		map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

			@Override
			public View getInfoWindow(Marker marker) {
                // Null keeps the default window frame; only the contents below are custom.
                return null;

			}

			@Override
			public View getInfoContents(Marker marker) {
				if (inflater == null) {
					inflater = getLayoutInflater();
				}
				View v = inflater.inflate(R.layout.info_window_map_bus_stop,
						null);
				TextView selectView = (TextView) v
						.findViewById(R.id.textview_choose);
				final ViewGroup buttonsLayout = (ViewGroup) v
						.findViewById(R.id.buttons_container);

				// The map draws the info window as a still image, so plain click listeners on its
				// buttons would not fire; the touch listener confirms presses within touchSlop,
				// and each button carries the marker as its tag to know which window it belongs
				// to.
				if (selectingDirection) {
					buttonsLayout.setVisibility(View.VISIBLE);
					fromButton = (Button) v.findViewById(R.id.button_from);
					fromButton.setTag(marker);
					fromButton
							.setOnTouchListener(new OnInfoWindowChildViewTouchListener(
									fromButton, touchSlop) {

								@Override
								protected void onClickConfirmed(View child) {
									Marker marker = (Marker) child.getTag();
									selectDirectionStop(DIRECTION_FROM, marker);

								}
							});
					toButton = (Button) v.findViewById(R.id.button_to);
					toButton.setTag(marker);
					toButton.setOnTouchListener(new OnInfoWindowChildViewTouchListener(
							toButton, touchSlop) {

						@Override
						protected void onClickConfirmed(View child) {
							Marker marker = (Marker) child.getTag();
							selectDirectionStop(DIRECTION_TO, marker);

						}
					});
				} else {
					buttonsLayout.setVisibility(View.GONE);
					selectView.setVisibility(View.GONE);
				}
				// Fetching the title from the marker
				TextView titleTextView = (TextView) v
						.findViewById(R.id.textView_info_text);
				String title = marker.getTitle();
				titleTextView.setText(title);


				// Hand the info window to the map wrapper so the touch
				// handling can reach it
				mapWrapper.setMarkerWithInfoWindow(marker, v);

				// Tag the marker so we know which marker was selected on the
				// on touch events
				v.setTag(marker);

				return v;

			}
		});
	}

	/**
	 * Sets one route end to the clicked marker, or clears it for a null marker, then rebuilds zone
	 * highlights, text views and the menu; picking a stop that already holds the other end swaps
	 * the two ends.
	 */
	private void selectDirectionStop(int index, Marker clickedMarker) {
		int size = zoneMarkers.size();

		BusStop busStop = markerStops.get(clickedMarker);
        if (selectedRoute == null)
            selectedRoute = new SelectedRoute();
        // In zone mode, replacing a stop end with a zone or clearing it hides the old stop marker,
        // which zone mode had kept visible.
        if (busStop == null && selectedMode == MODE_ZONES) {

            if (selectedRoute.hasFromMarker() && selectedRoute.isFromStop() && index == DIRECTION_FROM)
                setMarkerShown(selectedRoute.fromMarker, false);
            if (selectedRoute.hasToMarker() && selectedRoute.isToStop() && index == DIRECTION_TO)
                setMarkerShown(selectedRoute.toMarker, false);
        }
        if (busStop != null) {
            // For example, with stop A as from and B as to, choosing B as from sets to = A and
            // from = B.
            if (selectedRoute.hasToMarker() && selectedRoute.toMarker.equals(clickedMarker) && index == DIRECTION_FROM) {
                selectedRoute.setStop(DIRECTION_TO, selectedRoute.fromMarker, busStop != null);
                selectedRoute.setStop(DIRECTION_FROM, clickedMarker, busStop != null);
            showCroutonWithId(getString(R.string.switched_direction), Style.INFO, R.id.crouton);
        }
        else
            if (selectedRoute.hasFromMarker() && selectedRoute.fromMarker.equals(clickedMarker) && index == DIRECTION_TO) {
                selectedRoute.setStop(DIRECTION_FROM, selectedRoute.toMarker, busStop != null);
                selectedRoute.setStop(DIRECTION_TO, clickedMarker, busStop != null);
                showCroutonWithId(getString(R.string.switched_direction), Style.INFO, R.id.crouton);
            }
            else {
                selectedRoute.clearStop(index);
                selectedRoute.setStop(index, clickedMarker, busStop != null);
            }
        }
        else {
            // A zone marker or null replaces the end directly; with null the end is cleared, since
            // setStop stores the null.
            selectedRoute.clearStop(index);
            selectedRoute.setStop(index, clickedMarker, busStop != null);

        }
		// Rebuilds every zone highlight from scratch, so a zone that lost both ends goes back to
		// unselected.
		for (int i = 0; i < size; i++) {
			ZoneMarker zoneMarker = zoneMarkers.get(i);
			zoneMarker.setSelected(false);
            if (selectedRoute.hasFromMarker() && selectedRoute.getZoneId(DIRECTION_FROM).equals(zoneMarker.getZoneId())) {
                zoneMarker.setSelected(true);
			}
            if (selectedRoute.hasToMarker() && selectedRoute.getZoneId(DIRECTION_TO).equals(zoneMarker.getZoneId())) {
                zoneMarker.setSelected(true);
			}
		}

		updateRouteViews();

		if (clickedMarker != null)
			clickedMarker.hideInfoWindow();

	}

    @SuppressLint("NewApi")
    void updateRouteViews() {

        if (selectedRoute.hasFromMarker()) {
            // A null selected argument asks getZoneColor for the full-strength text colour rather
            // than a fill colour.
            fromDirectionView.setTextColor(getZoneColor(this, selectedRoute.getFromZoneId(), null));
            fromDirectionView.setText(selectedRoute.getFromName());
		} else {
			fromDirectionView.setText("");
		}

        if (selectedRoute.hasToMarker()) {
            toDirectionView.setTextColor(getZoneColor(this, selectedRoute.getToZoneId(), null));
            toDirectionView.setText(selectedRoute.getToName());
		} else {
			toDirectionView.setText("");
		}

        resetFromButton.setVisibility(selectedRoute.hasFromMarker() == true ? View.VISIBLE
                : View.INVISIBLE);
        resetToButton.setVisibility(selectedRoute.hasToMarker() ? View.VISIBLE : View.INVISIBLE);

        boolean hasAnyMarker = selectedRoute.hasAnyMarker();

		if (purchaseMenuItem != null) {

			purchaseMenuItem.setVisible(hasAnyMarker);
            if (ticketView) {
                purchaseMenuItem.setTitle(getResources().getString(android.R.string.ok));
                purchaseMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_action_confirm));
            }
        }
		
		if (RR_UIUtils.isHoneycombOrLater()) {
			invalidateOptionsMenu();
		} else {
			supportInvalidateOptionsMenu();
		}
		
	}

    public void startRefresh() {
        // Reposts itself every 10 seconds
        refreshRunnable = new Runnable() {

            @Override
            public void run() {

                handler.postDelayed(this, 10000);
            }
        };
		handler.post(refreshRunnable);
    }
    public void stopRefresh()
    {
        if(refreshRunnable != null)
        {
            handler.removeCallbacks(refreshRunnable);
        }
    }
    /**
     * Returns true when Play services is ready; otherwise shows the service's own error dialog,
     * when one exists, inside a DialogFragment.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if(resultCode == ConnectionResult.SUCCESS){
            Log.d("Location Updates",
                    "Google Play services is available.");
            return true;
        }
        else{
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_REQUEST_CODE);

            if(errorDialog != null){
                //create a fragment for the error dialog
                ErrorDialogFragment errorFragment = new ErrorDialogFragment();
                //set the dialog for the fragment
                errorFragment.setDialog(errorDialog);
                //show the error dialog in the ErrorDialogFragment
                errorFragment.show(
                        getSupportFragmentManager(), "Location Updates");
            }
            return false;
        }
    }
    /**
     * Wraps the Play services error dialog so the fragment manager shows it.
     */
    public static class ErrorDialogFragment extends DialogFragment {

        private Dialog dialog = null;

        public void setDialog(Dialog dialog)
        {
            this.dialog = dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A recreated fragment has no dialog and removes itself; onCreate of the activity
            // shows a new one.
            if (dialog == null) {
                setShowsDialog(false);
                dismiss();
            }
            return dialog;
        }

    }
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        ProviderCriteria pc = new ProviderCriteria();
        String[] projection = null;
        switch (id) {

            case 1:
            {
                projection = RRDbHandling.BusStopHandling.fullProjection;


                pc.orderBy(MobileTicketContent.DBbus_stop.Columns.WS_ID, false);
            }
            break;
        }


        return new CursorLoader(this, MobileTicketContent.DBbus_stop.CONTENT_URI, projection, pc.getSelection(),
                pc.getSelectionArgs(), pc.getSortOrder());
    }



	public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {
		// Results after finish or without a map are dropped; the loader id doubles as the mode, so
		// id 1 takes the MODE_BUS_STOPS cursor path.
		if (isFinishing() || map == null) {
			return;
		}
		applySelectionMode(loader.getId(), data);
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader loader) {

	}

	/**
	 * The snippet holds the zone id as text, which SelectedRoute and zone highlighting compare
	 * with zone names. Zone 501 gets the green icon, 502, 512 and 522 orange, and others blue; the
	 * icons are created in readStops before any stop is published.
	 */
	private MarkerOptions createStopOptions(BusStop busStop) {
		MarkerOptions options = new MarkerOptions();
		options.position(new LatLng(busStop.latitude, busStop.longitude));
		options.title(busStop.name);
		options.snippet(String.valueOf(busStop.zoneId));
		if (busStop.zoneId == 501)
			options.icon(greenIcon);
		else if (busStop.zoneId == 502
				|| busStop.zoneId == 512
				|| busStop.zoneId == 522)
			options.icon(orangeIcon);
		else {
			options.icon(blueIcon);
		}

		return options;
	}

    /**
     * Places the label near the ring's mean point, shifted in degrees for some zone names, so zone
     * 522 centred at (58.10, 8.00) gets its label at (58.09, 7.94). The title is the placemark
     * snippet and the marker snippet is the zone name, which getZoneId and SelectedRoute read.
     */
    private MarkerOptions createZoneOptions(Placemark placemark, double lat, double lng) {
        MarkerOptions options = new MarkerOptions();

        String zoneName = placemark.getName();
        String zoneDescription = placemark.getSnippet();

        // Offset the label position for some of the zones
        if (zoneName.equals("522"))
            options.position(new LatLng(lat - 0.01, lng - 0.06));
        else if (zoneName.equals("503"))
            options.position(new LatLng(lat - 0.035, lng - 0.02));
        else if (zoneName.equals("501"))
            options.position(new LatLng(lat - 0.005, lng));
        else if (zoneName.equals("505"))
            options.position(new LatLng(lat - 0.025, lng + 0.03));
        else if (zoneName.equals("502"))
            options.position(new LatLng(lat - 0.03, lng + 0.035));
        else if (zoneName.equals("504"))
            options.position(new LatLng(lat - 0.025, lng - 0.04));

        else if (zoneName.equals("507"))
            options.position(new LatLng(lat - 0.01, lng + 0.025));
        else if (zoneName.equals("508"))
            options.position(new LatLng(lat - 0.02, lng));
        else if (zoneName.equals("512"))
            options.position(new LatLng(lat - 0.01, lng));


        else
            options.position(new LatLng(lat, lng));

        options.title(zoneDescription);
        options.snippet(zoneName);
        options.icon(BitmapDescriptorFactory.fromBitmap(
            createLabelBitmap(zoneName, zoneDescription, Color.BLACK)));
        return options;
    }

    /**
     * Draws a 104 by 72 dp label: main text at 32 dp with its baseline 32 dp from the top, sub
     * text at 18 dp with its baseline at 48 dp, both centred; at density 2.0 that is 208 by 144 px
     * with baselines at 64 and 96 px.
     */
    public Bitmap createLabelBitmap(String text, String subText, int color) {

        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32f,
                getResources().getDisplayMetrics());
        float subTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18f,
                getResources().getDisplayMetrics());
        float subTextHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f,
                getResources().getDisplayMetrics());

        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72f,
                getResources().getDisplayMetrics());
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 104f,
                getResources().getDisplayMetrics());

        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap bmp = Bitmap.createBitmap(width, height, conf);
        Canvas canvas = new Canvas(bmp);

        canvas.drawBitmap(bmp, 0, 0, null);
        TextPaint paint = new TextPaint();
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);

        // draw the text horizontally centered
        int xPos = width / 2;

        canvas.drawText(text, xPos, textSize, paint);

        paint.setFakeBoldText(false);
        paint.setTextSize(subTextSize);
        canvas.drawText(subText, xPos, subTextHeight, paint);
        return bmp;
    }

    /**
     * A null selected gives the full-strength colour used for route text; true or false give the
     * _20 or _60 variant used as polygon fill. Zone 501 is green, 502, 512 and 522 orange, any
     * other blue; ZoneMarker passes !selected, so a highlighted zone gets the _60 variant.
     */
    private int getZoneColor(Context context, String zoneId, Boolean selected) {
        int color = context.getResources().getColor(R.color.holo_blue_dark);
        if (selected != null) {
            color = context.getResources().getColor(
                    selected == true ? R.color.holo_blue_dark_20 : R.color.holo_blue_dark_60);
            if (zoneId.equals("501")) {
                color = context.getResources().getColor(
                        selected == true ? R.color.holo_green_dark_20 : R.color.holo_green_dark_60);
            } else if (zoneId.equals("502") || zoneId.equals("512") || zoneId.equals("522")) {
                color = context.getResources().getColor(
                        selected == true ? R.color.holo_orange_dark_20
                                : R.color.holo_orange_dark_60);
            }
        } else {
            if (zoneId.equals("501")) {
                color = context.getResources().getColor(R.color.holo_green_dark);
            } else if (zoneId.equals("502") || zoneId.equals("512") || zoneId.equals("522")) {
                color = context.getResources().getColor(R.color.holo_orange_dark);
            }
        }
        return color;
    }

    @Override
    public void onMapClick(LatLng latLng) {

        // Zones react to taps only below zoom 13.5, so a tap at 13.4 inside a zone opens its
        // label's window and centres the camera on it, while at 13.6 taps are ignored.
        if (zoneMarkers != null && zoneMarkers.size() > 0 && currentZoom < ZONE_ZOOM_THRESHOLD + 0.5f) {
            int size = zoneMarkers.size();
            for (int i = 0; i < size; i++) {

                ZoneMarker zoneMarker = zoneMarkers.get(i);
                if (isInsidePolygon(latLng, zoneMarker.polygon.getPoints())) {

                    zoneMarker.marker.showInfoWindow();
                    map.animateCamera(CameraUpdateFactory.newLatLng(zoneMarker.marker.getPosition()));
                }
            }
        }
    }

    /**
     * Arithmetic mean of the latitudes and longitudes, so (58.0, 8.0) and (58.2, 8.4) give (58.1,
     * 8.2); an empty list divides zero by zero and yields NaN coordinates.
     */
    public static LatLng centroid(List<LatLng> points) {

        double[] centroid = {0.0, 0.0};

        for (int i = 0; i < points.size(); i++) {
            centroid[0] += points.get(i).latitude;
            centroid[1] += points.get(i).longitude;
        }

        int totalPoints = points.size();
        centroid[0] = centroid[0] / totalPoints;
        centroid[1] = centroid[1] / totalPoints;

        return new LatLng(centroid[0], centroid[1]);
    }


    // Ray casting: the point is inside when an odd number of edges is crossed
    private boolean isInsidePolygon(LatLng point, List<LatLng> polygon) {
        boolean oddTransitions = false;
        int count = 0;
        // Only consecutive pairs are tested, so the point list must repeat its first point at the
        // end to close the ring, as KML rings do.
        for (int i = 0; i < polygon.size() - 1; i++) {
            if (crossesEdge(point, polygon.get(i), polygon.get(i + 1))) {
                count++;
            }
        }
        if (count % 2 == 1) {
            return true;
        }
        return oddTransitions;
    }

    /**
     * Despite the names, the "y" variables hold latitude (LatLng.latitude) and the "x" variables hold
     * longitude (LatLng.longitude), for both the nodes and the point, so the test casts a ray along
     * increasing longitude from the point.
     */
    private boolean crossesEdge(LatLng point, LatLng node1, LatLng node2) {
        boolean crossesEdge = false;
        double ynode1 = node1.latitude;
        double ynode2 = node2.latitude;
        double xnode1 = node1.longitude;
        double xnode2 = node2.longitude;
        double xpoint = point.latitude;
        double ypoint = point.longitude;
        // Skips the edge when both ends lie on the same side of the point's latitude or both lie
        // west of the point; an edge ending exactly at the point's latitude is still tested.
        if ((ynode1 > xpoint && ynode2 > xpoint) || (ynode1 < xpoint && ynode2 < xpoint)
                || (xnode1 < ypoint && xnode2 < ypoint)) {
        } else {

            // This is the slope of the edge, in latitude per degree of longitude. For example,
            // nodes at (lat 58.0, lng 8.0) and (lat 58.2, lng 8.4) give 0.2 / 0.4 = 0.5.
            double yintersection = (ynode1 - ynode2) / ((xnode1 - xnode2));
            // This solves the edge's line for the longitude at the point's latitude. With slope
            // 0.5, intercept 58.0 - 8.0*0.5 = 54.0 and point latitude 58.1, it gives (58.1 - 54.0)
            // / 0.5 = 8.2; an edge with equal longitudes is crossed at its longitude. The crossing
            // counts only when this value lies east of the point.
            double xintersection = xnode1 == xnode2 ? xnode1
                    : ((xpoint - (ynode1 + (-(xnode1) * yintersection))) / yintersection);

            if (xintersection > ypoint) {
                crossesEdge = true;
            }
        }
        return crossesEdge;
    }


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Get the menu item.
		if (purchaseMenuItem == null)
			purchaseMenuItem = menu.findItem(R.id.action_menu_purchase_ticket);
        // In ticket view the item reads as OK with a confirm icon instead of purchase.
        if (ticketView) {
            purchaseMenuItem.setTitle(getResources().getString(android.R.string.ok));
            purchaseMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_action_confirm));
        }

		if (selectedRoute != null) {
			boolean isEnabled = selectedRoute.hasAnyMarker();
			// Show or hide the menu item.
			purchaseMenuItem.setVisible(isEnabled);
		} else {
			purchaseMenuItem.setVisible(false);

		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_map, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Home finishes without setting a result.
		case android.R.id.home:
			finish();
			return true;
		case R.id.action_menu_purchase_ticket:
			// Turns each set end into a BusStop from markerStops or a Zone from the zone table,
			// then either returns them or opens purchase, finishing in both cases; with no end the
			// item falls through to the default handling.
			if (selectedRoute != null && selectedRoute.hasAnyMarker()) {
                Zone fromZone = null;
                Zone toZone = null;
				BusStop fromBusStop = null;
				BusStop toBusStop = null;

                if (selectedRoute.hasFromMarker()) {
                    if (selectedRoute.isFromStop()) {
                        fromBusStop = new BusStop();
                        fromBusStop = markerStops.get(selectedRoute.fromMarker);
                    } else {
                        ProviderCriteria pc = new ProviderCriteria();
                        pc.whereEquals(MobileTicketContent.DBzone.Columns.ZONE_ID,
                                selectedRoute.getFromZoneId());
                        fromZone =
                                RRDbHandling.ZoneHandling.cursorToZone(getContentResolver()
                                        .query(MobileTicketContent.DBzone.CONTENT_URI, MobileTicketContent.DBzone.DEFAULT_PROJECTION,
                                                pc.getSelection(), pc.getSelectionArgs(), null));
                        // When the zone table has no matching row, a Zone is built from the
                        // marker, whose snippet must parse as an integer.
                        if (fromZone == null) {
                            fromZone = new Zone();
                            fromZone.name = selectedRoute.getFromName();
                            fromZone.zoneId = Integer.valueOf(
                                    selectedRoute.getFromZoneId());
                        }
                    }
                }

                if (selectedRoute.hasToMarker()) {
                    if (selectedRoute.isToStop()) {
                        toBusStop = new BusStop();
                        toBusStop = markerStops.get(selectedRoute.toMarker);
                    } else {
                        ProviderCriteria pc = new ProviderCriteria();
                        pc.whereEquals(MobileTicketContent.DBzone.Columns.ZONE_ID,
                                selectedRoute.getToZoneId());
                        toZone =
                                RRDbHandling.ZoneHandling.cursorToZone(getContentResolver()
                                        .query(MobileTicketContent.DBzone.CONTENT_URI, MobileTicketContent.DBzone.DEFAULT_PROJECTION,
                                                pc.getSelection(), pc.getSelectionArgs(), null));
                        if (toZone == null) {
                            toZone = new Zone();
                            toZone.name = selectedRoute.getToName();
                            toZone.zoneId = Integer.valueOf(
                                    selectedRoute.getToZoneId());
                        }
                    }
                }

				// The result uses the same extra keys onCreate reads, so a caller can pass them
				// back to reopen the map with the same ends.
				if (!startedFromTools) {
					Intent intentResult = new Intent();
					intentResult.putExtra("intent_bus_stop_object_FROM", fromBusStop);
					intentResult.putExtra("intent_bus_stop_object_TO", toBusStop);

					intentResult.putExtra("intent_travel_object_from", (Parcelable) fromZone);
					intentResult.putExtra("intent_travel_object_to", (Parcelable) toZone);
					intentResult.putExtra("selected_direction", selectedDirection);
					intentResult.putExtra("selected_stop_spinner", getIntent().getIntExtra("selected_stop_spinner", -1));
					setResult(RESULT_OK, intentResult);
				} else {

					// Opened from tools, the purchase screen gets the default ticket product plus
					// the chosen ends.
					ProviderCriteria pc = new ProviderCriteria(MobileTicketContent.DBproduct.CONTENT_URI,
							MobileTicketContent.DBproduct.DEFAULT_PROJECTION);
					pc.whereEquals(MobileTicketContent.DBproduct.Columns.WS_ID,
							AppConfig.defaultTicketType);
					Cursor product_cursor =
                            RRDbHandling.queryWithCriteria(this, pc);

					Product product = RRDbHandling.ProductHandling.cursorToProduct(product_cursor);

					Intent intent = new Intent(this, Activity_Purchase_Ticket_Searchable_Data.class);

					intent.putExtra("chosen_product_object", product);
					intent.putExtra("product_purchase_activity_title",
							getString(R.string.ticket_product_single_ticket_trip_title));

					intent.putExtra("intent_bus_stop_object_FROM", fromBusStop);
					intent.putExtra("intent_bus_stop_object_TO", toBusStop);

					intent.putExtra("intent_travel_object_from", (Parcelable) fromZone);
					intent.putExtra("intent_travel_object_to", (Parcelable) toZone);
					RR_UIUtils.startActivityOrToast(this, intent);

				}

				finish();
				return true;

			}
			break;
		}

		return super.onOptionsItemSelected(item);
	}

    /**
     * Pairs the options built off the UI thread with the Marker and Polygon added later on it;
     * setSelected needs both to be set first.
     */
    class ZoneMarker {

        public boolean selected = false;
        public Marker marker;
        public com.google.android.gms.maps.model.Polygon polygon;
        public MarkerOptions markerOptions;
        public PolygonOptions polygonOptions;
        private Context context;

        public ZoneMarker(Context context, MarkerOptions markerOptions, PolygonOptions polygonOptions) {
            this.context = context;
            this.markerOptions = markerOptions;
            this.polygonOptions = polygonOptions;
        }

        public void setMarker(Marker marker) {
            this.marker = marker;
        }

        public void setPolygon(com.google.android.gms.maps.model.Polygon polygon) {
            this.polygon = polygon;
        }

        /**
         * Renders the label white when selected and black otherwise, and raises the selected
         * polygon's z-index to 1 so its thicker outline draws above neighbouring zones.
         */
        public void setSelected(boolean selected) {
            this.selected = selected;
            BitmapDescriptor descriptor =
                    BitmapDescriptorFactory.fromBitmap(
                            createLabelBitmap(getZoneId(), getZoneName(), selected == true ? Color.WHITE : Color.BLACK));
            marker.setIcon(descriptor);
            polygon.setFillColor(getZoneColor(context, getZoneId(), !selected));
            polygon.setStrokeColor(selected == true ? selectedZoneColor : zoneColor);
            polygon.setStrokeWidth(selected == true ? selectedStrokeWidth : zoneStrokeWidth);
            polygon.setZIndex(selected == true ? 1.0f : 0.0f);

        }

        public boolean isSelected() {
            return selected;
        }

        /**
         * The zone id is the marker snippet, which createZoneOptions fills with the placemark
         * name.
         */
        public String getZoneId() {
            return markerOptions.getSnippet();
        }

        public String getZoneName() {
            return markerOptions.getTitle();
        }

    }

    /**
     * Holds both route ends as markers, each flagged as a stop or a zone; clearStop only drops the
     * marker, and the flag is rewritten by the next setStop.
     */
    class SelectedRoute {
        public Marker fromMarker = null;
        public Marker toMarker = null;
        boolean fromHighlighted = false;
        boolean fromIsStop = false;

        boolean toIsStop = false;

        public SelectedRoute() {
        }

        public void setStop(int stopIndex, Marker marker, boolean isStop) {
            switch (stopIndex) {
                case DIRECTION_FROM:
                    this.fromMarker = marker;
                    fromIsStop = isStop;
                    break;
                case DIRECTION_TO:
                    this.toMarker = marker;
                    toIsStop = isStop;
                    break;
            }
        }

        public void clearStop(int stopIndex) {
            switch (stopIndex) {
                case DIRECTION_FROM:
                    fromMarker = null;
                    break;
                case DIRECTION_TO:
                    toMarker = null;
                    break;
            }
        }

        /**
         * True when no end is set; otherwise compares the from marker with the to marker.
         */
        public boolean differs() {
            if (!hasAnyMarker()) {

                return true;
            }
            return !fromMarker.equals(toMarker);
        }

        public boolean hasStopFromList() {
            return isFromStop() || isToStop();
        }

        public boolean hasFromMarker() {
            return fromMarker != null;
        }

        public boolean hasToMarker() {
            return toMarker != null;
        }

        public String getFromZoneId() {
            // These getters return an empty string for an unset end, unlike getZoneId and getName,
            // which expect the marker to exist.
            return fromMarker == null ? "" : fromMarker.getSnippet();
        }

        public String getFromName() {
            return fromMarker == null ? "" : fromMarker.getTitle();
        }

        public String getToZoneId() {
            return toMarker == null ? "" : toMarker.getSnippet();
        }

        public String getToName() {
            return toMarker == null ? "" : toMarker.getTitle();
        }

        public boolean hasAnyMarker() {
            return fromMarker != null || toMarker != null;
        }

        /**
         * Index 0 reads the from marker and any other index the to marker; callers check
         * hasFromMarker or hasToMarker first.
         */
        public String getZoneId(int index) {
            return index == 0 ? fromMarker.getSnippet() : toMarker.getSnippet();
        }

        public String getName(int index) {
            return index == 0 ? fromMarker.getTitle() : toMarker.getTitle();
        }

        public boolean isFromStop() {
            return fromIsStop;
        }

        public boolean isToStop() {
            return toIsStop;
        }

    }

    /**
     * Turns the placemarks of one parsed KML document into zone options in the background and adds
     * each polygon and label to the map on the UI thread as it is published.
     */
    private class DrawZonesTask extends AsyncTask<Kml, ZoneMarker, Boolean> {
        public DrawZonesTask() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stops loadZones from starting another draw until onZonesDrawn.
            loadingZones = true;
            if (zoneMarkers == null)
                zoneMarkers = new ArrayList<ZoneMarker>();
        }


        /**
         * Runs on the UI thread through onProgressUpdate, where map objects are added; a zone
         * whose numeric id equals the preselected from or to Zone becomes that route end, so the
         * name must parse as an integer.
         */
        protected void addZoneMarkers(ZoneMarker... value) {
            super.onProgressUpdate(value);
            ZoneMarker zoneMarker = value[0];

            Marker marker = map.addMarker(zoneMarker.markerOptions);
            // Visible only while needsRedraw is set; otherwise the zone mode applied in
            // onZonesDrawn makes it visible.
            marker.setVisible(needsRedraw);
            zoneMarker.setMarker(marker);
            com.google.android.gms.maps.model.Polygon zonePolygon = map.addPolygon(zoneMarker.polygonOptions);
            zonePolygon.setVisible(needsRedraw);
            zoneMarker.setPolygon(zonePolygon);

            if (fromZone != null && fromZone.zoneId == Integer.valueOf(zoneMarker.getZoneId()).intValue()) {
                zoneMarker.setSelected(true);
                selectedRoute.setStop(DIRECTION_FROM, marker, false);
                updateRouteViews();
            }
            if (toZone != null && toZone.zoneId == Integer.valueOf(zoneMarker.getZoneId()).intValue()) {
                zoneMarker.setSelected(true);
                selectedRoute.setStop(DIRECTION_TO, marker, false);
                updateRouteViews();
            }
            zoneMarkers.add(zoneMarker);
        }

        /**
         * Runs off the UI thread and only builds options; any exception, such as a feature that
         * isn't a Placemark or a null document, ends the loop and reports failure, keeping the
         * zones published so far.
         */
        protected Boolean buildZones(Kml... kml) {
            Boolean success = false;
            try {
                Document document = (Document) kml[0].getFeature();
                List<Feature> features = document.getFeatureList();

                for (Feature feature : features) {
                    Placemark placeMark = (Placemark) feature;
                    // Only a Placemark whose first geometry is a Polygon becomes a zone; others
                    // are skipped.
                    if (placeMark.getGeometryList().get(0) instanceof Polygon) {

                        Log.d("KML", "KML Placemark PATH: " + placeMark.getName());

                        // get the placemark points
                        Polygon polygon = (Polygon) placeMark.getGeometryList().get(0);
                        Coordinates coordinates =
                                polygon.getOuterBoundaryIs().getLinearRing().getCoordinates();

                        PolygonOptions polygonOptions = new PolygonOptions();
                        double lng = 0, lat = 0;
                        for (Coordinate coordinate : coordinates.getList()) {
                            lng += coordinate.getLongitude();
                            lat += coordinate.getLatitude();
                            polygonOptions.add(new LatLng(coordinate.getLatitude(), coordinate
                                    .getLongitude()));
                        }
                        // The label centre is the mean of the listed ring vertices, so (58.0,
                        // 8.0), (58.2, 8.0), (58.2, 8.4) and (58.0, 8.4) give (58.1, 8.2).
                        int size = coordinates.getList().size();
                        LatLng center = new LatLng(lat / size, lng / size);

                        // New zones start with the unselected fill; ZoneMarker.setSelected changes
                        // it later.
                        polygonOptions.fillColor(getZoneColor(Activity_Map.this, placeMark.getName(), true));
                        polygonOptions.strokeWidth(zoneStrokeWidth);
                        polygonOptions.strokeColor(zoneColor);


                        MarkerOptions markerOptions =
                                createZoneOptions(placeMark, center.latitude, center.longitude);
                        ZoneMarker zoneMarker = new ZoneMarker(Activity_Map.this, markerOptions, polygonOptions);

                        publishProgress(zoneMarker);
                    }
                }
                success = true;
            } catch (Exception e) {
                CrashlyticsManager.reportException(e);
            }

            return success;
        }



        @Override protected Boolean doInBackground(Kml... kmlDocument) {

            return buildZones(kmlDocument);
        }


        @Override protected void onProgressUpdate(ZoneMarker... value) {
            addZoneMarkers(value);
        }

        @Override protected void onPostExecute(Boolean success) {

            onZonesDrawn(success);
        }
        /**
         * Clears both flags before applying zone mode, which now finds zoneMarkers filled and
         * shows and highlights them.
         */
        protected void onZonesDrawn(Boolean success) {

            if (!success) {
                showCroutonWithId(getString(R.string.error_map_could_not_load_zones), Style.ALERT, R.id.crouton);
            }

            needsRedraw = false;
            loadingZones = false;
            applySelectionMode(MODE_ZONES, null);
        }

    }

    /**
     * Reads bus stops from the loader's cursor in the background and adds a hidden marker for each
     * on the UI thread.
     */
    private class LoadBusStopsFromCursor extends AsyncTask<Cursor, BusStop, Boolean> {

        @Override
        protected void onPreExecute() {
            // The progress indicator turned on here is turned off again in
            // onStopsLoaded.
            loadingStops = true;
            setSupportProgressBarIndeterminateVisibility(Boolean.TRUE.booleanValue());
        }


        protected Boolean readStops(Cursor... data) {
            Log.d(LOG_TAG, "Loading busstops...");

            Cursor busStopCursor = data[0];

            // The icons are created before the first stop is published, so createStopOptions has
            // them when the first marker is added.
            greenIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_stop_green);
            blueIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_stop_blue);
            orangeIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_stop_orange);

            boolean success = false;
            if (busStopCursor != null) {

                busStopCursor.moveToFirst();
                // Load busStops from cursor
                while (!busStopCursor.isAfterLast() && !busStopCursor.isClosed()) {

                    BusStop bs = null;
                    try {
                        bs = RRDbHandling.BusStopHandling.cursorToStop(busStopCursor);
                    } catch (Exception e) {

                    }
                    // Marks the first and last rows with 1 in the stop's first and last fields.
                    if (!busStopCursor.isClosed() && busStopCursor.isFirst() && bs != null) {
                        bs.first = 1; // 1 = true
                    }
                    if (!busStopCursor.isClosed() && busStopCursor.isLast() && bs != null) {
                        bs.last = 1;
                    }

                    if (bs != null) {
                        publishProgress(bs);
                    }
                    if (!busStopCursor.isClosed()) {
                        busStopCursor.moveToNext();
                    }
                }

                // Success only means a cursor was given, not that any row converted.
                success = true;
            }
            return success;
        }


        protected void addStopMarker(BusStop... busStop) {
            super.onProgressUpdate(busStop);
            BusStop bs = busStop[0];
            addBusStopMarker(bs);
        }

        protected void onStopsLoaded(Boolean success) {

            setSupportProgressBarIndeterminateVisibility(Boolean.FALSE.booleanValue());
            loadingStops = false;

            if (!success) {
                showCroutonWithId(getString(R.string.error_map_could_not_load_bus_stops),
                        Style.ALERT, R.id.crouton);
            }

            // Ends the preselected-stop phase so spinner choices and zoom switches take effect
            // again.
            preselectedStopId = NO_INDEX;

        }
        @Override
        protected Boolean doInBackground(Cursor... cursors) {
            return readStops(cursors);
        }

        @Override
        protected void onProgressUpdate(BusStop... values) {
            addStopMarker(values);
        }

        @Override protected void onPostExecute(Boolean success) {
            onStopsLoaded(success);
        }

    }

    /**
     * Parses each named KML asset in the background and, when no copy exists yet, writes one into
     * the app's private assets folder.
     */
    private class ParsingTask extends AsyncTask<String, Void, ArrayList<Kml>> {
        private final String tag = "KML";
        Serializer serializer = new Serializer();
        private Kml kmlDocument;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            parsingKml = true;
        }

        protected ArrayList<Kml> parseKml(String... kmlFile) {
            Log.d(tag, "read started");
            ArrayList<Kml> documents = new ArrayList<Kml>();
            InputStream is = null;
            for (int i = 0; i < kmlFile.length; i++) {

                String filename = kmlFile[i];
                // The copy's path is checked here so the write below happens only when no copy
                // exists yet.
                File kmlFile1 = new File(getDir("assets", Context.MODE_PRIVATE), filename);
                try {
                    is = getResources().getAssets().open("kml/" + filename + ".kml");
                    Log.d(tag, "parsing started");

                    // kmlDocument is a field, so a failed parse leaves the previous value, null
                    // for the first name, and that value is added to the list; drawing a null
                    // document later fails inside buildZones and shows the zone error message.
                    kmlDocument = serializer.read(is);
                    Log.d(tag, "parsing done");
                } catch (IOException e) {
                    Log.e(tag, e.getMessage());
                } catch (Exception e) {
                    Log.e(tag, e.getMessage());
                }

                Log.d(tag, "read done");
                if (kmlDocument != null && !kmlFile1.exists()) {
                    Log.d(tag, "write started");
                    File file2 = new File(getDir("assets", Context.MODE_PRIVATE), filename);
                    try {
                        serializer.write(kmlDocument, file2);
                    } catch (Exception e) {
                        Log.e(tag, e.getMessage());
                    }
                    Log.d(tag, "write done");
                }

                documents.add(kmlDocument);

            }
            return documents;
        }

        @Override
        protected ArrayList<Kml> doInBackground(String... kmlFiles) {
            return parseKml(kmlFiles);
        }

        @Override
        protected void onPostExecute(ArrayList<Kml> result) {
            onKmlParsed(result);
        }

        /**
         * Stores the documents and clears the flag first, so loadZones, reached through zone mode,
         * can start DrawZonesTask; in other modes the zones are drawn on the next loadZones call.
         */
        protected void onKmlParsed(ArrayList<Kml> result) {
            kmlDocuments = result;
            parsingKml = false;
            if (selectedMode == MODE_ZONES)
                applySelectionMode(MODE_ZONES, null);
        }

    }
}
