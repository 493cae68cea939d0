/*
 * Lets a user pick a start and an end, each a bus stop or a zone, set counts for fee types, and
 * hand the resulting Ticket to the host activity for purchase. Start and end can come from
 * fragment arguments, a stored favourite or pending ticket, saved instance state, the two
 * autocomplete fields, a nearest-stop lookup or a zone choice, and each path ends in selectBusStop
 * or refreshFields. The selected stop is kept as each field's tag. When both tags are set,
 * refreshFields copies them into the ticket and requestFeeTypes asks the service for prices. The
 * request callbacks and the fee-type loader fill feeTypes, which refreshFeeList draws and
 * updateTotal sums to enable buying. The static direction field records which end a search, lookup
 * or selection is for, and every instance of the class shares it.
 */
package no.dalletro.mobileticket.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.foxykeep.datadroid.requestmanager.Request;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Locale;

import no.dalletro.android.toolbox.RR_UIUtils;
import no.dalletro.application.RRLog;
import no.dalletro.mobileticket.BaseFragment;
import no.dalletro.mobileticket.data.model.BusStop;
import no.dalletro.mobileticket.data.model.Fee;
import no.dalletro.mobileticket.data.model.Product;
import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.data.model.Zone;
import no.dalletro.mobileticket.data.provider.MobileTicketContent;
import no.dalletro.mobileticket.data.provider.util.ProviderCriteria;
import no.dalletro.mobileticket.data.requestmanager.MobileTicketRequestFactory;
import no.dalletro.mobileticket.dialogs.FeeTypeDialog;
import no.dalletro.mobileticket.dialogs.GeneralOkCancelDialog;
import no.dalletro.mobileticket.helpers.UiHelper;
import no.dalletro.mobileticket.toolbox.TicketManager;
import no.dalletro.togital.app.R;
import no.dalletro.util.RRConnectionUtil;
import no.dalletro.util.RRDbHandling;
import no.dalletro.util.RRLocationUtil;
import no.dalletro.util.RRMessage;
import no.dalletro.util.RRUUIDManager;


/**
 * Fragment for purchasing a ticket between two bus stops or zones.
 *
 */
public final class Fragment_Purchase_From_And_To_Bus_Stops extends BaseFragment implements LoaderManager.LoaderCallbacks, View.OnClickListener, FeeTypeDialog.OnSelectFeeTypesListener, GeneralOkCancelDialog.OnGeneralDialogCancel, GeneralOkCancelDialog.OnGeneralDialogOk {

    /**
     * Direction codes used throughout: passed to the search listener, to loadZoneStop and
     * selectBusStop, sent to the map screen as "selected_direction", and stored in the static
     * direction field.
     */
    public final static int DIRECTION_FROM = 0;
    public final static int DIRECTION_TO = 1;
    /**
     * Public argument keys; ARG_USER_PAYMENT_TYPE and ARG_CHOSEN_PRODUCT are also used as keys in
     * the saved instance state.
     */
    public final static String ARG_BUS_STOP_DIRECTION = "no.dalletro.mobileticket.AKT" + ".bus_stop_direction";
    public final static String ARG_USER_PAYMENT_TYPE = "no.dalletro.mobileticket.AKT" + ".userPaymentType";
    public final static String ARG_CHOSEN_PRODUCT = "no.dalletro.mobileticket.AKT" + ".choosenProduct";

    /**
     * Loader id for the fee type table; ids 17 and 18 load the bus stop lists for the 'from' and
     * 'to' fields, as handled in onCreateLoader and handleLoadFinished.
     */
    private final static int FEE_TYPES_LOADER_ID = 24;
    private final static int DEFAULT_DIRECTION = 0;
    /**
     * Instance-state keys written in onSaveInstanceState and read back in onViewCreated.
     */
    private final static String SAVED_STATE_TICKET = "no.dalletro.mobileticket.AKT" + ".savedStateTicket";
    private final static String SAVED_STATE_FEE_TYPES = "no.dalletro.mobileticket.AKT" + ".savedStateIsTicketTypeArrayList";
    private final static String SAVED_BUS_STOP_FROM = "no.dalletro.mobileticket.AKT" + ".bus_stop_from";
    private final static String SAVED_BUS_STOP_TO = "no.dalletro.mobileticket.AKT" + ".bus_stop_to";
    private static final String TAG = Fragment_Purchase_From_And_To_Bus_Stops.class.getSimpleName();
    /**
     * Static, so one value is shared by every instance of this fragment. Editor actions, focus
     * changes, button clicks and selectBusStop write it. clearStopField, the map intent,
     * LoadNearestBusStop.onPreExecute and the adapter filter read it to decide which end is meant.
     * onCreate overwrites it from the arguments.
     */
    private static int direction = DIRECTION_TO;

    private TextView totalValueView;
    private View addTicketTypeButton;
    private View buyButton;
    private View searchFromButton;
    private View searchToButton;
    private View resetFromButton;
    private View resetToButton;
    private View locationFromButton;
    private View locationToButton;
    private View mapFromButton, mapToButton;
    private View feeLoadingProgress;
    private View feeLoadingText;
    private View selectedFeeTable;
    private View numberOfTicketsView;
    private ProgressBar fromLocationProgress;
    private ProgressBar toLocationProgress;

    /**
     * Built in onCreate from the user id and device id hash when still null, and replaced by the
     * saved copy in onViewCreated after a restore. refreshFields and swapBusStops write the chosen
     * ends into it.
     */
    private Ticket ticket;
    private Product product;
    private String paymentType;
    /**
     * Last stop passed to selectBusStop.
     */
    private BusStop selectedStop;
    /**
     * Mirrors of the stops held in the field tags. refreshFields and swapBusStops update them, and
     * updateTotal shows a total only when both are non-null.
     */
    private BusStop fromStop;
    private BusStop toStop;
    /**
     * Non-null when that end is a zone rather than a bus stop. refreshFields then accepts typed
     * text without a tag and shows no error for that field.
     */
    private Zone fromZone = null;
    private Zone toZone = null;
    /**
     * Both listeners are the host activity, cast in onAttach.
     */
    private OnBuyStopStopTicketListener buyListener;
    private OnRequestSearchListener searchListener;
    private ScrollView scrollView;
    private ViewGroup separatorView;
    private MenuItem favoriteMenuItem;
    /**
     * Argument flags that make onCreate load the favourite slot or the pending-purchase slot from
     * TicketManager; the favourite flag takes priority when both are set.
     */
    private boolean favoriteTicket;
    private boolean purchaseTicket;
    private View rootView;
    /**
     * Set in onCreate when only the 'to' stop is known. onResume clears it and clicks the 'from'
     * location button once.
     */
    private boolean autoLocateFrom;
    /**
     * Text of the last search or filter run. The filter compares new input against it to decide
     * when to ask the host for a remote search.
     */
    private String lastSearchText = "";
    /**
     * True while a nearest-stop lookup is pending. Any click in onClick clears it, and
     * showNearestStop drops a result that arrives while it is false.
     */
    private boolean locating;
    /**
     * True from requestFeeTypes until one of the request callbacks. Meanwhile updateTotal shows 0
     * and the buy button stays disabled.
     */
    private boolean loadingFees;
    /**
     * Fee counts from a stored favourite or pending ticket. loadFeeTypes copies each count onto
     * the loaded fee with the same code and removes the matched entry from this list.
     */
    private ArrayList<Fee> savedFeeTypes = new ArrayList<Fee>();
    private GeneralOkCancelDialog infoDialog;
    private LayoutInflater inflater;
    private AutoCompleteTextView fromAutoComplete;
    private AutoCompleteTextView toAutoComplete;
    private BusStopListAdapter fromAdapter, toAdapter;
    /**
     * Fee types shown in the table and copied into the ticket on buy. Each fee's status field
     * holds its index here, set by refreshFeeList and used by adjustFeeAmount to write the fee
     * back.
     */
    private ArrayList<Fee> feeTypes = new ArrayList<Fee>();
    /**
     * Filled from loaders 17 and 18. The adapters are built over these lists, so adapter clear and
     * add calls also change them.
     */
    private ArrayList<BusStop> fromStops = new ArrayList<BusStop>();
    private ArrayList<BusStop> toStops = new ArrayList<BusStop>();

    /**
     * The callbacks are declared with the raw LoaderCallbacks type, so data arrives as Object and
     * is cast to the Cursor that every loader here produces.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        handleLoadFinished(loader, (Cursor) data);
    }

    /**
     * The host activity must implement both OnBuyStopStopTicketListener and
     * OnRequestSearchListener. If either cast fails, the error is logged and a new
     * ClassCastException naming the activity is thrown, which stops the attach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            buyListener = (OnBuyStopStopTicketListener) activity;
            searchListener = (OnRequestSearchListener) activity;
        } catch (final ClassCastException e) {
            RRLog.logErrorWithException(TAG, "Bad class", e);
            throw new ClassCastException(activity.toString() + " must implement OnBuyListener");
        }
    }

    /**
     * The bundle is used as given. onCreate reads several keys from getArguments() without a null
     * check after reading the direction, so pass a non-null bundle.
     */
    public static Fragment_Purchase_From_And_To_Bus_Stops newInstance(Bundle args) {
        Fragment_Purchase_From_And_To_Bus_Stops fragment_purchase_bus_stop_based = new Fragment_Purchase_From_And_To_Bus_Stops();
        fragment_purchase_bus_stop_based.setArguments(args);
        return fragment_purchase_bus_stop_based;
    }

