/*
 * Builds a stop-to-stop ticket from the product, line and optional favorite passed in the
 * arguments. It fills the from and to stop spinners through cursor loaders whose ids equal the
 * spinner ids. Each stop pick sends a fee request through the request manager, and when the answer
 * arrives the route's fee_type rows become a list whose counts the user edits and whose total
 * enables the buy button. The ticket, fees, direction, stop orders and pending stop are state
 * shared across the lifecycle callbacks, the loaders, the request callbacks and the row buttons.
 * The calls run in this order: onCreate fills the ticket, onViewCreated builds adapters and tabs,
 * selectDirection restarts the loaders, onStopsLoaded sets selections, onItemSelected requests
 * fees, and onRequestFinished loads and draws them. Buying hands the finished ticket to the host
 * through OnBuyStopStopTicketListener.
 */
package no.dalletro.mobileticket.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.foxykeep.datadroid.requestmanager.Request;

import java.util.ArrayList;

import no.dalletro.application.RRLog;
import no.dalletro.dialogs.ErrorDialogFragment;
import no.dalletro.mobileticket.BaseFragment;
import no.dalletro.mobileticket.config.AppConfig;
import no.dalletro.mobileticket.config.SharedPrefsConfig;
import no.dalletro.mobileticket.data.model.BusStop;
import no.dalletro.mobileticket.data.model.Fee;
import no.dalletro.mobileticket.data.model.Line;
import no.dalletro.mobileticket.data.model.Product;
import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.data.provider.MobileTicketContent;
import no.dalletro.mobileticket.data.provider.MobileTicketContent.DBbus_stop;
import no.dalletro.mobileticket.data.provider.MobileTicketContent.DBfee_type;
import no.dalletro.mobileticket.data.provider.util.ProviderCriteria;
import no.dalletro.mobileticket.data.requestmanager.MobileTicketRequestFactory;
import no.dalletro.mobileticket.dialogs.ConnectionErrorDialogFragment;
import no.dalletro.mobileticket.dialogs.FeeTypeDialog;
import no.dalletro.mobileticket.dialogs.GeneralOkCancelDialog;
import no.dalletro.mobileticket.helpers.UiHelper;
import no.dalletro.togital.app.R;
import no.dalletro.util.RRDbHandling;
import no.dalletro.util.RRLocationUtil;
import no.dalletro.util.RRMessage;

/**
 * Lets the user pick the stops and fee types of a stop-to-stop ticket.
 */