    /**
     * Puts the product under the same key onCreate reads it from, along with the direction, the
     * round-trip flag and the payment type. No stops or zones are set, so both fields start empty
     * unless a stored ticket is loaded.
     */
    public static Fragment_Purchase_From_And_To_Bus_Stops newInstanceForProduct(Product chosenProduct, int bus_stop_direction, boolean showRoundTripCheckbox, String paymentType) {
        Fragment_Purchase_From_And_To_Bus_Stops fra = new Fragment_Purchase_From_And_To_Bus_Stops();
        Bundle args = new Bundle();
        args.putParcelable("chosen_product_object", chosenProduct);
        args.putInt(ARG_BUS_STOP_DIRECTION, bus_stop_direction);
        args.putBoolean("show_round_trip_checkbox", showRoundTripCheckbox);
        args.putString(ARG_USER_PAYMENT_TYPE, paymentType);
        fra.setArguments(args);
        return fra;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_ticket_purchase, menu);
        favoriteMenuItem = menu.findItem(R.id.action_menu_favorite_ticket);
        favoriteMenuItem.setVisible(false);
    }

    /**
     * Up navigation follows the platform pattern. Switching calls swapBusStops and confirms with a
     * message. Adding a favourite stores the product, ticket and fee list in TicketManager under
     * the key that onCreate loads when the favourite flag is set.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        final int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                final Intent upIntent = NavUtils.getParentActivityIntent(getActivity());
                // When the parent activity is not in the current task, a synthetic back stack is
                // built with the parent at its root; otherwise the app navigates up in the
                // existing task.
                if (NavUtils.shouldUpRecreateTask(getActivity(), upIntent)) {
                    TaskStackBuilder.create(getActivity()).addNextIntentWithParentStack(upIntent).startActivities();
                } else {
                    NavUtils.navigateUpTo(getActivity(), upIntent);
                }
                break;
            case R.id.action_menu_switch_bus_stops:
                swapBusStops();
                RRMessage.show(getActivity(), null, getActivity().getString(R.string.switch_bus_stops), null, RRMessage.STYLE_INFO);
                break;
            case R.id.action_menu_favorite_ticket:
                TicketManager ticketMgr = TicketManager.getInstance(getActivity());
                ticketMgr.setProduct(product);
                // The product id and type code are copied again before saving so the stored ticket
                // matches the stored product.
                ticket.productId = product.wsId;
                ticket.typeCode = product.typeCode;
                ticketMgr.setTicket(ticket);
                ticketMgr.setFees(feeTypes);
                ticketMgr.save("no.dalletro.mobileticket.AKTsp.favorite_ticket");
                RRMessage.show(getActivity(), null, getActivity().getString(R.string.favorite_ticket_added), null, RRMessage.STYLE_INFO);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Reads arguments, resolves stored zones into BusStop objects, starts the three loaders and,
     * when a favourite or pending ticket is requested, restores its product, fees and stops before
     * the view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        setMenuVisibility(true);

        // Bundle.getInt returns 0 for a missing key, which equals DIRECTION_FROM, so a bundle
        // without a direction also gives 'from'.
        direction = getArguments() != null ? getArguments().getInt(ARG_BUS_STOP_DIRECTION) : DIRECTION_FROM;
        product = getArguments().getParcelable("chosen_product_object");
        paymentType = getArguments().getString(ARG_USER_PAYMENT_TYPE);
        favoriteTicket = getArguments().getBoolean("no.dalletro.mobileticket.AKTextra.favorite_ticket");
        purchaseTicket = getArguments().getBoolean("no.dalletro.mobileticket.AKTextra.purchase_ticket");
        fromStop = getArguments().getParcelable("intent_bus_stop_object_FROM");
        toStop = getArguments().getParcelable("intent_bus_stop_object_TO");
        fromZone = getArguments().getParcelable("intent_travel_object_from");
        toZone = getArguments().getParcelable("intent_travel_object_to");

        // if a zone is chosen as starting or destination point
        if (fromZone != null) {
            // Replaces the zone from the arguments with the copy read from the database and builds
            // the matching BusStop for this end.
            loadZoneStop(fromZone.zoneId, DIRECTION_FROM);
        }
        if (toZone != null) {
            loadZoneStop(toZone.zoneId, DIRECTION_TO);
        }
        // Loader 18 feeds the 'to' list, loader 17 the 'from' list, and the third loader the fee
        // type table. Results arrive in handleLoadFinished, possibly before or after the view is
        // built.
        getActivity().getSupportLoaderManager().initLoader(18, null, this);
        getActivity().getSupportLoaderManager().initLoader(17, null, this);
        getActivity().getSupportLoaderManager().initLoader(FEE_TYPES_LOADER_ID, null, this);
        // Only a missing ticket is created here, so a ticket that is already set is kept.
        if (ticket == null)
            ticket = new Ticket(prefs.getUser().id, RRUUIDManager.getDeviceIdHash(getActivity()));

        // The stored product replaces the argument product, and the stored fees go to
        // savedFeeTypes so loadFeeTypes can restore their counts once fee rows load.
        if (favoriteTicket || purchaseTicket) {
            TicketManager ticketMgr = TicketManager.getInstance(getActivity());
            ticketMgr.load(favoriteTicket ? "no.dalletro.mobileticket.AKTsp.favorite_ticket" : "no.dalletro.mobileticket.AKTsp.purchase_ticket");
            savedFeeTypes = ticketMgr.getFees();
            product = ticketMgr.getProduct();
            // A positive busStopWsId is a real stop, found by its service id. Otherwise the end is
            // treated as a zone, since selectBusStop stores -1 for zone ends.
            if (ticketMgr.getTicket().fromBusStopWsId > 0) {
                fromStop = RRDbHandling.BusStopHandling.findStopByWsId(getActivity(), String.valueOf(ticketMgr.getTicket().fromBusStopWsId));
            } else {
                loadZoneStop(Integer.valueOf(ticketMgr.getTicket().fromZoneId), DIRECTION_FROM);
            }
            if (ticketMgr.getTicket().toBusStopWsId > 0) {
                toStop = RRDbHandling.BusStopHandling.findStopByWsId(getActivity(), String.valueOf(ticketMgr.getTicket().toBusStopWsId));
            } else {
                loadZoneStop(Integer.valueOf(ticketMgr.getTicket().toZoneId), DIRECTION_TO);
            }
            // The stored slot is cleared after reading, so a later onCreate does not load it
            // again.
            ticketMgr.reset();
        }
        // Example: a ticket opened with only a 'to' stop sets autoLocateFrom, and onResume then
        // locates the nearest 'from' stop.
        if (fromStop == null && toStop != null) {
            autoLocateFrom = true;
        }

    }

    /**
     * Reads the zone with the given id from the database and builds a BusStop from it with the
     * zone's id, name as both name and description, and zone id. It overwrites both the zone field
     * and the stop field for that direction. Any other direction value changes nothing.
     */
    private void loadZoneStop(int zoneId, int zoneDirection) {
        switch (zoneDirection) {
            case DIRECTION_FROM:
                fromZone = RRDbHandling.ZoneHandling.findZoneById(getActivity(), zoneId);
                fromStop = new BusStop();
                fromStop.id = fromZone.id;
                fromStop.name = fromZone.name;
                fromStop.description = fromZone.name;
                fromStop.zoneId = fromZone.zoneId;
                break;
            case DIRECTION_TO:
                toZone = RRDbHandling.ZoneHandling.findZoneById(getActivity(), zoneId);
                toStop = new BusStop();
                toStop.id = toZone.id;
                toStop.name = toZone.name;
                toStop.description = toZone.name;
                toStop.zoneId = toZone.zoneId;
                break;
        }

    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Only inflates the layout and caches view references. Listeners and adapters are attached in
     * onViewCreated, which expects these fields to be set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Kept for later inflation inside the fragment.
        this.inflater = inflater;
        rootView = this.inflater.inflate(R.layout.fragment_purchase_from_and_to_bus_stops, container, false);

        scrollView = (ScrollView) rootView.findViewById(R.id.ScrollView_Buy_Ticket_Content);
        numberOfTicketsView = rootView.findViewById(R.id.TextView_NumberOfTickets);
        selectedFeeTable = rootView.findViewById(R.id.TableLayout_SelectedTicketTypesList);
        separatorView = (ViewGroup) rootView.findViewById(R.id.view_seperator);
        fromAutoComplete = (AutoCompleteTextView) rootView.findViewById(R.id.AutoComplete_BusStop_From);
        toAutoComplete = (AutoCompleteTextView) rootView.findViewById(R.id.AutoComplete_BusStop_To);

        locationFromButton = rootView.findViewById(R.id.button_get_location_from);
        locationToButton = rootView.findViewById(R.id.button_get_location_to);
        fromLocationProgress = (ProgressBar) rootView.findViewById(R.id.progressLocationFrom);
        toLocationProgress = (ProgressBar) rootView.findViewById(R.id.progressLocationTo);
        mapFromButton = rootView.findViewById(R.id.button_map_from);
        mapToButton = rootView.findViewById(R.id.button_map_to);
        searchFromButton = rootView.findViewById(R.id.imageButton_search_from);
        searchToButton = rootView.findViewById(R.id.imageButton_search_to);
        resetFromButton = rootView.findViewById(R.id.imageButton_reset_from);
        resetToButton = rootView.findViewById(R.id.imageButton_reset_to);
        feeLoadingProgress = rootView.findViewById(R.id.progressBar_load_ticket_type_fees);
        feeLoadingText = rootView.findViewById(R.id.textView_load_ticket_type_fees);
        addTicketTypeButton = rootView.findViewById(R.id.TextView_AddTicketType);
        totalValueView = (TextView) rootView.findViewById(R.id.TextView_SelectedTicketTypesTotalValue);
        buyButton = rootView.findViewById(R.id.Button_Buy);

        return rootView;
    }

    /**
     * Restores saved state over the values from onCreate, makes sure a product exists, copies
     * product data into the ticket, and wires every listener on the autocomplete fields and
     * buttons.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Saved state wins over arguments and stored tickets. For example, after a rotation the
        // stops chosen before it return, not those from the arguments.
        if (savedInstanceState != null) {
            ticket = savedInstanceState.getParcelable(SAVED_STATE_TICKET);
            feeTypes = savedInstanceState.getParcelableArrayList(SAVED_STATE_FEE_TYPES);
            fromStop = savedInstanceState.getParcelable(SAVED_BUS_STOP_FROM);
            toStop = savedInstanceState.getParcelable(SAVED_BUS_STOP_TO);
            paymentType = savedInstanceState.getString(ARG_USER_PAYMENT_TYPE);
            product = savedInstanceState.getParcelable(ARG_CHOSEN_PRODUCT);
        }

        // A missing product finishes the activity and stops here, since the lines below read
        // product.
        if (product == null && getActivity() != null) {
            //Show error
            RRMessage.show(getActivity(), getString(R.string.dialog_error_title), getActivity().getString(R.string.product_missing), null);
            getActivity().finish();
            return;
        }
        // Line id 0 is sent with the fee request and the fee dialog, and product id and type code
        // are copied on each view creation, so a restored product replaces the old ticket values.
        ticket.lineId = 0;
        ticket.productId = product.wsId;
        ticket.typeCode = product.typeCode;

        locationToButton.setOnClickListener(this);
        mapToButton.setOnClickListener(this);
        locationFromButton.setOnClickListener(this);
        mapFromButton.setOnClickListener(this);
        buyButton.setOnClickListener(this);
        addTicketTypeButton.setOnClickListener(this);
        searchFromButton.setOnClickListener(this);
        searchToButton.setOnClickListener(this);
        resetFromButton.setOnClickListener(this);
        resetToButton.setOnClickListener(this);

        // Built over the lists as they are now, which may still be empty. handleLoadFinished
        // builds new adapters when loaders 17 and 18 deliver.
        fromAdapter = new BusStopListAdapter(getActivity(), android.R.layout.simple_list_item_2, fromStops);
        toAdapter = new BusStopListAdapter(getActivity(), android.R.layout.simple_list_item_2, toStops);

        // The tag is the source of truth for a selected stop. refreshFields reads it back, and a
        // null tag means nothing is selected.
        fromAutoComplete.setTag(fromStop);
        toAutoComplete.setTag(toStop);
        toAutoComplete.requestFocus();

        // IME_NULL is reported for the enter key, so enter, the search action or the layout's
        // custom action id all clear the field and ask the host to search for the typed text.
        fromAutoComplete.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == R.id.Search_From || actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    direction = DIRECTION_FROM;
                    clearStopField(direction, v.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });

        toAutoComplete.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == R.id.Search_To || actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    direction = DIRECTION_TO;
                    clearStopField(direction, v.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });

        // The adapter's getItem returns from the filtered list, so position refers to what the
        // dropdown showed.
        fromAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                BusStop busStop = (BusStop) adapter.getAdapter().getItem(position);
                selectBusStop(busStop, DIRECTION_FROM, false);
            }
        });

        toAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                final BusStop busStop = (BusStop) adapter.getAdapter().getItem(position);
                selectBusStop(busStop, DIRECTION_TO, false);
            }
        });

        // Gaining focus sets direction to 'from' and losing it sets 'to'. When no lists are loaded
        // and neither field has a stop, an empty search for 'from' is requested.
        fromAutoComplete.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                direction = hasFocus ? DIRECTION_FROM : DIRECTION_TO;
                refreshFields();
                if (fromStops.size() == 0 && toStops.size() == 0 && fromAutoComplete.getTag() == null && toAutoComplete.getTag() == null) {
                    lastSearchText = "";
                    searchListener.onBusStopSearchRequested(DIRECTION_FROM, lastSearchText);
                }
            }
        });

        // Leaves direction as it is. An empty 'to' search is requested only when the 'to' list is
        // empty, 'from' is already chosen and 'to' is not.
        toAutoComplete.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                refreshFields();
                if (toStops.size() == 0 && fromAutoComplete.getTag() != null && toAutoComplete.getTag() == null) {
                    lastSearchText = "";
                    searchListener.onBusStopSearchRequested(DIRECTION_TO, lastSearchText);
                }
            }
        });

        // With a hardware keyboard exposed, the touch gives focus in touch mode. Otherwise the
        // field is focused and setSoftInputVisible(false) is called. Returning false lets the
        // field handle the touch as usual.
        fromAutoComplete.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
                    v.requestFocusFromTouch();
                } else {
                    v.requestFocus();
                    setSoftInputVisible(false);
                }
                return false;
            }
        });

        toAutoComplete.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
                    v.requestFocusFromTouch();
                } else {
                    v.requestFocus();
                    setSoftInputVisible(false);
                }
                return false;
            }
        });

    }

    /**
     * Clears the selection and text of one field, records title as the last search text and asks
     * the host to search. The request uses the static direction, which every caller sets, or
     * passes as the argument, just before the call. updateTotal runs first, and with one stop now
     * null the total becomes 0 and buying is disabled.
     */
    private void clearStopField(int direction, String title) {
        lastSearchText = title;
        switch (direction) {
            // Clearing the tag unlocks the field so a new stop can be picked.
            case DIRECTION_FROM:
                fromStop = null;
                fromAutoComplete.requestFocus();
                fromAutoComplete.setTag(null);
                fromAutoComplete.setText("");
                break;
            case DIRECTION_TO:
                toStop = null;
                toAutoComplete.requestFocus();
                toAutoComplete.setTag(null);
                toAutoComplete.setText("");
                break;
        }
        updateTotal();
        searchListener.onBusStopSearchRequested(Fragment_Purchase_From_And_To_Bus_Stops.direction, lastSearchText);
    }


    /**
     * refreshFields re-syncs the fields with their tags, which may also send a fee request when
     * both ends are set.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshFields();
        // The flag is cleared before posting, so the automatic lookup runs once. The delayed click
        // goes through onClick's location branch as a user tap would.
        if (autoLocateFrom && locationFromButton != null) {
            autoLocateFrom = false;
            locationFromButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    locationFromButton.performClick();
                }
            }, 1000);
        }
    }

    /**
     * Everything onViewCreated restores. Fee counts are kept because feeTypes holds them.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(SAVED_STATE_TICKET, ticket);
        outState.putParcelableArrayList(SAVED_STATE_FEE_TYPES, feeTypes);
        outState.putParcelable(SAVED_BUS_STOP_FROM, fromStop);
        outState.putParcelable(SAVED_BUS_STOP_TO, toStop);
        outState.putString(ARG_USER_PAYMENT_TYPE, paymentType);
        outState.putParcelable(ARG_CHOSEN_PRODUCT, product);
    }


    /**
     * Any click first cancels a pending location lookup. Location clicks then start a new lookup
     * below, so tapping one location button while the other is spinning switches the lookup to the
     * tapped side.
     */
    @Override
    public void onClick(final View view) {
        // Cancel a pending location lookup
        if (locating) {
            locating = false;
            ((BaseActivity) getActivity()).clearLocationPending();
            fromLocationProgress.setVisibility(View.GONE);
            toLocationProgress.setVisibility(View.GONE);
        }
        final int id = view.getId();
        switch (id) {
            // The typed text becomes the remote search term, and the field is emptied for the
            // result.
            case R.id.imageButton_search_from:
                direction = DIRECTION_FROM;
                clearStopField(direction, fromAutoComplete.getText().toString());

                break;

            // Drops the chosen stop. The tag is cleared before refreshFields, so refreshFields
            // sees an empty, unselected field and turns it back into an editable search box with
            // suggestions.
            case R.id.imageButton_reset_from:
                direction = DIRECTION_FROM;
                fromStop = null;
                updateTotal();
                fromAutoComplete.setTag(null);
                fromAutoComplete.setText("");
                fromAutoComplete.setAdapter(fromAdapter);
                fromAutoComplete.requestFocus();
                setSoftInputVisible(false);
                refreshFields();

                break;

            case R.id.imageButton_search_to:
                direction = DIRECTION_TO;
                clearStopField(direction, toAutoComplete.getText().toString());
                break;

            case R.id.imageButton_reset_to:
                direction = DIRECTION_TO;
                toStop = null;
                updateTotal();
                toAutoComplete.setTag(null);
                toAutoComplete.setText("");
                toAutoComplete.setAdapter(toAdapter);
                toAutoComplete.requestFocus();
                setSoftInputVisible(false);
                refreshFields();

                break;

            // The dialog gets the current fees and route, line and product ids. It cannot be
            // cancelled, and it reports back through onFeeTypesSelected on this target fragment
            // with direction as the request code.
            case R.id.TextView_AddTicketType:
                final DialogFragment ticketTypesFragmentAddTicketTypes = FeeTypeDialog.newInstance(feeTypes, ticket.routeId, false, ticket.lineId, ticket.productId);
                ticketTypesFragmentAddTicketTypes.setCancelable(false);
                ticketTypesFragmentAddTicketTypes.setTargetFragment(this, direction);
                ticketTypesFragmentAddTicketTypes.show(getActivity().getSupportFragmentManager(), "ticket_types_from");

                break;

            // Uses the activity's last known location. Without one, only the spinner and locating
            // flag are set here. loadNearestBusStop is public, and it starts the lookup if it is
            // called while locating is still true.
            case R.id.button_get_location_from:
            case R.id.button_get_location_to:
                // Locate the nearest bus stop
                direction = id == R.id.button_get_location_to ? DIRECTION_TO : DIRECTION_FROM;
                Location location = ((BaseActivity) getActivity()).getLastLocation();
                locating = true;
                toLocationProgress.setVisibility(id == R.id.button_get_location_to ? View.VISIBLE : View.GONE);
                fromLocationProgress.setVisibility(id == R.id.button_get_location_from ? View.VISIBLE : View.GONE);
                if (location != null) {
                    loadNearestBusStop(location);
                }
                break;
            case R.id.button_map_from:
            case R.id.button_map_to:
                setSoftInputVisible(true);
                // Launch map
                int selectedBusStopPredefinedId = (fromStop != null && id == R.id.button_map_from) ? fromStop.id : (toStop != null && id == R.id.button_map_to) ? toStop.id : -1;
                direction = (id == R.id.button_map_from) ? DIRECTION_FROM : DIRECTION_TO;

                // The map screen receives the product, direction, preselected id, both stops and
                // zones, with stop choice disallowed. It is started through the activity with
                // request code 2001, so its result reaches the activity's onActivityResult.
                Intent goToMapIntent = new Intent(getActivity(), Activity_Map.class);
                Bundle extras = new Bundle();
                extras.putString("ticket_view", "TICKET_VIEW");
                extras.putParcelable("chosen_product_object", product);
                extras.putInt("selected_direction", Fragment_Purchase_From_And_To_Bus_Stops.direction);
                extras.putInt("no.dalletro.mobileticket.AKT.selectedBusStop", selectedBusStopPredefinedId);
                extras.putParcelable("intent_bus_stop_object_FROM", fromStop);
                extras.putParcelable("intent_bus_stop_object_TO", toStop);
                extras.putParcelable("intent_travel_object_from", fromZone);
                extras.putParcelable("intent_travel_object_to", toZone);
                extras.putBoolean("allowed_to_choose_stop", false);
                goToMapIntent.putExtras(extras);
                getActivity().startActivityForResult(goToMapIntent, 2001);
                break;
            // The current fee list and activated state 0 are copied into the ticket before the
            // host activity receives it.
            case R.id.Button_Buy:
                setSoftInputVisible(true);
                Log.d(TAG, "buy button clicked");
                ticket.setFees(feeTypes);
                ticket.setActivated(0);
                buyListener.onBuyTicket(ticket);
                break;

            default:
        }

    }


    /**
     * From Honeycomb on, AsyncTask.execute runs tasks one at a time, so the thread pool executor
     * is used; earlier versions run them in parallel by default. A location arriving while no
     * lookup is pending only clears the activity's pending flag.
     */
    public void loadNearestBusStop(Location location) {
        if (locating) {
            if (RR_UIUtils.isHoneycombOrLater()) {
                new LoadNearestBusStop().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location); // use parallelism
            } else {
                new LoadNearestBusStop().execute(location); // will execute tasks sequentially
            }
        } else { // location arrived while not locating
            ((BaseActivity) getActivity()).clearLocationPending();
        }
    }

    /**
     * Swaps the stops held in the two field tags. A side with no stop becomes empty and focused.
     * When both are set, the ticket receives the swapped ends and prices are requested again.
     * Otherwise refreshFields re-syncs the fields and stop mirrors.
     */
    public void swapBusStops() {
        // Get bus stops from views
        BusStop busStopFrom = (BusStop) fromAutoComplete.getTag();
        BusStop busStopTo = (BusStop) toAutoComplete.getTag();
        // ------------------------------------------
        // Update 'from' view
        // ------------------------------------------
        fromAutoComplete.setTag(busStopTo);
        if (busStopTo != null) {
            fromAutoComplete.setText(busStopTo.name);
            fromAutoComplete.setSelected(true);
            // The row is the stop's id appended to the bus stop content URI. The stop moving to
            // 'from' is passed its favCounterFrom with code 0, and the one moving to 'to' is
            // passed favCounterTo with code 1.
            Uri uri = Uri.withAppendedPath(MobileTicketContent.DBbus_stop.CONTENT_URI, String.valueOf(busStopTo.id));
            RRDbHandling.BusStopHandling.updateFavCounter(getActivity(), uri, busStopTo.favCounterFrom, 0);

        } else {
            fromStop = null;
            fromAutoComplete.setText("");
            fromAutoComplete.requestFocus();

        }
        // ------------------------------------------
        // Update 'to' view
        // ------------------------------------------
        toAutoComplete.setTag(busStopFrom);
        if (busStopFrom != null) {
            Uri uri = Uri.withAppendedPath(MobileTicketContent.DBbus_stop.CONTENT_URI, String.valueOf(busStopFrom.id));
            RRDbHandling.BusStopHandling.updateFavCounter(getActivity(), uri, busStopFrom.favCounterTo, 1);
            toAutoComplete.setText(busStopFrom.name);
            toAutoComplete.setSelected(true);
        } else {
            toStop = null;
            toAutoComplete.setText("");
            toAutoComplete.requestFocus();
        }
        // With both ends known, the suggestion adapters are removed so no dropdown opens over the
        // filled fields.
        if (busStopFrom != null && busStopTo != null) {
            //Do not show popup when both values are present.
            fromAutoComplete.setAdapter(null);
            toAutoComplete.setAdapter(null);
            ticket.fromBusStopName = busStopTo.name;
            ticket.fromBusStopWsId = busStopTo.busStopWsId;
            ticket.fromZoneId = busStopTo.zoneId;
            ticket.toBusStopName = busStopFrom.name;
            ticket.toBusStopWsId = busStopFrom.busStopWsId;
            ticket.toZoneId = busStopFrom.zoneId;
            fromStop = busStopTo;
            toStop = busStopFrom;
            requestFeeTypes(ticket);
        } else {
            refreshFields();
        }
    }

    /**
     * Records the zone for the given end and builds a BusStop from it as loadZoneStop does. It
     * then goes through selectBusStop with the zone flag set, which marks the stop with
     * busStopWsId -1.
     */
    public void selectZone(Zone zone, int direction) {
        lastSearchText = "";
        switch (direction) {
            case DIRECTION_FROM:
                fromZone = zone;
                break;
            case DIRECTION_TO:
                toZone = zone;
                break;

        }
        BusStop stopZone;
        stopZone = new BusStop();
        stopZone.id = zone.id;
        stopZone.name = zone.name;
        stopZone.description = zone.name;
        stopZone.zoneId = zone.zoneId;

        selectBusStop(stopZone, direction, true);
    }


    /**
     * Applies a stop chosen from a list, a zone, the map or a location lookup to one field.
     * Nothing happens before the view exists or for a null stop. A stop equal to the other end's
     * stop is rejected with an alert. Otherwise it becomes the field's tag, focus moves to the
     * empty field or the view scrolls to the ticket count, and its favourite counter is updated.
     */
    public void selectBusStop(BusStop busStop, int direction, boolean fromZone) {
        lastSearchText = "";
        if (rootView != null) {
            // The fields are looked up again if the cached references are null, since this method
            // is public.
            if (fromAutoComplete == null) {
                fromAutoComplete = (AutoCompleteTextView) rootView.findViewById(R.id.AutoComplete_BusStop_From);
            }
            if (toAutoComplete == null) {
                toAutoComplete = (AutoCompleteTextView) rootView.findViewById(R.id.AutoComplete_BusStop_To);
            }

            if (busStop != null) {
                if (!fromZone) {
                    // A selected bus stop replaces the zone of the same direction
                    switch (direction) {
                        case DIRECTION_FROM:
                            this.fromZone = null;
                            break;
                        case DIRECTION_TO:
                            this.toZone = null;
                    }
                } else {
                    // Stops built from a zone get busStopWsId -1. That keeps them out of the stop ids in
                    // the request and out of the same-stop check.
                    busStop.busStopWsId = -1;
                }
                // The adapters are reattached here because an earlier selection of both ends may
                // have removed them.
                if (fromAdapter != null)
                    fromAutoComplete.setAdapter(fromAdapter);
                if (toAdapter != null)
                    toAutoComplete.setAdapter(toAdapter);
                selectedStop = busStop;
                Fragment_Purchase_From_And_To_Bus_Stops.direction = direction;
                switch (direction) {
                    case DIRECTION_FROM:
                        BusStop bs = selectedStop;
                        // Reset edit text if 'from' is the same bus stop that is already selected as 'to'
                        if (!fromZone && toStop != null && bs.busStopWsId == toStop.busStopWsId) {
                            showCrouton(getActivity(), getActivity().getString(R.string.error_bus_stop_is_same_as_bus_stop_to), Style.ALERT);
                            setSoftInputVisible(false);
                            fromAutoComplete.setText("");
                        } else {
                            // Example: picking 'from' while 'to' is empty focuses 'to'. Picking it
                            // while 'to' is set removes both adapters and scrolls down to the
                            // ticket count.
                            fromAutoComplete.setTag(bs);
                            fromAutoComplete.setText(bs.name);
                            if (toAutoComplete.getTag() == null) {
                                toAutoComplete.requestFocus();
                            } else {
                                setSoftInputVisible(true);
                                fromAutoComplete.setAdapter(null);
                                toAutoComplete.setAdapter(null);
                                scrollView.smoothScrollTo(0, numberOfTicketsView.getBottom());
                            }
                            Uri uri = Uri.withAppendedPath(MobileTicketContent.DBbus_stop.CONTENT_URI, String.valueOf(bs.id));
                            // Code 0 marks the 'from' counter, which matches what swapBusStops
                            // passes for the 'from' side.
                            RRDbHandling.BusStopHandling.updateFavCounter(getActivity(), uri, bs.favCounterFrom, 0);
                        }
                        break;
                    case DIRECTION_TO:
                        bs = selectedStop;
                        // Reset edit text if 'to' is the same bus stop that is already selected as 'from'
                        if (!fromZone && fromStop != null && bs.busStopWsId == fromStop.busStopWsId) {
                            showCrouton(getActivity(), getActivity().getString(R.string.error_bus_stop_is_same_as_bus_stop_from), Style.ALERT);
                            setSoftInputVisible(false);
                            toAutoComplete.setText("");
                        } else {
                            toAutoComplete.setTag(bs);
                            toAutoComplete.setText(bs.name);
                            if (fromAutoComplete.getTag() == null) {
                                fromAutoComplete.requestFocus();
                            } else {
                                toAutoComplete.requestFocus(View.FOCUS_DOWN);
                                scrollView.smoothScrollTo(0, numberOfTicketsView.getBottom());
                                fromAutoComplete.setAdapter(null);
                                toAutoComplete.setAdapter(null);
                            }
                            // Update bus stop database counter
                            Uri uri = Uri.withAppendedPath(MobileTicketContent.DBbus_stop.CONTENT_URI, String.valueOf(bs.id));
                            RRDbHandling.BusStopHandling.updateFavCounter(getActivity(), uri, bs.favCounterTo, 1);
                        }
                        break;
                }

                // Runs in both branches. After a rejection the old tag is still set, so
                // refreshFields puts the previous stop's name back into the field.
                refreshFields();

            }
        }

    }

    /**
     * Passing false calls showSoftInputFromInputMethod with the view's window token and flags 0.
     * Passing true calls hideSoftInputFromWindow with HIDE_NOT_ALWAYS, and any exception from that
     * call is ignored. getActivity() and getView() must be non-null.
     */
    private void setSoftInputVisible(boolean show) {
        InputMethodManager iMM = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (!show)
            iMM.showSoftInputFromInputMethod(getView().getWindowToken(), 0);
        else {
            try {
                iMM.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception e) {
            }
        }
    }


    /**
     * Brings both fields in line with their tags. A tagged field shows its stop's name in bold, is
     * disabled, and shows its reset button. An untagged field is editable, gets its suggestion
     * adapter and a hint, and shows its search button. With both ends set, the ticket is filled
     * and prices are requested. Otherwise the fee area asks the user to choose both places. The
     * fee list is redrawn at the end.
     */
    private void refreshFields() {
        fromAutoComplete.setError(null);
        toAutoComplete.setError(null);

        final BusStop selectedStopFrom = (BusStop) fromAutoComplete.getTag();
        final BusStop selectedStopTo = (BusStop) toAutoComplete.getTag();
        // The tags are copied into fromStop and toStop. A null tag leaves the mirror as it was.
        if (selectedStopFrom != null) {
            fromStop = selectedStopFrom;
            fromAutoComplete.setText(selectedStopFrom.name);
        }
        if (selectedStopTo != null) {
            toStop = selectedStopTo;
            toAutoComplete.setText(selectedStopTo.name);
        }

        // Since a tagged field was just given its name, this branch runs only for untagged fields.
        // The hint offers selecting when the adapter has entries and searching only when it is
        // empty.
        if (fromAutoComplete.getText().length() == 0 || selectedStopFrom == null) {

            fromAutoComplete.setAdapter(fromAdapter);
            fromAutoComplete.setTag(null);
            fromAutoComplete.setEnabled(true);
            fromAutoComplete.setTypeface(null, Typeface.NORMAL);
            if (fromAutoComplete.getAdapter().getCount() > 0) {
                fromAutoComplete.setHint(getString(R.string.hint_select_or_search_bus_stop, getString(R.string.text_from_small_charachters)));
            } else {
                fromAutoComplete.setHint(getString(R.string.hint_search_bus_stop, getString(R.string.text_from_small_charachters)));
            }
        }
        // Typed text with no tag means nothing from the list was chosen. The error appears unless
        // this end is a zone.
        if (fromAutoComplete.getText().length() > 0 && selectedStopFrom == null && fromZone == null) {
            fromAutoComplete.setError(getActivity().getString(R.string.search_bus_stop_names));
            fromAutoComplete.setTag(null);
            setSoftInputVisible(false);
        }

        if (toAutoComplete.getText().length() == 0 || selectedStopTo == null) {
            toAutoComplete.setAdapter(toAdapter);
            toAutoComplete.setTag(null);
            toAutoComplete.setEnabled(true);
            toAutoComplete.setTypeface(null, Typeface.NORMAL);
            if (toAutoComplete.getAdapter().getCount() > 0) {
                toAutoComplete.setHint(getString(R.string.hint_select_or_search_bus_stop, getString(R.string.text_to_small_charachters)));
            } else {
                toAutoComplete.setHint(getString(R.string.hint_search_bus_stop, getString(R.string.text_to_small_charachters)));
            }
        }

        if (toAutoComplete.getText().length() > 0 && selectedStopTo == null && toZone == null) {
            toAutoComplete.setError(getActivity().getString(R.string.search_bus_stop_names));
            toAutoComplete.setTag(null);
            setSoftInputVisible(false);
        }

        fromAutoComplete.setSelected(selectedStopFrom != null);
        // A selected field is disabled, so the reset button is the way to change it.
        fromAutoComplete.setEnabled(selectedStopFrom == null);
        fromAutoComplete.setTypeface(null, selectedStopFrom != null ? Typeface.BOLD : Typeface.NORMAL);
        searchFromButton.setVisibility(selectedStopFrom != null ? View.GONE : View.VISIBLE);
        resetFromButton.setVisibility(selectedStopFrom != null ? View.VISIBLE : View.GONE);

        toAutoComplete.setSelected(selectedStopTo != null);
        toAutoComplete.setEnabled(selectedStopTo == null);
        searchToButton.setVisibility(selectedStopTo != null ? View.GONE : View.VISIBLE);
        resetToButton.setVisibility(selectedStopTo != null ? View.VISIBLE : View.GONE);
        toAutoComplete.setTypeface(null, selectedStopTo != null ? Typeface.BOLD : Typeface.NORMAL);

        // Each call that finds both tags set sends a new fee request, including calls from
        // onResume and focus changes.
        if (selectedStopFrom != null && selectedStopTo != null) {
            setSoftInputVisible(true);
            fromAutoComplete.setAdapter(null);
            toAutoComplete.setAdapter(null);

            // store values in the ticket
            ticket.fromBusStopName = selectedStopFrom.name;
            ticket.fromBusStopWsId = selectedStopFrom.busStopWsId;
            ticket.fromZoneId = selectedStopFrom.zoneId;
            ticket.toBusStopName = selectedStopTo.name;
            ticket.toBusStopWsId = selectedStopTo.busStopWsId;
            ticket.toZoneId = selectedStopTo.zoneId;
            requestFeeTypes(ticket);
        } else {
            // Change view back to standard mode
            feeLoadingProgress.setVisibility(View.GONE);
            feeLoadingText.setVisibility(View.VISIBLE);
            ((TextView) feeLoadingText).setText(R.string.choose_from_and_to_place);
            selectedFeeTable.setVisibility(View.INVISIBLE);
        }
        refreshFeeList();
    }

    /**
     * The dialog's list replaces feeTypes as a whole, counts included.
     */
    @Override
    public void onFeeTypesSelected(ArrayList<Fee> feeTypes) {
        // Called by dialog
        this.feeTypes = feeTypes;
        refreshFeeList();
    }

    /**
     * Rebuilds the fee table from feeTypes. Each row view carries its Fee as tag, and each fee's
     * status is set to its index, which adjustFeeAmount uses to write the fee back. The total is
     * recomputed at the end. If the table view is not found, nothing is drawn and the total is not
     * updated.
     */
    private void refreshFeeList() {
        final TableLayout selectedTicketTypesView = (TableLayout) getView().findViewById(R.id.TableLayout_SelectedTicketTypesList);
        if (selectedTicketTypesView != null) {
            selectedTicketTypesView.removeAllViews();
            for (int i = 0; i < feeTypes.size(); i++) {
                final Fee fee = feeTypes.get(i);
                fee.status = i;
                final TableRow row = new TableRow(getActivity());
                View feeView = LayoutInflater.from(getActivity()).inflate(R.layout.fee_type_list_element, null);
                feeView.setTag(fee);
                String txt = fee.code + "  ";
                TextView tvSubtitle = (TextView) feeView.findViewById(R.id.TicketDescription_Subtitle);

                // A code with a parenthesis is split into title and subtitle. Example: "Adult
                // (16+)" gives the title "Adult " and the subtitle "(16+)". Codes without one show
                // the price formatted for the payment type as subtitle.
                if (fee.code.contains("(")) {
                    String[] words = fee.code.split("\\(");
                    if (words != null && words.length > 0) {
                        txt = words[0] + " ";
                        tvSubtitle.setVisibility(View.VISIBLE);
                        tvSubtitle.setText("(" + words[1]);
                    }
                } else {
                    tvSubtitle.setVisibility(View.VISIBLE);
                    tvSubtitle.setText(fee.formatPriceFor(paymentType));
                }
                ((TextView) feeView.findViewById(R.id.TextView_TicketDescription_Title)).setText(txt);

                final ImageButton infoButton = (ImageButton) feeView.findViewById(R.id.Button_Ticket_Info);
                // The info button is shown only for fees with a detail key. Its text is looked up
                // in Fee.getDescriptions() by that key.
                if (!TextUtils.isEmpty(fee.detail)) {
                    infoButton.setTag(fee);
                    infoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            final Fee fee = (Fee) view.getTag();
                            infoDialog = GeneralOkCancelDialog.newInstance(getString(R.string.dialog_title_ticket_information), getString(Fee.getDescriptions().get(fee.detail)), false);
                            infoDialog.setTargetFragment(Fragment_Purchase_From_And_To_Bus_Stops.this, 0);
                            // The dialog opens only when the activity window has focus, so a tap
                            // while another window covers it does nothing.
                            if (getActivity().hasWindowFocus()) {
                                infoDialog.show(getActivity().getSupportFragmentManager(), "fee info");
                            }
                        }
                    });

                } else {
                    infoButton.setVisibility(View.GONE);
                }

                TextView countView = (TextView) feeView.findViewById(R.id.TextView_TicketAmount);
                countView.setText(String.valueOf(fee.count));
                // A count above zero is drawn in the active colour and zero in the disabled
                // colour; adjustFeeAmount repeats this rule.
                if (fee.count > 0) {
                    countView.setTextColor(getResources().getColor(R.color.holo_blue_dark));
                } else {
                    countView.setTextColor(getResources().getColor(R.color.disabled_akt));
                }
                final ImageButton decreaseFeeBtn = (ImageButton) feeView.findViewById(R.id.ImageView_TicketAmountDecrease);
                // The buttons carry the whole row view as tag, so adjustFeeAmount can reach both
                // the Fee and the row's text views.
                decreaseFeeBtn.setTag(feeView);
                decreaseFeeBtn.setClickable(true);
                decreaseFeeBtn.setFocusable(true);
                decreaseFeeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        setSoftInputVisible(true);
                        adjustFeeAmount((View) view.getTag(), false);
                    }
                });
                final ImageButton increaseFeeBtn = (ImageButton) feeView.findViewById(R.id.ImageView_TicketAmountIncrease);
                increaseFeeBtn.setTag(feeView);
                increaseFeeBtn.setClickable(true);
                increaseFeeBtn.setFocusable(true);
                increaseFeeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        setSoftInputVisible(true);
                        adjustFeeAmount((View) view.getTag(), true);
                    }
                });

                row.addView(feeView);
                selectedTicketTypesView.addView(row);
            }
            updateTotal();
        }
    }

    /**
     * Changes one fee's count and redraws only its row, then the total. A decrease stops at zero;
     * an increase has no upper limit. Example: a count of 0 stays 0 after a decrease, and 2
     * becomes 3 after an increase.
     */
    private void adjustFeeAmount(View view, boolean increase) {
        final Fee fee = (Fee) view.getTag();
        if (!increase && fee.count > 0) {
            fee.count--;
        } else if (increase) {
            fee.count++;
        }

        // Same title and subtitle rule as refreshFeeList.
        String txt = fee.code + "  ";
        TextView tvSubtitle = (TextView) view.findViewById(R.id.TicketDescription_Subtitle);

        if (fee.code.contains("(")) {
            String[] words = fee.code.split("\\(");
            if (words != null && words.length > 0) {
                txt = words[0] + " ";
                tvSubtitle.setVisibility(View.VISIBLE);
                tvSubtitle.setText("(" + words[1]);
            }
        } else {
            tvSubtitle.setVisibility(View.VISIBLE);
            tvSubtitle.setText(fee.formatPriceFor(paymentType));
        }

        TextView countView = (TextView) view.findViewById(R.id.TextView_TicketAmount);
        countView.setText(String.valueOf(fee.count));
        if (fee.count > 0) {
            countView.setTextColor(getResources().getColor(R.color.holo_blue_dark));
        } else {
            countView.setTextColor(getResources().getColor(R.color.disabled_akt));
        }
        ((TextView) view.findViewById(R.id.TextView_TicketDescription_Title)).setText(txt);

        // Writes the fee back at the index refreshFeeList stored in status. The Fee object is
        // already the one in the list, so this keeps the slot in place.
        feeTypes.set(fee.status, fee);
        updateTotal();
    }


    /**
     * Computes and shows the price total and enables buying and the favourite item only when it is
     * above zero. The total is 0 while an end is missing or prices are loading. Example: two fees
     * priced 10.6 each sum to 21.2 and show "21,-".
     */
    private void updateTotal() {
        int total = 0;
        if (fromStop != null && toStop != null && !loadingFees) {
            double sum = 0;
            for (int i = 0; i < feeTypes.size(); i++) {
                // The prices are summed first and cast to int once, so 12.5 + 12.5 gives 25.
                sum += feeTypes.get(i).calculatePrice(false);
            }
            total = (int) sum;
        }
        totalValueView.setText(String.valueOf(total) + ",-");
        if (total > 0) {
            if (favoriteMenuItem != null)
                favoriteMenuItem.setVisible(true);
            buyButton.setEnabled(true);
        } else {
            if (favoriteMenuItem != null)
                favoriteMenuItem.setVisible(false);
            buyButton.setEnabled(false);
        }
    }

    /**
     * Loaders 17 and 18 both read the bus stop table with the full projection; their criteria come
     * from favCounterCriteria with the loader id. The fee type loader reads the fee type table
     * ordered by fee type id.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        Uri baseUri = null;
        String[] projection = null;
        ProviderCriteria criteria = null;

        // Get base uri and projection depending on loaderId
        switch (loaderId) {
            case 17:
                criteria = RRDbHandling.BusStopHandling.favCounterCriteria(loaderId);
                baseUri = MobileTicketContent.DBbus_stop.CONTENT_URI;
                projection = BusStopProjection.PROJECTION_COLUMNS;
                break;
            case 18:
                criteria = RRDbHandling.BusStopHandling.favCounterCriteria(loaderId);
                baseUri = MobileTicketContent.DBbus_stop.CONTENT_URI;
                projection = BusStopProjection.PROJECTION_COLUMNS;
                break;
            case FEE_TYPES_LOADER_ID:
                baseUri = MobileTicketContent.DBfee_type.CONTENT_URI;
                criteria = new ProviderCriteria();
                criteria.orderBy(MobileTicketContent.DBfee_type.Columns.FEE_TYPE_ID, true);
                break;
        }

        CursorLoader cursorLoader = null;
        // Without criteria, the loader queries with no selection or sort order.
        cursorLoader = criteria != null ? new CursorLoader(getActivity(), baseUri, projection, criteria.getSelection(), criteria.getSelectionArgs(), criteria.getSortOrder())
                : new CursorLoader(getActivity(), baseUri, projection, null, null, null);
        return cursorLoader;
    }


    /**
     * Nothing happens once the fragment is detached. Loader 17 replaces the 'from' list and
     * adapter and focuses 'from' if it has no stop. Loader 18 replaces the 'to' list and adapter.
     * The fee loader merges rows into feeTypes. A CursorLoader delivers again when its content URI
     * changes, so the fee loader reruns when the fee type table changes.
     */
    public void handleLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (getActivity() == null) {
            return;
        }
        switch (loader.getId()) {
            case 17:
                fromStops = RRDbHandling.BusStopHandling.cursorToStops(cursor);
                fromAdapter = new BusStopListAdapter(getActivity(), android.R.layout.simple_list_item_2, fromStops);
                fromAutoComplete.setAdapter(fromAdapter);
                if (fromAutoComplete.getTag() == null) {
                    fromAutoComplete.requestFocus();
                }
                break;
            case 18:
                toStops = RRDbHandling.BusStopHandling.cursorToStops(cursor);
                toAdapter = new BusStopListAdapter(getActivity(), android.R.layout.simple_list_item_2, toStops);
                toAutoComplete.setAdapter(toAdapter);
                break;
            case FEE_TYPES_LOADER_ID:
                loadFeeTypes(cursor);
                break;
        }
    }


    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Any finished request dismisses the progress dialog. For a fee request sent by this fragment,
     * loading ends, the fee table becomes visible and the loading views are hidden. The total is
     * recomputed by the next refreshFeeList or updateTotal call.
     */
    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        if (getActivity() == null)
            return;
        Log.d(TAG, "onRequestFinished");
        UiHelper.dismissProgressDialog();
        if (pendingRequests.contains(request)) {
            loadingFees = false;
            selectedFeeTable.setVisibility(View.VISIBLE);
            feeLoadingProgress.setVisibility(View.GONE);
            feeLoadingText.setVisibility(View.GONE);
            pendingRequests.remove(request);
        }
        super.onRequestFinished(request, resultData);
    }

    /**
     * Runs only while attached. Loading ends and the fee list is emptied, so the table is cleared
     * and the total drops to 0 with buying disabled before the base class reports the error.
     */
    @Override
    public void onRequestConnectionError(Request request, int resultCode) {

        if (getActivity() != null) {
            loadingFees = false;
            feeTypes.clear();
            refreshFeeList();
            super.onRequestConnectionError(request, resultCode);
        }
    }

    @Override
    public void onRequestDataError(Request request) {
        // Unlike the connection error, this runs without checking that the fragment is still
        // attached.
        loadingFees = false;
        feeTypes.clear();
        refreshFeeList();
        super.onRequestDataError(request);
    }

    @Override
    public void onRequestCustomError(Request request, Bundle resultData) {
        loadingFees = false;
        feeTypes.clear();
        refreshFeeList();
        super.onRequestCustomError(request, resultData);
    }

    /**
     * Merges fee type rows into feeTypes and redraws the list. The keyboard hide call runs first,
     * and the 'to' dropdown is removed when 'to' has a stop. An empty cursor leaves feeTypes
     * unchanged.
     */
    private void loadFeeTypes(Cursor cursor) {
        setSoftInputVisible(true);
        if (toAutoComplete.getTag() != null)
            toAutoComplete.setAdapter(null);

        if (cursor.getCount() > 0) {
            if (feeTypes == null)
                feeTypes = new ArrayList<Fee>();
            // Rewinds first because a loader can deliver the same cursor more than once. Without
            // this, a second delivery would start past the last row and add nothing.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                final Fee f = RRDbHandling.FeeTypeHandling.cursorToFee(cursor);
                // Counts from a stored ticket are matched by code and then removed, so each stored
                // count is applied to the first matching row.
                for (int i = 0; i < savedFeeTypes.size(); i++) {
                    Fee ff = savedFeeTypes.get(i);
                    if (f.code.equals(ff.code)) {
                        f.count = ff.count;
                        savedFeeTypes.remove(i);
                    }
                }
                boolean add = true;
                // Merging is by sortOrder. Example: an existing fee with sortOrder 2 gets the
                // row's label, id and prices but keeps its count. A row whose code matches an
                // entry with a different sortOrder is skipped. Only rows matching neither are
                // added.
                for (int i = 0; i < feeTypes.size(); i++) {
                    Fee ff = feeTypes.get(i);
                    if (f.sortOrder == ff.sortOrder) {
                        ff.label = f.label;
                        ff.feeId = f.feeId;
                        ff.cachedPrice = f.cachedPrice;
                        ff.smsPrice = f.smsPrice;
                        ff.defaultPrice = f.defaultPrice;
                        ff.discountPrice = f.discountPrice;
                        add = false;
                        break;
                    } else if (f.code.equals(ff.code) && f.sortOrder != ff.sortOrder) {
                        // Same desc but different sort order: Skip
                        add = false;
                    }
                }
                if (add) {
                    // New fees are tagged with the payment type as channel, and multiplier is set
                    // to the ticket's product id.
                    f.channel = paymentType;
                    f.multiplier = ticket.productId;
                    feeTypes.add(f);
                }
            }
        }

        refreshFeeList();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Deletes all fee type rows while attached, so the next screen starts with an empty fee table.
     */
    @Override
    public void onDestroy() {
        if (getActivity() != null) {
            getActivity().getContentResolver().delete(MobileTicketContent.DBfee_type.CONTENT_URI, null, null);
        }
        super.onDestroy();
    }

    /**
     * Requests prices for the ticket's ends from the service. Offline, it only shows an error and
     * nothing changes. Online, existing fees keep their counts but lose their prices, the UI
     * switches to loading with the total shown as "...", old fee rows are deleted, and the request
     * is sent with this fragment as listener. It is added to pendingRequests so onRequestFinished
     * recognises it.
     */
    private void requestFeeTypes(Ticket ticket) {
        if (getActivity() != null) {
            if (!RRConnectionUtil.isNetworkConnected(getActivity())) {
                RRMessage.show(getActivity(), getString(R.string.header_title_error), getString(R.string.connection_failed), null, RRMessage.STYLE_ERROR);
            } else {
                for (int i = 0; i < feeTypes.size(); i++) {
                    Fee feeType = feeTypes.get(i);
                    // Prices are zeroed so an old price is never mixed with the new ends;
                    // loadFeeTypes fills in the new prices by sortOrder.
                    feeType.cachedPrice = 0;
                    feeType.smsPrice = 0;
                    feeType.defaultPrice = 0;
                    feeType.discountPrice = 0;
                    feeType.multiplier = 1;
                }
                loadingFees = true;
                updateTotal();
                feeLoadingProgress.setVisibility(View.VISIBLE);
                feeLoadingText.setVisibility(View.VISIBLE);
                ((TextView) feeLoadingText).setText(getString(R.string.loading_prices));
                selectedFeeTable.setVisibility(View.INVISIBLE);
                buyButton.setEnabled(false);
                Log.d(TAG, "callTicketTypeWS");

                totalValueView.setText("..."); // total value depends on ticket types loaded

                // Remove old fee types
                getActivity().getContentResolver().delete(MobileTicketContent.DBfee_type.CONTENT_URI, null, null);

                // Request extended ticket types from service
                Request requestTicketTypes = MobileTicketRequestFactory.createType5(1);
                requestTicketTypes.put("chosen_product_id", ticket.productId);
                requestTicketTypes.put("line", ticket.lineId);
                requestTicketTypes.put("fee_list_route_id", ticket.routeId);
                // A stop id is sent only when it is positive. A zone picked as an end has busStopWsId -1
                // (set in selectBusStop), so only its zone id goes in the request.
                if (ticket.fromBusStopWsId > 0) {
                    requestTicketTypes.put("fee_list_stop_1", ticket.fromBusStopWsId);
                }
                if (ticket.toBusStopWsId > 0) {
                    requestTicketTypes.put("fee_list_stop_2", ticket.toBusStopWsId);
                }
                requestTicketTypes.put("no.dalletro.mobileticket.AKT.fee_list_zone_1", ticket.fromZoneId);
                requestTicketTypes.put("no.dalletro.mobileticket.AKT.fee_list_zone_2", ticket.toZoneId);
                requestTicketTypes.put("no.dalletro.mobileticket.AKT.payment", paymentType);
                // Each call adds its own request, so overlapping requests are tracked separately
                // and each completion removes only itself.
                requestManager.execute(requestTicketTypes, this);
                pendingRequests.add(requestTicketTypes);
            }
        }
    }

    /**
     * The info dialog's buttons need no action here.
     */
    @Override
    public void onCancel() {
    }

    @Override
    public void onOk() {
    }

    /**
     * Implemented by the host activity. It receives the ticket with the current fee list and
     * activated state 0.
     */
    public interface OnBuyStopStopTicketListener {

        public void onBuyTicket(Ticket ticket);
    }

    /**
     * Implemented by the host activity. It is asked to search stops for one end, with the typed
     * text or an empty string.
     */
    public interface OnRequestSearchListener {

        public void onBusStopSearchRequested(int direction, String title);
    }


    /**
     * Finds the bus stop nearest to a location.
     */
    private class LoadNearestBusStop extends AsyncTask<Location, Void, BusStop> {

        /**
         * Copy of the static direction taken when the task starts, so a later focus change cannot
         * move the result to the other field.
         */
        private int taskDirection;

        @Override
        protected BusStop doInBackground(Location... params) {
            return findNearestStop(params);
        }

        @Override
        protected void onPostExecute(BusStop result) {
            showNearestStop(result);
        }

        /**
         * Runs on the UI thread before the background work, so the direction and spinner match the
         * click that started the lookup.
         */
        @Override
        protected void onPreExecute() {
            taskDirection = direction;
            if (direction == DIRECTION_FROM) {
                fromLocationProgress.setVisibility(View.VISIBLE);
            } else {
                toLocationProgress.setVisibility(View.VISIBLE);
            }
            locating = true;
        }

        /**
         * Queries every bus stop and lets RRLocationUtil pick the index nearest the first
         * location. -1, or a position the cursor cannot move to, gives null. Only location[0] is
         * used.
         */
        protected BusStop findNearestStop(Location... location) {
            Log.d(TAG, "Loading busstops...");
            // The query runs on a worker thread, so the activity is read once and a detached
            // fragment gives no stop. The cursor is closed when the lookup is done.
            final Activity activity = getActivity();
            if (activity == null) {
                return null;
            }
            Cursor c = activity.getContentResolver().query(MobileTicketContent.DBbus_stop.CONTENT_URI, BusStopProjection.PROJECTION_COLUMNS, null, null, null);
            try {
                int index = RRLocationUtil.findNearestStopIndex(location[0], c);
                if (index != -1) {
                    if (c.moveToPosition(index)) {
                        return RRDbHandling.BusStopHandling.cursorToStop(c);
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        /**
         * Runs on the UI thread. It stops both spinners, then fills the captured field or shows an
         * alert when no stop was found.
         */
        protected void showNearestStop(BusStop result) {
            // A lookup cancelled by a click, or finishing after detach, is dropped.
            if (!locating || getActivity() == null) {
                return;
            }
            // Stop spinning icon
            fromLocationProgress.setVisibility(View.GONE);
            toLocationProgress.setVisibility(View.GONE);
            locating = false;
            if (result != null) {
                // The result goes to the field that was in the static direction when the task
                // started.
                selectBusStop(result, taskDirection, false);
            } else {
                showCrouton(getActivity(), getString(R.string.could_not_get_your_position), Style.ALERT);
            }
        }
    }

    /**
     * Suggestion adapter for one autocomplete field. allStops is a copy of the full list taken at
     * construction, and visibleStops holds the current filter result. ArrayAdapter keeps the list
     * passed to it as its backing list, so the clear and add calls in publishResults also change
     * fromStops or toStops.
     */
    public class BusStopListAdapter extends ArrayAdapter {
        private ArrayList<BusStop> allStops;
        private ArrayList<BusStop> visibleStops;
        private Context context;
        private Filter filter;

        public BusStopListAdapter(Context context, int textViewResourceId, ArrayList<BusStop> busStops) {
            super(context, textViewResourceId, busStops);
            this.context = context;
            // Copies are taken so that filtering, which clears the backing list, never loses the
            // full set of stops.
            this.allStops = new ArrayList<BusStop>(busStops);
            this.visibleStops = new ArrayList<BusStop>(busStops);
        }

        /**
         * Overridden so the item click listeners get stops from the filtered list, matching the
         * dropdown rows.
         */
        @Override
        public Object getItem(int position) {
            return getStop(position);
        }

        public BusStop getStop(int position) {
            return this.visibleStops.get(position);
        }

        @Override
        public int getCount() {
            return visibleStops.size();
        }

        /**
         * Handling the view.
         * Whenever the view is scrolled then views are recycled.
         */
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                LayoutInflater li = (LayoutInflater) ((Activity) context).getLayoutInflater();
                convertView = li.inflate(android.R.layout.simple_list_item_2, parent, false);
                vh = new ViewHolder();
                vh.nameView = (TextView) convertView.findViewById(android.R.id.text1);
                vh.subtitleView = (TextView) convertView.findViewById(android.R.id.text2);
                convertView.setTag(vh);

            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            if (getCount() > 0) {
                final BusStop stop = getStop(position);
                if (stop != null) {
                    vh.nameView.setText(stop.name);
                    vh.subtitleView.setText(stop.description);

                }
            }
            return convertView;
        }

        /**
         * One filter per adapter, created on first use. AutoCompleteTextView asks for it when the
         * text changes.
         */
        @Override
        public Filter getFilter() {
            if (filter == null) {
                filter = new BusStopNameFilter();
            }
            return filter;
        }

        private class BusStopNameFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint (sent when a field is cleared) returns the whole list.
                constraint = constraint == null ? null : constraint.toString().toLowerCase(Locale.getDefault());
                if (constraint == null || constraint.length() == 0) {// No filter implemented we return all the list
                    ArrayList<BusStop> list = new ArrayList<BusStop>(allStops);
                    filterResults.values = list;
                    filterResults.count = list.size();

                } else {// We perform filtering operation
                    ArrayList<BusStop> fullStopList = new ArrayList<BusStop>(allStops);
                    ArrayList<BusStop> filteredStopList = new ArrayList<BusStop>();
                    final int length = fullStopList.size();
                    for (int i = 0; i < length; i++) {
                        BusStop stop = fullStopList.get(i);
                        if (stop.name.toLowerCase(Locale.getDefault()).contains(constraint.toString())) {
                            filteredStopList.add(stop);
                        }
                    }
                    filterResults.values = filteredStopList;
                    filterResults.count = filteredStopList.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                visibleStops = (ArrayList<BusStop>) results.values;
                BusStopListAdapter.this.clear();
                final int count = visibleStops.size();
                if (count == 0 && !TextUtils.isEmpty(constraint) && !TextUtils.isEmpty(lastSearchText) && !constraint.toString().equals(lastSearchText) &&
                        (fromAutoComplete.getTag() == null || toAutoComplete.getTag() == null)
                        ) {
                    // No local match: clear the field and request a search
                    clearStopField(direction, constraint.toString());
                } else {
                    for (int i = 0; i < count; i++) {
                        BusStop busStop = visibleStops.get(i);
                        BusStopListAdapter.this.add(busStop);
                    }
                    lastSearchText = constraint == null ? lastSearchText : constraint.toString();
                }
            }
        }

        /**
         * Cached row views for getView, kept in the row's tag.
         */
        class ViewHolder {

            TextView nameView;
            TextView subtitleView;
        }
    }

    /**
     * PROJECTION_COLUMNS is the projection used by loaders 17 and 18 and by the nearest-stop
     * query. The integer constants are column positions within these projections.
     */
    private interface BusStopProjection {
        String[] PROJECTION_COLUMNS = RRDbHandling.BusStopHandling.fullProjection;
        String[] ALTERNATE_COLUMNS = RRDbHandling.BusStopHandling.stopZoneProjection;

        // Bus stop column indexes
        int COLUMN_0_A = 0;
        int COLUMN_1_A = 1;
        int COLUMN_1_B = 1;
        int COLUMN_2_B = 2;
        int COLUMN_0_I = 0;
        int COLUMN_1_J = 1;
        int COLUMN_2_K = 2;
        int COLUMN_16 = 16;
        int COLUMN_17 = 17;
        int COLUMN_18 = 18;
        int COLUMN_19 = 19;
        int COLUMN_20 = 20;

        int COLUMN_3 = 3;
        int COLUMN_4 = 4;
        int COLUMN_5 = 5;
        int COLUMN_6 = 6;
        int COLUMN_7 = 7;
        int COLUMN_8 = 8;
        int COLUMN_9 = 9;
        int COLUMN_10 = 10;
        int COLUMN_11 = 11;
        int COLUMN_12 = 12;
        int COLUMN_13 = 13;
        int COLUMN_14 = 14;
        int COLUMN_15 = 15;

        // Zone column indexes
        int COLUMN_0_Z = 0;

    }

}