public final class Fragment_Purchase_Stop_Stop extends BaseFragment implements LoaderCallbacks,
        OnClickListener, OnItemSelectedListener, OnCheckedChangeListener,
        ConnectionErrorDialogFragment.ConnectionErrorDialogListener, FeeTypeDialog.OnSelectFeeTypesListener, GeneralOkCancelDialog.OnGeneralDialogCancel, GeneralOkCancelDialog.OnGeneralDialogOk {
    /**
     * Argument key read in onCreate for the starting direction; the value is expected to be
     * DIRECTION_TO or DIRECTION_FROM, because it also picks the tab index and the route.
     */
    public static final String EXTRA_BUS_STOP_DIRECTION = "bus_stop_direction";

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate, so a recreated fragment
     * keeps its ticket and chosen fee counts.
     */
    private static final String STATE_TICKET = "savedStateTicket";
    private static final String STATE_TICKET_TYPES = "savedStateIsTicketTypeArrayList";

    private static final String TAG = Fragment_Purchase_Stop_Stop.class.getSimpleName();

    // Directions
    public static final int DIRECTION_TO = 0, DIRECTION_FROM = 1;

    // Tab constants
    private static final int TAB_TO_AIRPORT_INDEX = 0, TAB_FROM_AIRPORT_INDEX = 1;
    /**
     * Only the field's starting value; onCreate overwrites direction from the arguments, or with
     * DIRECTION_FROM when there are none.
     */
    private static final int DEFAULT_DIRECTION = DIRECTION_TO;

    /**
     * Kept from onCreateView because BusStopCursorAdapter.getDropDownView inflates its rows with
     * it, so drop-downs rely on onCreateView having run.
     */
    private LayoutInflater layoutInflater;

    // Controls
    private Spinner spinnerToBusStop, spinnerFromBusStop;

    private Button addTicketTypeButton;
    private TextView selectedTotalText;

    private TextView cityHeaderText;

    private Button buyButton;
    private LinearLayout roundTripContainer;
    private CheckBox roundTripCheckBox;
    private ImageButton fromGpsButton, toGpsButton, fromMapButton, toMapButton;

    private TabLayout tabLayout;


    // Data
    private Line line;
    /**
     * Chosen fee types with their counts, in table row order; row buttons address entries by
     * index, so any replacement of this list must be followed by refreshFeeList. An empty list
     * tells loadFeeTypes to fill it from the fee table.
     */
    private ArrayList<Fee> fees = new ArrayList<Fee>();
    /**
     * Ticket being built; selectDirection, onItemSelected and the buy click write into it, and it
     * stays null when onCreate bails out early, which onCreateView and onResume test for.
     */
    private Ticket ticket;
    /**
     * Non-null when the screen was opened from a saved favorite; it sets the menu check state,
     * preselects the saved stop in single-spinner mode, seeds fee counts and checks round trip
     * once.
     */
    private Ticket favoriteTicket;
    /**
     * 0 or 1; it is both the tab index and the choice between the to route and the from route.
     */
    private int direction = DEFAULT_DIRECTION;
    /**
     * Web-service id of the fixed end stop that selectDirection looks up for the current route and
     * line.
     */
    private int selectedStopId;

    /**
     * The host activity, cast in onAttach; it receives the ticket when buy is pressed.
     */
    private OnBuyStopStopTicketListener listener;
    private SimpleCursorAdapter toBusStopAdapter;
    private SimpleCursorAdapter fromBusStopAdapter;

    /**
     * Remembers which GPS button was pressed so onLocationFound knows which spinner to move; -1
     * means no button yet, and then a location changes nothing.
     */
    private int gpsButtonId = -1;

    Product product;

    /**
     * Selection arguments for the stop query, in the order route id, line id, product id; for
     * example fromRouteId 5, lineId 2 and product 7 give {"5","2","7"}. They also go to the map
     * screen.
     */
    String[] fromStopArgs, toStopArgs;

    /**
     * Stop to select after the next stop load; onStopsLoaded consumes it and sets it back to null.
     */
    BusStop pendingStop;
    /**
     * String resource ids of the tab titles; the array index is the tab index and so equals the
     * direction.
     */
    private int[] tabTitles;

    MenuItem favoriteMenuItem;

    /**
     * Host as its concrete type, needed for its product field, which supplies the product id and
     * return-ticket flag used throughout.
     */
    Activity_TicketPurchase activity;
    private Context activityContext;


    /**
     * Description dialog opened when a fee title is tapped in the list.
     */
    private GeneralOkCancelDialog infoDialog;

    /**
     * Fails fast when the host does not implement OnBuyStopStopTicketListener, rethrowing
     * ClassCastException with the host's name so buy clicks never reach a missing listener.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            listener = (OnBuyStopStopTicketListener) activity;
        } catch (ClassCastException e) {
            RRLog.logErrorWithException(TAG, "Bad class", e);
            throw new ClassCastException(activity.toString()
                    + " must implement OnBuyListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Leaving here keeps ticket null; onCreateView and onResume check for that and skip their
        // work.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // Without arguments the direction falls back to DIRECTION_FROM, not DEFAULT_DIRECTION.
        direction = getArguments() != null ? getArguments().getInt(
                EXTRA_BUS_STOP_DIRECTION) : DIRECTION_FROM;

        favoriteTicket = getArguments().getParcelable("is_favorite_ticket");

        product = getArguments().getParcelable("chosen_product_object");
        line = getArguments().getParcelable("chosen_line_object");

        // A missing product shows an error message and closes the activity; ticket stays null so
        // later callbacks do nothing.
        if (product == null) {
            RRMessage.show(getActivity(), getString(R.string.dialog_error_title),
                    "Product missing", null);
            getActivity().finish();
            return;
        }

        // Transfer tickets get no round trip, fixed tabs and direction 1, which is DIRECTION_FROM;
        // onCreateView and createTabViews read the two flags set here.
        if (product.typeCode.equalsIgnoreCase("transfer_ticket")) {
            roundTripAllowed = false;
            tabsClickable = false;
            direction = 1;
        }

        // This cast requires the host to be Activity_TicketPurchase; its product supplies the
        // product and return-ticket data.
        activity = (Activity_TicketPurchase) getActivity();
        activityContext = getActivity();


        // With no line in the arguments, the active line for the host's product is looked up; a
        // missing or inactive line closes the activity before any ticket is built.
        if (line == null) {
            line = RRDbHandling.LineHandling.findActiveLineByProduct(activity, activity.product.wsId);
        }
        if (line == null || line.active == 0) {
            Log.d(TAG, "No active line id");
            getActivity().finish();
            return;
        }

        // Restores the ticket and fee counts saved by onSaveInstanceState, so rotation keeps the
        // user's choices.
        if (savedInstanceState != null) {
            ticket = savedInstanceState.getParcelable(STATE_TICKET);

            fees = savedInstanceState.getParcelableArrayList(STATE_TICKET_TYPES);

        }

        // A fresh ticket only when nothing was restored; the line, product, direction and route
        // below are set in both cases.
        if (ticket == null) ticket = new Ticket();

        // pendingId carries the direction, and routeId follows it: DIRECTION_TO takes
        // line.toRouteId, DIRECTION_FROM takes line.fromRouteId.
        ticket.lineId = line.lineId;
        ticket.productId = activity.product.wsId;
        ticket.pendingId = direction;
        switch (direction) {
            case DIRECTION_TO:
                ticket.routeId = line.toRouteId;
                break;
            case DIRECTION_FROM:
                ticket.routeId = line.fromRouteId;
                break;
        }

        // Both argument sets are built once here; onCreateLoader and the map buttons pick one of
        // them by the current direction.
        fromStopArgs = new String[]{String.valueOf(line.fromRouteId), String.valueOf(line.lineId), String.valueOf(product.wsId)};
        toStopArgs = new String[]{String.valueOf(line.toRouteId), String.valueOf(line.lineId), String.valueOf(product.wsId)};

        // Needed for onCreateOptionsMenu to run and show the favorite toggle.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.ticket_purchase, menu);

        // toggle favorite state in menu
        favoriteMenuItem = menu.findItem(R.id.action_menu_save_favorite);

        // The favorite toggle starts checked, with the filled icon, only when the screen was
        // opened from a favorite.
        if (this.favoriteTicket != null) {
            favoriteMenuItem.setChecked(true);
            favoriteMenuItem.setIcon(R.drawable.ic_action_save_favorite);

        } else {
            favoriteMenuItem.setChecked(false);
            favoriteMenuItem.setIcon(R.drawable.ic_action_save_favorite_disabled);
        }

        super.onCreateOptionsMenu(menu, inflater);

        menuCreated = true;
    }

    /**
     * The favorite item toggles: unchecking saves null as the favorite, checking saves the current
     * ticket. Every item returns true, so this fragment consumes all menu clicks.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_menu_save_favorite) {
            if (item.isChecked()) {
                item.setChecked(false);
                favoriteMenuItem.setIcon(R.drawable.ic_action_save_favorite_disabled);
                SharedPrefsConfig.saveFavoriteTicket(getActivity(), null);
                Toast.makeText(getActivity(), R.string.favorite_ticket_removed, Toast.LENGTH_SHORT).show();
            } else {
                item.setChecked(true);
                favoriteMenuItem.setIcon(R.drawable.ic_action_save_favorite);

                // Round trip counts only while the checkbox is visible, so a hidden but checked
                // box saves isRoundTrip 0.
                if (roundTripCheckBox.getVisibility() == View.VISIBLE && roundTripCheckBox.isChecked()) {
                    ticket.isRoundTrip = 1;
                } else {
                    ticket.isRoundTrip = 0;
                }
                SharedPrefsConfig.saveFavoriteTicket(getActivity(), ticket);
                Toast.makeText(getActivity(), R.string.favorite_ticket_saved, Toast.LENGTH_SHORT).show();

            }
        }

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Returning no view when onCreate bailed out means onViewCreated is not called, so none of
        // the wiring there runs without a ticket.
        if (ticket == null) {
            return null;
        }
        // Inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState);

        // The inflater is kept for BusStopCursorAdapter's drop-down rows.
        this.layoutInflater = inflater;
        View view = layoutInflater.inflate(R.layout.fragment_purchase_stop_stop,
                container, false);

        // Cache references to views
        spinnerToBusStop = (Spinner) view.findViewById(R.id.spinner_ToBusStop);
        spinnerFromBusStop = (Spinner) view.findViewById(R.id.spinner_FromBusStop);

        fromGpsButton = (ImageButton) view.findViewById(R.id.button_FromBusStopGps);
        toGpsButton = (ImageButton) view.findViewById(R.id.button_ToBusStopGps);
        fromMapButton = (ImageButton) view.findViewById(R.id.button_FromBusStopMap);
        toMapButton = (ImageButton) view.findViewById(R.id.button_ToBusStopMap);


        addTicketTypeButton = (Button) view.findViewById(R.id.TextView_AddTicketType);

        cityHeaderText = (TextView) view.findViewById(R.id.textView_city_header);

        String cityName = getString(R.string.flybussen_in) + " Kr.Sand";

        selectedTotalText = (TextView) view.findViewById(R.id.TextView_SelectedTicketTypesTotalValue);

        buyButton = (Button) view.findViewById(R.id.Button_Buy);

        roundTripContainer = (LinearLayout) view.findViewById(R.id.linearlayout_is_roundtrip_container);
        // The checkbox also drives prices, since refreshFeeList and updateTotal read its checked
        // state.
        roundTripCheckBox = (CheckBox) view.findViewById(R.id.Checkbox_round_trip);
        // set up check change listener
        if (roundTripCheckBox != null) {
            roundTripCheckBox.setOnCheckedChangeListener(this);

            // hide the round trip checkbox when no return ticket is offered or allowed
            if (activity.product.returnTicket == 0 || !roundTripAllowed) {
                roundTripCheckBox.setVisibility(View.GONE);
            }
        }

        // Tab titles
        if (!tabsClickable) {
            // Index 0 holds the to title and index 1 the from title, matching DIRECTION_TO and
            // DIRECTION_FROM, because initTabs selects a tab by direction.
            tabTitles = new int[]{
                    R.string.purchase_product_activity_tab_to_airport_title,
                    R.string.purchase_product_activity_tab_from_airport_title
            };
        } else {
            tabTitles = new int[]{
                    R.string.purchase_product_activity_tab_to_airport_title,
                    R.string.purchase_product_activity_tab_from_airport_title
            };
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Listeners are attached here rather than in onCreateView; the to-side buttons and spinner
        // are wired further down only in two-spinner mode.
        super.onViewCreated(view, savedInstanceState);
        // Set up click listeners
        if (fromGpsButton != null) fromGpsButton.setOnClickListener(this);

        if (fromMapButton != null) {
            fromMapButton.setOnClickListener(this);
        }

        // Tabs fill the width, with divider-coloured text that turns accent-coloured when
        // selected, on a white background.
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        if (tabLayout != null) {
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            tabLayout.setTabTextColors(ContextCompat.getColor(getContext(), R.color.divider_color), ContextCompat.getColor(getContext(), R.color.color_accent));
            tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getContext(), R.color.color_accent));
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            tabLayout.setBackgroundColor(getResources().getColor(android.R.color.white));
        }

        if (buyButton != null) {
            buyButton.setOnClickListener(this);
        }
        if (addTicketTypeButton != null) {
            addTicketTypeButton.setOnClickListener(this);
        }

        // Both adapters start without a cursor; onStopsLoaded supplies it. The spinner id passed
        // in tells each adapter which side it draws when greying out drop-down rows.
        toBusStopAdapter = new BusStopCursorAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, null,
                new String[]{DBbus_stop.Columns.NAME.getColumnName()},
                new int[]{android.R.id.text1}, 0, spinnerToBusStop.getId());

        fromBusStopAdapter = new BusStopCursorAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, null,
                new String[]{DBbus_stop.Columns.NAME.getColumnName()},
                new int[]{android.R.id.text1}, 0, spinnerFromBusStop.getId());


        // In the fromSpinnerOnly variant only the from spinner is wired up, and the to spinner never
        // gets an adapter.
        if (!AppConfig.App.fromSpinnerOnly()) {

            if (toGpsButton != null) {
                toGpsButton.setOnClickListener(this);
            }
            if (toMapButton != null) {
                toMapButton.setOnClickListener(this);
            }
            if (spinnerToBusStop != null) {
                spinnerToBusStop.setAdapter(toBusStopAdapter);
                spinnerToBusStop.setOnItemSelectedListener(this);
            }

        }

        if (spinnerFromBusStop != null) {
            // set in every case, also when only one direction is shown
            spinnerFromBusStop.setAdapter(fromBusStopAdapter);
            spinnerFromBusStop.setOnItemSelectedListener(this);

        }

        // initTabs adds the tabs and calls selectDirection, which starts the stop loaders, so the
        // spinners fill only after this.
        initTabs(direction);
    }

    /**
     * Adds one tab per title in order, so the tab index equals the direction, selects the tab for
     * the given direction, shows the total of any restored fees, then applies the direction.
     * tabLayout must have been found in the layout.
     */
    private void initTabs( int direction) {

        // Put the tab titles into views
        ArrayList<TextView> views = createTabViews(tabTitles);

        for(TextView tv: views) {
            tabLayout.addTab(tabLayout.newTab().setCustomView(tv));
        }
        // Selecting programmatically moves the indicator; selectDirection below does the data
        // work.
        tabLayout.getTabAt(direction).select();

        // Runs before selectDirection so restored fees show their total and the buy button state
        // at once.
        updateTotal();
        selectDirection(direction);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the ticket and the fee list with its counts under the keys onCreate reads back.
        outState.putParcelable(STATE_TICKET, ticket);

        outState.putParcelableArrayList(STATE_TICKET_TYPES, fees);

    }


    /**
     * Builds one centred single-line title view per resource, tagged with its index. When tabs are
     * clickable, a tap moves the indicator and calls selectDirection with that index; otherwise
     * the to title is dimmed and no click handler is set.
     */
    private ArrayList<TextView> createTabViews(int[] res) {
        ArrayList<TextView> views = new ArrayList<>();

        for (int x = 0; x < res.length; x++) {

            String title = getResources().getString(res[x]);

            TextView tabButtonView = new TextView(getActivity());
            tabButtonView.setText(title);
            tabButtonView.setFocusable(true);
            tabButtonView.setGravity(Gravity.CENTER);
            tabButtonView.setSingleLine();
            tabButtonView.setTag(x);
            if(tabsClickable) {
                tabButtonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (tabLayout != null && v != null && v.getTag() != null) {

                            // The tag is the tab index and the direction at the same time.
                            tabLayout.setScrollPosition((int) v.getTag(),
                                    v.getLeft(), true);
                            selectDirection((int) v.getTag());

                        }
                    }
                });
            }
            else {
                // For fixed tabs the to tab is drawn at 30 percent opacity, since onCreate forced
                // the direction to DIRECTION_FROM.
                if(!tabsClickable && res[x]==R.string.purchase_product_activity_tab_to_airport_title) {
                    tabButtonView.setAlpha(0.3f);
                }
            }

            views.add(tabButtonView);
        }
        return views;
    }

    /**
     * Switches the route for the given direction and looks up that route's stop for the line
     * through findStopByRouteLine. It becomes the fixed end: the to stop for DIRECTION_TO, the
     * from stop for DIRECTION_FROM. It then restarts the loaders, which read the new direction in
     * onCreateLoader.
     */
    public void selectDirection(int direction) {

        this.direction = direction;

        ticket.pendingId = direction;

        BusStop stop;

        switch (direction) {
            case DIRECTION_TO:
                ticket.routeId = line.toRouteId;
                // Direction 0 uses the to route, and the stop found becomes the ticket's
                // destination.
                stop = RRDbHandling.BusStopHandling.findStopByRouteLine(activity, ticket.routeId, line.lineId);
                selectedStopId = stop.busStopWsId;
                ticket.toBusStopName = stop.name;
                ticket.toBusStopWsId = selectedStopId;
                break;
            case DIRECTION_FROM:
                ticket.routeId = line.fromRouteId;
                // Direction 1 uses the from route, and the stop found becomes the ticket's origin.
                stop = RRDbHandling.BusStopHandling.findStopByRouteLine(activity, ticket.routeId, line.lineId);
                selectedStopId = stop.busStopWsId;
                ticket.fromBusStopWsId = selectedStopId;
                ticket.fromBusStopName = stop.name;
                break;
        }

        // init loaders with set parameters; loader ids follow spinner ids
        getActivity().getSupportLoaderManager().restartLoader(spinnerFromBusStop.getId(), null, this);
        // The to loader runs only with two spinners; in single-spinner mode the to spinner has no
        // adapter.
        if (!AppConfig.App.fromSpinnerOnly())
            getActivity().getSupportLoaderManager().restartLoader(spinnerToBusStop.getId(), null, this);
    }

    /**
     * Toggling round trip changes every fee price, so the list rows and the total are rebuilt from
     * calculateAmount and calculatePrice with the new flag.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.Checkbox_round_trip:
                refreshFeeList();
                updateTotal();
                break;
        }

    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.TextView_AddTicketType:
                // The dialog gets the current fees, route, round-trip flag, line and product, and
                // returns its list through onFeeTypesSelected; the direction goes as the target
                // request code. It cannot be dismissed by back or an outside tap.
                DialogFragment dialog = FeeTypeDialog.newInstance(fees, ticket.routeId, roundTripCheckBox.isChecked(), ticket.lineId, ticket.productId);
                dialog.setCancelable(false);
                dialog.setTargetFragment(this, direction);
                dialog.show(getActivity().getSupportFragmentManager(), "ticket_types_from");
                break;
            case R.id.Button_Buy:
                Log.d(TAG, "buy button clicked");
                // The ticket takes the current fee list and product, a round-trip flag that counts
                // only while the checkbox is visible, and activated 0, and then goes to the host
                // listener.
                ticket.setFees(fees);

                ticket.productId = activity.product.wsId;
                if (roundTripCheckBox.getVisibility() == View.VISIBLE && roundTripCheckBox.isChecked()) {
                    ticket.isRoundTrip = 1;
                } else {
                    ticket.isRoundTrip = 0;
                }
                ticket.setActivated(0);
                listener.onBuyTicket(ticket);
                break;
            case R.id.button_FromBusStopGps:
                Log.d(TAG, "From - gps button clicked");
                // The side is recorded first so onLocationFound moves the right spinner; without a
                // last known location nothing further happens on this click.
                gpsButtonId = v.getId();

                Location location = ((BaseActivity) getActivity()).getLastLocation();
                if (location != null) {
                    onLocationFound(location);
                }


                break;
            case R.id.button_FromBusStopMap:

                // The map screen gets the selection arguments of the current direction, the
                // direction itself, the spinner to fill and both current stop orders, and is
                // started for a result with request code 2001.
                Intent intent = new Intent(activityContext, Activity_Map.class);

                    if(DIRECTION_FROM == direction) {
                        intent.putExtra("selection_args_from_destination", fromStopArgs);
                    }
                    else {
                        intent.putExtra("selection_args_to_destination", toStopArgs);
                    }
                    intent.putExtra("selected_direction", direction);
                    intent.putExtra("selected_stop_spinner", R.id.spinner_FromBusStop);
                    intent.putExtra("selection_args_current_from_stop_order", fromStopOrder);
                    intent.putExtra("selection_args_current_to_stop_order", toStopOrder);

                startActivityForResult(intent, 2001);
                break;
            case R.id.button_ToBusStopGps:
                Log.d(TAG, "To - gps button clicked");
                gpsButtonId = v.getId();
                // Same flow as the from GPS button, but onLocationFound will move the to spinner.
                location = ((BaseActivity) getActivity()).getLastLocation();
                if (location != null) {
                    onLocationFound(location);
                }

                break;
            case R.id.button_ToBusStopMap:

                // Same extras as the from map button except that the to spinner is named as the
                // one to fill.
                intent = new Intent(activityContext, Activity_Map.class);

                    if(DIRECTION_FROM == direction) {
                        intent.putExtra("selection_args_from_destination", fromStopArgs);
                    }
                    else {
                        intent.putExtra("selection_args_to_destination", toStopArgs);
                    }
                    intent.putExtra("selected_stop_spinner", R.id.spinner_ToBusStop);
                intent.putExtra("selected_direction", direction);
                intent.putExtra("selection_args_current_from_stop_order", fromStopOrder);
                intent.putExtra("selection_args_current_to_stop_order", toStopOrder);

                startActivityForResult(intent, 2001);
                break;
        }
    }

    /**
     * Hides the title-bar progress, finds the index of the nearest stop in the cursor of the
     * spinner chosen by gpsButtonId, and selects it. The selection fires onItemSelected, which
     * updates the ticket and requests fees.
     */
    public void onLocationFound(Location l) {
        getActivity().setProgressBarIndeterminate(false);
        getActivity().setProgressBarIndeterminateVisibility(false);

        if (gpsButtonId == R.id.button_ToBusStopGps) {
            int position = RRLocationUtil.findNearestStopIndex(l, toBusStopAdapter.getCursor());
            spinnerToBusStop.setSelection(position, true);
        } else if (gpsButtonId == R.id.button_FromBusStopGps) {
            int position = RRLocationUtil.findNearestStopIndex(l, fromBusStopAdapter.getCursor());
            spinnerFromBusStop.setSelection(position, true);
        }
    }

    /**
     * Spinner that pendingStop belongs to; -1 means nothing is pending.
     */
    int pendingSpinnerId = -1;
    /**
     * Selects the given stop in the spinner with the given id once the stops of the direction are loaded.
     *
     * @param stop      stop to select
     * @param direction direction to show
     * @param spinnerId id of the spinner to select the stop in
     */
    public void selectStop(final BusStop stop, int direction, int spinnerId) {
        // The pending stop and spinner are stored before any reload, so onStopsLoaded, which runs
        // when the new cursor arrives, finds them and then clears both.
        this.pendingStop = stop;
        pendingSpinnerId = spinnerId;
        // In the same direction only the picked spinner reloads; selectDirection would put the
        // fixed end in place of the other spinner's stop.
        if (direction != this.direction) {
            selectDirection(direction);
        } else {
            getActivity().getSupportLoaderManager().restartLoader(spinnerId, null, this);
        }

    }

    /**
     * The dialog's list replaces the current one, so the rows are rebuilt; refreshFeeList also
     * copies the list into the ticket and updates the total.
     */
    @Override
    public void onFeeTypesSelected(ArrayList<Fee> ticketTypes) {
        // Dialog returned new ticketlist to ticket
        fees = ticketTypes;
        refreshFeeList();
    }

    /**
     * When AppConfig.App.showAppBanner() is true, pairs of one adult and one child ticket become
     * family tickets. The counts of the "child", "adult" and family fee details are read; if
     * several fees share a detail, the last one's count is used. Any leftover adults or children
     * stay as single tickets, and the user is told of the change.
     */
    private void applyFamilyDiscount() {
        // check if family discount should be applied
        if(AppConfig.App.showAppBanner()) {

            int familyAdults = 0;
            int childAdults = 0;
            int childChildren = 0;
            int singleTickets = 0;
            for (Fee fee : fees) {
                if (fee.detail.equalsIgnoreCase("child")) {
                    childChildren = fee.count;
                } else if (fee.detail.equalsIgnoreCase("adult")) {
                    childAdults = fee.count;
                } else if (fee.detail.equalsIgnoreCase("family_1_adult_1_child")) {
                    familyAdults = fee.count;
                }
            }

            // Nothing changes unless at least one child and one adult ticket are chosen.
            if (childChildren > 0 && childAdults > 0) { // check if children and adult tickets are selected
                int additionalChildTickets = 0;
                int additionalAdultTickets = 0;

                if (childAdults == childChildren) { // every child pairs with an adult
                    additionalChildTickets = 0;
                    additionalAdultTickets = 0;
                    singleTickets = childAdults;
                } else if (childAdults > childChildren) {
                    // More adults than children: with 3 adults and 1 child, 2 adult tickets stay,
                    // no child tickets stay and 1 pair is converted.
                    additionalChildTickets = 0;
                    additionalAdultTickets = childAdults - childChildren;
                    singleTickets = childChildren;
                } else if (childAdults < childChildren) {
                    // More children than adults: with 1 adult and 3 children, 2 child tickets stay
                    // and 1 pair is converted.
                    additionalChildTickets = childChildren - childAdults;
                    additionalAdultTickets = 0;
                    singleTickets = childAdults;
                }
                for (Fee fee : fees) {
                    if (fee.detail.equalsIgnoreCase("child")) {// if child exists
                        fee.count = additionalChildTickets;// leave remaining child tickets
                    } else if (fee.detail.equalsIgnoreCase("adult")) {// if adult exists
                        fee.count = additionalAdultTickets;// leave remaining adult tickets
                    } else if (fee.detail.equalsIgnoreCase("family_1_adult_1_child")) {// if family ticket exists
                        fee.count = singleTickets + familyAdults;// add the pairs to the family tickets
                    }
                }

                // Counts have changed in place, so the rows are redrawn before the notice is
                // shown.
                refreshFeeList();
                RRMessage.show(getActivity(), null, getActivity().getString(R.string.ticket_converted_to_family_ticket), null);
            }
        }
    }

    /**
     * Rebuilds the whole table from fees. Each row shows the fee's name (or its code when the name
     * lookup fails), the line price count times calculateAmount for the round-trip state followed
     * by ",-", and decrease and increase buttons tagged with the row index. For example, count 2
     * at an amount of 150 shows "300,-". The ticket's fee list and the total are updated at the
     * end. The fragment's view must exist.
     */
    private void refreshFeeList() {
        TableLayout ticketTypeTable = (TableLayout) getView().findViewById(R.id.TableLayout_SelectedTicketTypesList);
        ticketTypeTable.removeAllViews();
        TableRow row;
        if (fees != null && fees.size() > 0) {
            for (int i = 0; i < fees.size(); i++) {
                Fee fee = fees.get(i);
                row = new TableRow(activityContext);
                row.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                // The line price depends on the checkbox, which is why toggling it calls this
                // method again.
                String priceText = String.valueOf(fee.getCount() * fee.calculateAmount(roundTripCheckBox.isChecked())) + ",-";
                String titleText;
                // Any exception from the name lookup falls back to the raw fee code.
                try {
                    titleText = getString(Fee.names.get(fee.detail)) + "  " + priceText;
                } catch (Exception e) {
                    titleText = fee.getCode() + "  " + priceText;
                }
                View tabletChildRow = LayoutInflater.from(activityContext).inflate(R.layout.fee_type_list_element, null);

                // A code with a parenthesis is split at the first "(": the part before it becomes
                // the title, and the rest, with "(" put back, becomes the visible subtitle. For
                // example "Senior (67+)" gives the title "Senior " plus the price and the subtitle
                // "(67+)".
                if (fee.getCode().contains("(")) {
                    String split[] = fee.getCode().split("\\(");
                    if (split != null && split.length > 0) {
                        titleText = split[0] + " " + priceText;
                        TextView info = (TextView) tabletChildRow.findViewById(R.id.TicketDescription_Subtitle);
                        info.setVisibility(View.VISIBLE);
                        info.setText("(" + split[1]);

                    }
                }
                TextView title = (TextView) tabletChildRow.findViewById(R.id.TextView_TicketDescription_Title);
                title.setText(titleText);
                title.setEnabled(true);
                // The fee rides on the title view so the click handler can show that fee's
                // description, which it does only when detail is non-empty.
                title.setTag(fee);
                title.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Fee feeOnClick = (Fee) v.getTag();
                        if (feeOnClick.detail != null && !TextUtils.isEmpty(feeOnClick.detail)) {
                            infoDialog = GeneralOkCancelDialog.newInstance(getString(R.string.dialog_title_ticket_information), getString(Fee.getDescriptions().get(feeOnClick.detail)), false);
                            infoDialog.setTargetFragment(Fragment_Purchase_Stop_Stop.this, 0);
                            infoDialog.show(getActivity().getSupportFragmentManager(), "fee info");
                        }
                    }
                });

                TextView amount = (TextView) tabletChildRow.findViewById(R.id.TextView_TicketAmount);
                amount.setText(String.valueOf(fee.getCount()));


                ImageButton decreaseButton = (ImageButton) tabletChildRow.findViewById(R.id.ImageView_TicketAmountDecrease);
                // The tag is the index into fees, valid only until the list is replaced, which is
                // why every replacement redraws the table.
                decreaseButton.setTag(i);
                decreaseButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The parent is the row layout that holds the amount and title views being
                        // updated.
                        View parentView = (View) v.getParent();
                        if (parentView != null && v != null && v.getTag() != null) {
                            int pos = (Integer) v.getTag();
                            TextView amountText = (TextView) parentView.findViewById(R.id.TextView_TicketAmount);
                            // The old amount is read from the displayed text, and the decrement
                            // happens only above zero, so this button never drives a count
                            // negative.
                            int oldAmount = Integer.parseInt(amountText.getText().toString());
                            if (oldAmount > 0) {

                                Fee fee = fees.get(pos);
                                // The count changes in place on the shared Fee object, and the
                                // row's title and amount are redrawn without rebuilding the table.
                                fee.count--;

                                String priceText = String.valueOf(fee.getCount() * fee.calculateAmount(roundTripCheckBox.isChecked())) + ",-";
                                String titleText;
                                try {
                                    titleText = getString(Fee.names.get(fee.detail)) + "  " + priceText;
                                } catch (Exception e) {
                                    titleText = fee.getCode() + "  " + priceText;
                                }
                                if (fee.getCode().contains("(")) {
                                    String split[] = fee.getCode().split("\\(");
                                    if (split != null && split.length > 0) {
                                        titleText = split[0] + " " + priceText;
                                        TextView info = (TextView) parentView.findViewById(R.id.TicketDescription_Subtitle);
                                        info.setVisibility(View.VISIBLE);
                                        info.setText("(" + split[1]);

                                    }
                                }

                                final String text = String.valueOf(fee.count);
                                ((TextView) parentView.findViewById(R.id.TextView_TicketAmount)).setText(text);
                                ((TextView) parentView.findViewById(R.id.TextView_TicketDescription_Title)).setText(titleText);
                                fees.set(pos, fee);

                                // Each change may merge adult and child pairs into family tickets,
                                // which redraws the whole table before the total is recomputed.
                                applyFamilyDiscount();

                                updateTotal();
                            }
                            // The ticket is synced with the fee list after every press, even when
                            // the count was already zero.
                            ticket.setFees(fees);
                        }
                    }
                });

                ImageButton increaseButton = (ImageButton) tabletChildRow.findViewById(R.id.ImageView_TicketAmountIncrease);
                increaseButton.setTag(i);
                // Mirrors the decrease handler but without a lower bound check, and it always
                // redraws and recomputes.
                increaseButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        View parentView = (View) v.getParent();
                        if (parentView != null && v != null && v.getTag() != null) {
                            int pos = (Integer) v.getTag();

                            Fee fee = fees.get(pos);
                            fee.count++;

                            String priceText = String.valueOf(fee.getCount() * fee.calculateAmount(roundTripCheckBox.isChecked())) + ",-";
                            String titleText;
                            try {
                                titleText = getString(Fee.names.get(fee.detail)) + "  " + priceText;
                            } catch (Exception e) {
                                titleText = fee.getCode() + "  " + priceText;
                            }
                            if (fee.getCode().contains("(")) {
                                String split[] = fee.getCode().split("\\(");
                                if (split != null && split.length > 0) {
                                    titleText = split[0] + " " + priceText;
                                    final TextView info = (TextView) parentView.findViewById(R.id.TicketDescription_Subtitle);
                                    info.setVisibility(View.VISIBLE);
                                    info.setText("(" + split[1]);
                                }
                            }
                            ((TextView) parentView.findViewById(R.id.TextView_TicketDescription_Title)).setText(titleText);
                            ((TextView) parentView.findViewById(R.id.TextView_TicketAmount)).setText(String.valueOf(fee.count));
                            fees.set(pos, fee);

                            // As in the decrease handler, pairs may turn into family tickets,
                            // which rebuilds the rows.
                            applyFamilyDiscount();

                            updateTotal();
                        }
                    }
                });


                row.addView(tabletChildRow);
                ticketTypeTable.addView(row, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                // The ticket ends up holding the current fee list once the rows are drawn.
                ticket.setFees(fees);
            }
        }

        // Also runs for an empty list, which shows "0,-" and disables buy.
        updateTotal();
    }

    /**
     * Adds calculatePrice for each fee with the round-trip flag, truncates the sum to an int for
     * display with a ",-" suffix, and enables buy only above zero.
     */
    private void updateTotal() {
        double sum = 0;
        for (int i = 0; i < fees.size(); i++) {
            // The prices are summed first and cast to int once, so fractions add up. The buy
            // button is enabled only while the total is above zero.
            sum += fees.get(i).calculatePrice(roundTripCheckBox.isChecked());
        }
        // Truncation, not rounding: a sum of 99.6 shows "99,-".
        int totalValue = (int) sum;

        String totalText = String.valueOf(totalValue) + ",-";
        selectedTotalText.setText(totalText);

        if (totalValue > 0) {
            buyButton.setEnabled(true);
        } else {
            buyButton.setEnabled(false);
        }
    }

    /**
     * The id is not used to choose the data; both loaders use the argument set of the current
     * direction. The from and to spinners therefore list the same stops of the current route,
     * filtered by route, line and product through routeLineProductNotSpecial.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] from;
        if (DIRECTION_FROM == direction) {
            from = fromStopArgs;
        } else {
            from = toStopArgs;
        }


        ProviderCriteria criteria = new ProviderCriteria();
        // Now create and return a CursorLoader that will take care of creating a Cursor for the data being displayed.
        return new CursorLoader(getActivity(), MobileTicketContent.DBbus_stop.CONTENT_URI, null, RRDbHandling.BusStopHandling.routeLineProductNotSpecial, from, criteria.getSortOrder());
    }

    /**
     * The untyped loader callback only casts the result and delegates.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onStopsLoaded(loader, (Cursor) data);
    }

    /**
     * Hands the cursor to the adapter whose spinner id equals the loader id, or always to the from
     * adapter in single-spinner mode; changeCursor closes the cursor it replaces. It then selects
     * a favorite's stop or the pending stop, and sends message 0 so the progress dialog is
     * dismissed.
     */
    public void onStopsLoaded(Loader<Cursor> loader, Cursor cursor) {


        if (!AppConfig.App.fromSpinnerOnly()) {
            if (spinnerFromBusStop.getId() == loader.getId()) {

                    fromBusStopAdapter.changeCursor(cursor);

            } else if (spinnerToBusStop.getId() == loader.getId()) {

                    toBusStopAdapter.changeCursor(cursor);

            }
        } else {
            fromBusStopAdapter.changeCursor(cursor);
        }
        // In the fromSpinnerOnly variant a favorite selects its saved stop in the single spinner. In
        // direction 1 it matches the favorite's toBusStopWsId, and in direction 0 it matches
        // fromBusStopWsId.
        if(favoriteTicket != null && AppConfig.App.fromSpinnerOnly()) {
            Cursor c2 = fromBusStopAdapter.getCursor();
            if (c2 != null) {
                c2.moveToFirst();
                while (! c2.isAfterLast() ) {
                    BusStop stop = RRDbHandling.BusStopHandling.cursorToStop(c2);
                    if(direction == DIRECTION_FROM && stop.busStopWsId == favoriteTicket.toBusStopWsId) {
                        spinnerFromBusStop.setSelection(c2.getPosition(), true);
                        break;
                    }
                    else if(direction == DIRECTION_TO && stop.busStopWsId == favoriteTicket.fromBusStopWsId) {
                        spinnerFromBusStop.setSelection(c2.getPosition(), true);
                        break;
                    }
                    c2.moveToNext();
                }
                c2.moveToNext();
            }
        }
        // The pending stop is matched by web-service id while walking the cursor, and selecting it
        // fires onItemSelected. The pending state is cleared whether or not a match was found, so
        // a stop absent from the list is dropped.
        if (pendingStop != null) {

            if (pendingSpinnerId == R.id.spinner_ToBusStop) {
                Cursor c1 = toBusStopAdapter.getCursor();
                if (c1 != null) {
                    c1.moveToFirst();
                    while (!c1.isAfterLast()) {
                        BusStop stop = RRDbHandling.BusStopHandling.cursorToStop(c1);
                        if (stop.busStopWsId == pendingStop.busStopWsId) {
                            spinnerToBusStop.setSelection(c1.getPosition(), true);
                            break;
                        }
                        c1.moveToNext();
                    }
                }

            } else {

                if (pendingSpinnerId == R.id.spinner_FromBusStop) {
                    Cursor c2 = fromBusStopAdapter.getCursor();
                    if (c2 != null) {
                        c2.moveToFirst();
                        while (!c2.isAfterLast()) {
                            BusStop stop = RRDbHandling.BusStopHandling.cursorToStop(c2);
                            if (stop.busStopWsId == pendingStop.busStopWsId) {
                                spinnerFromBusStop.setSelection(c2.getPosition(), true);
                                break;
                            }
                            c2.moveToNext();
                        }
                        c2.moveToNext();
                    }
                }
            }
            pendingStop = null;
            pendingSpinnerId = -1;
        }

        // Message 0 tells uiHandler to dismiss the progress dialog.
        uiHandler.sendEmptyMessage(0);


    }

    /**
     * Both adapters let go of their cursors whichever loader was reset, and any progress dialog is
     * dismissed.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        toBusStopAdapter.changeCursor(null);
        fromBusStopAdapter.changeCursor(null);

        uiHandler.sendEmptyMessage(0);

    }

    /**
     * Holds the title view of a recycled drop-down row.
     */
    public static class ViewHolder {
        public TextView titleView;
    }
    /**
     * Cursor adapter for one stop spinner; spinnerId tells it which side it serves. In two-spinner
     * mode its drop-down greys out stops that would put the origin at or after the destination.
     */
    public class BusStopCursorAdapter extends SimpleCursorAdapter {


        /**
         * Stop for the row last drawn in the drop-down.
         */
        BusStop currentStop;
        BusStop previousStop;
        int spinnerId;

        public BusStopCursorAdapter(Context context, int layout, Cursor c,
                                    String[] from, int[] to, int flags, int spinnerId) {
            super(context, layout, c, from, to, flags);

            this.spinnerId = spinnerId;

        }


        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {


            View view = super.getView(position, convertView, parent);

            return view;
        }

        /**
         * Converts the row at the given position of the current cursor into a BusStop.
         */
        public BusStop getStopAt(int position) {
            final Cursor c = getCursor();
            return RRDbHandling.BusStopHandling.cursorToStopAt(c, position, false);
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {

            // The stop is read before the view is bound because its name and stop order drive the
            // row.
            currentStop = getStopAt(position);


            // A new row is inflated only when there is nothing to recycle; recycled rows reuse
            // their holder and get the new name.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_item_spinner_company_text_color, null);

                ViewHolder vh = new ViewHolder();
                vh.titleView = (TextView) convertView.findViewById(android.R.id.text1);
                vh.titleView.setText(currentStop.name);
                convertView.setTag(vh);
            } else {
                ViewHolder vh = (ViewHolder) convertView.getTag();
                vh.titleView = (TextView) convertView.findViewById(android.R.id.text1);
                vh.titleView.setText(currentStop.name);
            }


                // The from list greys out stops whose order is at or after the chosen to stop, and
                // the to list those at or before the chosen from stop. For example, with
                // toStopOrder 5 the from list dims stop orders 5 and up. A clickable row takes its
                // own touches, so the drop-down does not select the dimmed stops.
                if (!AppConfig.App.fromSpinnerOnly()) {
                    if (spinnerId == spinnerFromBusStop.getId()) {
                        if (currentStop.stopOrder >= toStopOrder) {
                            convertView.setEnabled(false);
                            convertView.setClickable(true);
                            convertView.setAlpha(0.3f);
                        } else {
                            convertView.setEnabled(true);
                            convertView.setClickable(false);
                            convertView.setAlpha(1f);
                        }
                    } else {

                        if (currentStop.stopOrder <= fromStopOrder) {
                            convertView.setEnabled(false);
                            convertView.setClickable(true);
                            convertView.setAlpha(0.3f);
                        } else {
                            convertView.setEnabled(true);
                            convertView.setClickable(false);
                            convertView.setAlpha(1f);
                        }

                    }
                }

            return convertView;
        }
    }

    /**
     * Converts the picked row to a BusStop, stores it as the origin or destination along with its
     * stop order, and asks for fees for it. Programmatic selections made by GPS, favorites or
     * pending stops come through here as well.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view,
                               int position, long id) {



        Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        final BusStop stop = RRDbHandling.BusStopHandling.cursorToStopAt(cursor, position, false);// convert cursor into busstop
        final int stopId = stop.busStopWsId;

        if (!AppConfig.App.fromSpinnerOnly()) {
            // In two-spinner mode any spinner other than the to spinner is treated as the from
            // spinner.
            if (spinnerToBusStop.getId() == parent.getId()) {

                ticket.toBusStopWsId = stopId;
                ticket.toBusStopName = stop.name;


                // toStopOrder feeds the greying of the from list in BusStopCursorAdapter and goes
                // to the map screen.
                toStopOrder = stop.stopOrder;

            } else  {

                ticket.fromBusStopWsId = stopId;
                ticket.fromBusStopName = stop.name;

                fromStopOrder = stop.stopOrder;

            }
        }
        else {
            // In the fromSpinnerOnly variant the single spinner picks the origin when travelling to and
            // the destination when travelling from.
            if (direction == DIRECTION_TO) {
                ticket.fromBusStopWsId = stopId;
                ticket.fromBusStopName = stop.name;
                fromStopOrder = stop.stopOrder;

            }
            else {
                ticket.toBusStopWsId = stopId;
                ticket.toBusStopName = stop.name;
                toStopOrder = stop.stopOrder;
            }

        }


        // Each selection starts a fee request; requestFeeTypes queues it when another fee request
        // is still running.
        requestFeeTypes(stop.busStopWsId);
    }

    /**
     * With nothing selected the ticket keeps its previous stops.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


    /**
     * Cancel and retry callbacks need no handling here.
     */
    @Override
    public void onCancelled(Request request) {

    }

    @Override
    public void onRetry(Request request) {

    }




    /**
     * Dismisses the progress dialog and forgets the request. If a stop was picked while this
     * request ran, that stop is requested now and the fee table is not loaded for this answer;
     * otherwise up to 10 fee rows are loaded and drawn.
     */
    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        Log.d(TAG, "onRequestFinished");

        uiHandler.sendEmptyMessage(0);


        // Remove pending request
        if (pendingRequests.contains(request)) {
            // A finished request must not be reattached in onResume.
            pendingRequests.remove(request);
        }

        // Stops picked while this answer was asked for are priced now.
        if (waitingStopId != -1) {
            requestFeeTypes(waitingStopId);
            return;
        }
        loadFeeTypes(10);

        // A favorite saved as a round trip checks the box once. This triggers onCheckedChanged, which
        // redraws the fees and the total.
        if(favoriteTicket != null && 1 == favoriteTicket.isRoundTrip && !favoriteRoundTripApplied) {
            // The flag keeps the favorite's round trip from being applied again on later answers.
            favoriteRoundTripApplied = true;
            roundTripCheckBox.setChecked(true);
        }

    }

    /**
     * Shows the request error, stops listening for this request, and then sends a request for any
     * stop that was waiting.
     */
    @Override
    public void onRequestCustomError(Request request, Bundle resultData) {
        uiHandler.sendEmptyMessage(0);
        ErrorDialogFragment.showRequestError(getActivity(), requestManager, null, null, request, resultData, true);

        // Remove pending request
        requestManager.removeRequestListener(this, request);

        // Stops picked while this answer was asked for are priced now.
        if (waitingStopId != -1) {
            requestFeeTypes(waitingStopId);
        }
    }

    /**
     * After the base class handles the connection error, a stop that was waiting is still
     * requested.
     */
    @Override
    public void onRequestConnectionError(Request request, int statusCode) {
        super.onRequestConnectionError(request, statusCode);
        if (waitingStopId != -1) {
            requestFeeTypes(waitingStopId);
        }
    }

    /**
     * After the base class handles the data error, a stop that was waiting is still requested.
     */
    @Override
    public void onRequestDataError(Request request) {
        super.onRequestDataError(request);
        if (waitingStopId != -1) {
            requestFeeTypes(waitingStopId);
        }
    }

    /**
     * Reads fee types for the ticket's route. With an empty fee list, up to limit rows ordered by
     * _ID become the new list, with counts copied from favorite fees of the same sortOrder. With
     * an existing list, only prices and descriptions are refreshed so chosen counts survive. Both
     * paths end in a redraw.
     */
    private void loadFeeTypes(int limit) {



        Cursor cursor;
        String selection = DBfee_type.Columns.ROUTE_ID.getColumnName() +
                " = ? ";

        String[] selectionArgs = new String[]{
                String.valueOf(ticket.routeId)
        };

        ArrayList<Fee> tmpTicketTypes = new ArrayList<Fee>();
        // Only an empty list is filled from the table; chosen fees keep their counts and get
        // their prices refreshed in the else branch.
        if (fees.size() == 0) {
            // The row cap rides in the sort-order argument, so the query is ordered by _ID and cut
            // at limit rows.
            cursor = getActivity().getContentResolver().query(DBfee_type.CONTENT_URI, null,
                    selection, selectionArgs, "_ID limit " + limit);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Fee ticketType = RRDbHandling.FeeTypeHandling.cursorToFee(cursor);
                // A favorite's fee counts carry over only to rows whose sortOrder matches.
                if (favoriteTicket != null) {
                    for (Fee favoriteFeeType : favoriteTicket.getFees()) {
                        if (ticketType.sortOrder == favoriteFeeType.sortOrder) {
                            ticketType.count = favoriteFeeType.count;
                        }
                    }
                }
                Log.d(TAG, "objtickettype = " + ticketType.getSortOrder() + " db ticket type = " + cursor.getInt(DBfee_type.Columns.FEE_TYPE_ID.getIndex()));
                tmpTicketTypes.add(ticketType);
                cursor.moveToNext();
            }

            cursor.close();
            // The new list replaces the old, so the redraw below retags every row button.
            fees = tmpTicketTypes;
        }
        else {
            // That method redraws on its own, and the redraw below follows it.
            loadFeePricesFromDb();
        }

        refreshFeeList();
    }

    @Override
    public void onResume() {
        // Without a ticket, onCreate bailed out and there is nothing to reload or reattach.
        if (ticket == null) {
            super.onResume();
            return;
        }

        // Stop lists are reloaded on every resume so spinners reflect current database contents.
        getActivity().getSupportLoaderManager().restartLoader(spinnerFromBusStop.getId(), null, this);
        if (!AppConfig.App.fromSpinnerOnly()) {
            getActivity().getSupportLoaderManager().restartLoader(spinnerToBusStop.getId(), null,this);
        }

        // Requests still running get this fragment as listener again, since onPause detached it;
        // finished ones are removed. The index steps back after a removal so the next element is
        // not skipped: with [a, b] and a finished, a is removed, i returns to 0 and b is checked.
        for(int i=0; i<pendingRequests.size(); ++i) {
            Request request = pendingRequests.get(i);

            if(requestManager.isRequestInProgress(request)) {
                requestManager.addRequestListener(this, request);
            }
            else {
                pendingRequests.remove(request);
                --i;
            }
        }
        super.onResume();
    }

    /**
     * The listener is detached while paused so request callbacks do not touch the UI; onResume
     * attaches it again. The current fees are copied into the ticket.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(!pendingRequests.isEmpty()) {
            requestManager.removeRequestListener(this);
        }

        if (fees != null && ticket != null) {
            ticket.setFees(fees);
        }
    }

    /**
     * Shows the loading-prices dialog and builds a fee request for the product and route. For
     * DIRECTION_TO the picked stop is stop 1 and the route's fixed stop is stop 2; for
     * DIRECTION_FROM it is the other way round. With two spinners the ticket's own from and to
     * stops replace both. A different request still in progress makes this stop wait for its
     * answer.
     */
    private void requestFeeTypes(int stopId) {
        uiHandler.sendEmptyMessage(1);

        Log.d(TAG, "callTicketTypeWS");
        Request feeTypesRequest = MobileTicketRequestFactory.createType5(1);
        feeTypesRequest.put("chosen_product_id", activity.product.wsId);

        switch (direction) {
            case DIRECTION_TO:

                feeTypesRequest.put("fee_list_stop_1", stopId);
                // For example, picking stop 12 while travelling to gives stop 1 = 12 and stop 2 =
                // the fixed end of the to route.
                BusStop stop = RRDbHandling.BusStopHandling.findStopByRouteLine(activity, ticket.routeId, line.lineId);
                feeTypesRequest.put("fee_list_stop_2", stop.busStopWsId);
                feeTypesRequest.put("fee_list_route_id", ticket.routeId);
                feeTypesRequest.put("line", ticket.lineId);
                break;
            case DIRECTION_FROM:

                stop = RRDbHandling.BusStopHandling.findStopByRouteLine(activity, ticket.routeId, line.lineId);
                feeTypesRequest.put("fee_list_stop_1", stop.busStopWsId);
                feeTypesRequest.put("fee_list_stop_2", stopId);
                feeTypesRequest.put("fee_list_route_id", ticket.routeId);
                feeTypesRequest.put("line", ticket.lineId);

                break;
        }
        // With two spinners the ticket's from and to stops are both picked, so they are priced.
        if (!AppConfig.App.fromSpinnerOnly()) {
            // These puts overwrite the direction-based stops set above.
            feeTypesRequest.put("fee_list_stop_1", ticket.fromBusStopWsId);
            feeTypesRequest.put("fee_list_stop_2", ticket.toBusStopWsId);
        }

        // The fee table holds one answer at a time, so other stops picked while fees are asked for
        // wait for that answer.
        if (runningFeeRequest != null && requestManager.isRequestInProgress(runningFeeRequest)
                && !runningFeeRequest.equals(feeTypesRequest)) {
            // Only one waiting stop is kept; a later pick replaces an earlier one, so only the
            // last pick is requested after the running answer.
            waitingStopId = stopId;
            return;
        }
        // Executing now clears the waiting stop and makes this the request that later picks wait
        // for.
        waitingStopId = -1;
        runningFeeRequest = feeTypesRequest;
        requestManager.execute(feeTypesRequest, this);

        // Add the request to the list of pending requests
        pendingRequests.add(feeTypesRequest);
    }

    /**
     * Stop orders of the chosen origin and destination, 0 until a stop is picked; the drop-down
     * greying and the map extras read them.
     */
    int fromStopOrder = 0;
    int toStopOrder = 0;
    /**
     * Last fee request sent; requestFeeTypes compares new requests against it.
     */
    private Request runningFeeRequest;
    /**
     * Stop id to request once the running fee request answers or fails; -1 means none.
     */
    private int waitingStopId = -1;

    /**
     * For each fee_type row of the route, ordered by _ID, every fee whose sortOrder equals the
     * row's FEE_TYPE_ID takes the row's round-trip and single prices, web-service id, label and
     * detail, keeping its count. Rows and fees are compared pairwise, and nothing happens for an
     * empty list.
     */
    private void loadFeePricesFromDb() {

        String selection = DBfee_type.Columns.ROUTE_ID.getColumnName() +
                " = ? ";

        String[] selectionArgs = new String[]{
                String.valueOf(ticket.routeId)
        };

        ProviderCriteria criteria = new ProviderCriteria();
        criteria.orderBy(DBfee_type.Columns._ID, true);

        if (fees.size() > 0) {

            final Cursor cursor = getActivity().getContentResolver().query(
                    DBfee_type.CONTENT_URI, null, selection,
                    selectionArgs, criteria.getSortOrder());


            // A new cursor starts before the first row, so moveToNext visits every row.
            while (cursor.moveToNext()) {

                for (int i = 0; i < fees.size(); i++) {

                    final Fee fee = fees.get(i);
                    Log.d(TAG, "objtickettype = " + fee.getSortOrder() + " db ticket type = " + cursor.getInt(DBfee_type.Columns.FEE_TYPE_ID.getIndex()));
                    if (fee.getSortOrder() == cursor.getInt(DBfee_type.Columns.FEE_TYPE_ID.getIndex())) {

                        // The round-trip price is stored in discountPrice and the single price in
                        // cachedPrice.
                        fee.discountPrice = cursor.getInt(DBfee_type.Columns.PRICE_ROUNDTRIP.getIndex());

                        fee.cachedPrice = cursor.getInt(DBfee_type.Columns.PRICE.getIndex());
                        fee.feeId = cursor.getInt(DBfee_type.Columns.WS_ID.getIndex());

                        fee.label = cursor.getString(DBfee_type.Columns.NOW.getIndex());
                        fee.detail = cursor.getString(DBfee_type.Columns.FEE_TYPE_DESCRIPTION.getIndex());

                        fees.set(i, fee);


                    }
                }

            }
            cursor.close();
            // The rows are redrawn so new prices and names show at once.
            refreshFeeList();
        }
    }

    boolean menuCreated = false;
    /**
     * Set once the favorite's round trip has been applied, so later fee answers leave the checkbox
     * alone.
     */
    boolean favoriteRoundTripApplied = false;

    /**
     * Cleared for transfer tickets; onCreateView then hides the round-trip checkbox.
     */
    boolean roundTripAllowed = true;
    /**
     * Cleared for transfer tickets; createTabViews then adds no tab click handlers and dims the to
     * tab.
     */
    boolean tabsClickable = true;

    /**
     * The fee information dialog needs no action on cancel or ok.
     */
    @Override
    public void onCancel() {

    }

    @Override
    public void onOk() {

    }

    /**
     * Runs progress dialog changes on the thread that created the fragment: message 0 dismisses
     * the dialog, message 1 shows the loading-prices dialog.
     */
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0: // dismiss the loading dialog
                    UiHelper.dismissProgressDialog();
                    break;
                case 1: // show the loading prices dialog
                    UiHelper.showProgressDialog(getActivity(), Fragment_Purchase_Stop_Stop.this, 0, getString(R.string.please_wait), getString(R.string.loading_prices), true);

                    break;
            }
        }
    };
    /**
     * Host contract that onAttach enforces; onBuyTicket receives the finished ticket with fees,
     * stops and round-trip flag set.
     */
    public interface OnBuyStopStopTicketListener {
        void onBuyTicket(Ticket ticket);
    }

}
