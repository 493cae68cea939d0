/*
 * Hosts the fragment where a user picks a from and a to bus stop, wires bus stop search into it,
 * and buys the chosen ticket. onCreate settles the product from saved state, the launching intent,
 * or TicketManager, in that order of priority, and places the fragment with it. A search round
 * trip starts in onBusStopSearchRequested, which stores the direction and query. It returns as a
 * VIEW or SEARCH intent through handleIntent, and a picked stop is then passed to the fragment. A
 * purchase runs from onBuyTicket to a PIN dialog, then onInputConfirmed and submitTicketRequest,
 * and ends in onRequestFinished; pendingTicket carries the ticket between these steps.
 */
package no.dalletro.mobileticket.ui;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import com.foxykeep.datadroid.requestmanager.Request;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import no.dalletro.android.searchable.Bus_Stop_Virtual_Database;
import no.dalletro.dialogs.ErrorDialogFragment;
import no.dalletro.dialogs.InputDialog;
import no.dalletro.mobileticket.config.AppConfig;
import no.dalletro.mobileticket.data.model.BusStop;
import no.dalletro.mobileticket.data.model.Fee;
import no.dalletro.mobileticket.data.model.Product;
import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.data.model.TicketDataContainer;
import no.dalletro.mobileticket.data.model.Zone;
import no.dalletro.mobileticket.data.provider.MobileTicketContent;
import no.dalletro.mobileticket.helpers.UiHelper;
import no.dalletro.mobileticket.toolbox.TicketManager;
import no.dalletro.togital.app.R;
import no.dalletro.util.RRCryptoUtil;
import no.dalletro.util.RRDbHandling;
import no.dalletro.util.RRMessage;
import no.dalletro.util.RRTimeUtil;
import no.dalletro.util.RRUUIDManager;

public class Activity_Purchase_Ticket_Searchable_Data extends BaseActivity
        implements
        InputDialog.OnInputDialogOkListener,
        Fragment_Purchase_From_And_To_Bus_Stops.OnBuyStopStopTicketListener,
        Fragment_Purchase_From_And_To_Bus_Stops.OnRequestSearchListener {

    /**
     * Saved-state keys for the product and the current search direction, read back in onCreate.
     */
    private static final String KEY_PRODUCT = "no.dalletro.mobileticket.AKT.product";
    private static final String KEY_DIRECTION = "no.dalletro.mobileticket.AKT.direction";
    private static final String TAG = Activity_Purchase_Ticket_Searchable_Data.class.getSimpleName();
    /**
     * The same text is also written as a literal where searchAppData is filled, so the query key
     * stays in step with this constant.
     */
    public static final String EXTRA_SEARCH_BUS_STOP_QUERY = "no.dalletro.mobileticket.AKT.searchBusStopQuery";
    /**
     * Product handed to the fragment; onCreate and handleViewIntent fall back to
     * TicketManager.loadSingleTicketProduct when nothing else supplies one.
     */
    Product chosenProduct;
    Product secondProduct;

    String activityTitle = null;
    public static final String EXTRA_SEARCH_BUS_STOP_DIRECTION = "no.dalletro.mobileticket.AKT.searchBusStopDirection";
    /**
     * Set by onBuyTicket once the ticket is checked and keyed, then read by submitTicketRequest
     * after the PIN is confirmed.
     */
    Ticket pendingTicket;
    boolean busy = false;
    /**
     * Action bar display flags passed as they stand to UiHelper.setupActionBar in onCreate.
     */
    private boolean displayHomeAsUpEnabled = false;
    private boolean displayShowHomeEnabled = true;
    private boolean displayUseLogoEnabled = false;
    private boolean displayShowTitleEnabled = true;
    /**
     * Last search context (query and direction), kept so onSearchRequested can reopen the search
     * with the same values.
     */
    private Bundle searchAppData;
    private MenuItem searchMenuItem;
    private SearchView searchView;
    /**
     * Which end of the trip is being searched: 0 selects the from stop and 1 the to stop, as the
     * selectBusStop calls in onActivityResult show.
     */
    private int direction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        connectionRequired = true;
        ActionBar actionBar = UiHelper.setupActionBar(this, displayHomeAsUpEnabled, displayShowHomeEnabled,
                displayUseLogoEnabled, displayShowTitleEnabled);
        if (getSupportActionBar() != null)
            getSupportActionBar().setIcon(ContextCompat.getDrawable(this, R.drawable.ic_action_tickets));
        // Intent extras are turned into fragment arguments and reused as the fragment's bundle
        // below, so title and product are read from the converted bundle.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            extras = intentToFragmentArguments(getIntent());
            activityTitle = extras.getString("product_purchase_activity_title");
            chosenProduct = extras.getParcelable("chosen_product_object");
        }
        if (activityTitle == null)
            activityTitle = getString(R.string.purchase_product_activity_title);
        actionBar.setTitle(getString(R.string.purchase_product_activity_subtitle));
        actionBar.setSubtitle(activityTitle);
        // Saved state wins over the intent, so a recreated activity keeps the product and
        // direction it had.
        if (savedInstanceState != null) {
            chosenProduct = savedInstanceState.getParcelable(KEY_PRODUCT);
            direction = savedInstanceState.getInt(KEY_DIRECTION);
        }
        // Opens the splash screen when the stored data is not yet saved.
        if (!sharedPrefs.isDataSaved())
            openSplash();
        if (chosenProduct == null)
            chosenProduct = TicketManager.loadSingleTicketProduct(this);
        // Debug-only toast; it reads chosenProduct.wsId, so it relies on the fallback above having
        // set a product.
        if (AppConfig.isDebug())
            Toast.makeText(this, "Activity onCreate()\nProduct Id = " + chosenProduct.wsId, Toast.LENGTH_SHORT).show();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Fragment arguments: the product, the current direction (0 unless restored) and the
        // user's payment type from preferences.
        extras.putParcelable("chosen_product_object", chosenProduct);
        extras.putInt("no.dalletro.mobileticket.AKT.bus_stop_direction", this.direction);
        extras.putString("no.dalletro.mobileticket.AKT.userPaymentType", sharedPrefs.getPaymentType());
        transaction.replace(R.id.fragment_container, Fragment_Purchase_From_And_To_Bus_Stops.newInstance(extras));
        transaction.commit();
        // The launching intent may itself be a search VIEW or SEARCH, so it is handled as soon as
        // the fragment is placed.
        handleIntent(getIntent());
        // Typing keys that nothing else handles starts a local search; onDestroy turns this off
        // again.
        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
    }

    @Override
    protected void onPause() {
        // Drops the stored intent, so getIntent() returns null until onNewIntent sets a new one.
        setIntent(null);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        setDefaultKeyMode(DEFAULT_KEYS_DISABLE);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(KEY_PRODUCT, this.chosenProduct);
        // The literal matches KEY_DIRECTION, so onCreate restores this value.
        outState.putInt("no.dalletro.mobileticket.AKT.direction", this.direction);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request code 2001 is used. On each side a bus stop wins
        // over a zone: index 0 sets the from end and 1 the to end.
        if ((resultCode == RESULT_OK) && (requestCode == 2001)) {
            Zone zoneFrom = data.getParcelableExtra("intent_travel_object_from");
            Zone zoneTo = data.getParcelableExtra("intent_travel_object_to");
            BusStop stopFrom = data.getParcelableExtra("intent_bus_stop_object_FROM");
            BusStop stopTo = data.getParcelableExtra("intent_bus_stop_object_TO");
            data.getIntExtra("selected_direction", 0);
            Fragment_Purchase_From_And_To_Bus_Stops busStopsList = (Fragment_Purchase_From_And_To_Bus_Stops) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (busStopsList != null) {
                if (stopFrom != null)
                    busStopsList.selectBusStop(stopFrom, 0, false);
                else if (zoneFrom != null)
                    busStopsList.selectZone(zoneFrom, 0);
                if (stopTo != null)
                    busStopsList.selectBusStop(stopTo, 1, false);
                else if (zoneTo != null)
                    busStopsList.selectZone(zoneTo, 1);
            }
        }
    }

    @Override
    public void onBuyTicket(Ticket ticket) {
        // The ticket is marked as not activated and hashed, and the device hash is attached before
        // it is validated.
        ticket.setActivated(0);
        ticket.generateHash();
        ticket.deviceHash = no.dalletro.util.RRUUIDManager.getDeviceIdHash(this);
        // Every fee label must be present, must not be the text "null", and must pass
        // RRTimeUtil.isNearNow. The first fee that fails shows a message and ends the purchase, so
        // no PIN dialog appears.
        for (int i = 0; i < ticket.getFees().size(); i++) {
            if (((Fee) ticket.getFees().get(i)).label == null ||
                    ((Fee) ticket.getFees().get(i)).label.equalsIgnoreCase("null")) {
                RRMessage.show(this,
                        getString(R.string.error_date_not_valid),
                        getString(R.string.dialog_error_ticket_types_empty_error_message),
                        null);
                return;
            }
            if (!RRTimeUtil.isNearNow(((Fee) ticket.getFees().get(i)).label)) {
                RRMessage.show(this,
                        getString(R.string.network_time),
                        getString(R.string.the_time_on_this_unit_is_not_the_same_as_network_time),
                        null);
                return;
            }
        }
        String publicKeyHex = null;
        // Key lookup errors are swallowed, which leaves publicKeyHex null and leads to the
        // security error dialog below.
        try {
            publicKeyHex = RRCryptoUtil.getPublicKeyHex(this);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | IOException ignored) {
        }
        if (publicKeyHex != null) {
            ticket.publicKey = publicKeyHex;
            // The ticket waits here until the PIN dialog confirms; the dialog gets the stored
            // password to compare against.
            this.pendingTicket = ticket;
            String dialogTitle = getString(R.string.pin_confirmation_dialog_title);
            String onBuyActionConfirmation = getString(R.string.purchase_confirm_message);
            DialogFragment inputDialogPin = InputDialog.create(InputDialog.enumDialogType.PINCODE,
                    dialogTitle, onBuyActionConfirmation, sharedPrefs.getPassword());
            inputDialogPin.setCancelable(true);
            inputDialogPin.show(getSupportFragmentManager(), "confirm_pin_form");
        } else {
            DialogFragment dFragment = ErrorDialogFragment.newInstance(
                    getString(R.string.dialog_error_title_application_error),
                    getString(R.string.dialog_error_application_security_error_message),
                    null, null, true, false);
            dFragment.setCancelable(true);
            dFragment.show(getSupportFragmentManager(), "errormessage");
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Location updates go to the fragment so it can load the stop nearest to the user, then on
        // to the base class.
        Fragment_Purchase_From_And_To_Bus_Stops fr = (Fragment_Purchase_From_And_To_Bus_Stops) getSupportFragmentManager().
                findFragmentById(R.id.fragment_container);
        if (fr != null)
            fr.loadNearestBusStop(location);
        super.onLocationChanged(location);
    }

    /**
     * Shows the progress dialog and sends the request only when a ticket is pending.
     */
    public void submitTicketRequest() {
        if (this.pendingTicket != null) {
            UiHelper.showProgressDialog(this,
                    null, 0,
                    getString(R.string.ticket),
                    getString(R.string.progress_dialog_buying_ticket),
                    false);
            // The container carries the ticket and its fees together as the request's payload.
            TicketDataContainer crudTicketData = new TicketDataContainer();
            crudTicketData.fees = this.pendingTicket.getFees();
            crudTicketData.ticket = this.pendingTicket;
            // Request type 8 is the add-ticket request; onRequestFinished matches on the same
            // number.
            com.foxykeep.datadroid.requestmanager.Request request = new com.foxykeep.datadroid.requestmanager.Request(8);
            request.put("no.dalletro.mobileticket.extras.crudTicketAddTicketData", crudTicketData);
            // Username, password and payment type come from preferences, and the device hash is
            // computed again for the request.
            request.put("no.dalletro.mobileticket.extras.crudTicketUsername", sharedPrefs.getUsername());
            request.put("no.dalletro.mobileticket.extras.crudTicketPwd", sharedPrefs.getPassword());
            request.put("no.dalletro.mobileticket.extras.crudTicketPayment", sharedPrefs.getPaymentType());
            request.put("no.dalletro.mobileticket.extras.deviceHash", no.dalletro.util.RRUUIDManager.getDeviceIdHash(this));
            requestManager.execute(request, this);
            // Tracked so onRequestFinished ignores results for requests this activity did not send.
            pendingRequests.add(request);
        }
    }

    @Override
    public void onRequestFinished(com.foxykeep.datadroid.requestmanager.Request request, Bundle resultData) {
        // Results for requests this activity did not send are ignored entirely.
        if (pendingRequests.contains(request)) {
            // The progress dialog is dismissed before the type is checked, so it closes for every
            // tracked request.
            UiHelper.dismissProgressDialog();
            switch (request.getRequestType()) {
                case 8: {
                    Ticket ticket;
                    // Success means the result holds the bought ticket. Only then does the user
                    // see the message and go to the main screen, opened with fragment_type 1.
                    if ((ticket = resultData.getParcelable("no.dalletro.mobileticket.extras.ticketAddEditData")) != null) {
                        RRMessage.show(this,
                                getString(R.string.toast_title_ticket_bought),
                                getString(R.string.toast_ticket_bought),
                                null);
                        Intent mainActivity = new Intent(this, Activity_Main.class);
                        // CLEAR_TOP brings an existing main activity forward and removes the
                        // activities above it, this one included.
                        mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                        mainActivity.putExtra("fragment_type", 1);
                        startActivity(mainActivity);
                    }
                    // The request is untracked whether or not a ticket came back; other types go
                    // to the base class.
                    pendingRequests.remove(request);
                    break;
                }
                default: {
                    super.onRequestFinished(request, resultData);
                    break;
                }
            }
        }
    }

    @Override
    public void onInputConfirmed(int id, String pin) {
        // The dialog has already checked the PIN against the stored password.
        submitTicketRequest();
    }

    @Override
    public boolean onSearchRequested() {
        // A finishing activity starts no search and reports false.
        if (!this.isFinishing()) {
            // With stored app data, the search reopens prefilled with the last query, and the
            // bundle comes back as APP_DATA on the result intent.
            if (this.searchAppData != null) {
                startSearch(this.searchAppData.getString("no.dalletro.mobileticket.AKT.searchBusStopQuery"), false, this.searchAppData, false);
                return true;
            }
            return super.onSearchRequested();
        }
        return false;
    }

    @Override
    public void onBusStopSearchRequested(int id, String title) {
        // The fragment's id is the direction (0 from, 1 to). It is saved in the bundle so the
        // picked result can be routed to the right end.
        direction = id;
        searchAppData = new Bundle();
        searchAppData.putString("no.dalletro.mobileticket.AKT.searchBusStopQuery", title);
        searchAppData.putInt("no.dalletro.mobileticket.AKT.searchBusStopDirection", id);
        this.startBusStopSearch(title, this.searchAppData);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent so getIntent() reflects the latest search result.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // VIEW comes from a picked search suggestion, SEARCH from a typed query
        if (Intent.ACTION_VIEW.equals(intent.getAction()))
            handleViewIntent(intent);
        else if (Intent.ACTION_SEARCH.equals(intent.getAction()))
            startBusStopSearch(intent.getStringExtra(SearchManager.QUERY),
                    intent.getBundleExtra(SearchManager.APP_DATA));
    }

    private void startBusStopSearch(String title, Bundle appData) {
        // A non-empty title opens search prefilled with it. An empty one stores appData and goes
        // through onSearchRequested, which then takes the stored-bundle branch.
        if (!TextUtils.isEmpty(title))
            startSearch(title, false, appData, false);
        else {
            this.searchAppData = appData;
            this.searchAppData.putString("no.dalletro.mobileticket.AKT.searchBusStopQuery", title);
            this.onSearchRequested();
        }
    }

    private void handleViewIntent(Intent intent) {
        BusStop ticketBusStopTo = null;
        Uri uri = intent.getData();
        // The URI points at the picked suggestion; only the first row is read, for its ws id
        // column.
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int busStopWsId = cursor.getInt(cursor.getColumnIndexOrThrow(Bus_Stop_Virtual_Database.wsIdColumn));
            // Looks the stop up by its busStopWsId as text.
            ticketBusStopTo = no.dalletro.util.RRDbHandling.BusStopHandling.findStopByWsId(this, String.valueOf(busStopWsId));
        }
        // The cursor is closed whether or not a row was found.
        if (cursor != null)
            cursor.close();
        if (chosenProduct == null)
            chosenProduct = TicketManager.loadSingleTicketProduct(this);
        Bundle appData = intent.getBundleExtra(android.app.SearchManager.APP_DATA);
        int busStopDirection;
        // A search started from this activity carries its direction, defaulting to 0. Without app
        // data the stop is treated as the to stop (1), and a full argument bundle is built here.
        if (appData != null)
            busStopDirection = appData.getInt("no.dalletro.mobileticket.AKT.searchBusStopDirection", 0);
        else {
            busStopDirection = 1;
            this.direction = busStopDirection;
            appData = new Bundle();
            appData.putParcelable("chosen_product_object", chosenProduct);
            appData.putInt("no.dalletro.mobileticket.AKT.bus_stop_direction", this.direction);
            appData.putString("no.dalletro.mobileticket.AKT.userPaymentType", sharedPrefs.getPaymentType());
        }
        // A found stop is stored as the to-stop argument. A new fragment is made with it if none
        // is placed yet, otherwise it is selected in the existing fragment for the resolved
        // direction.
        if (ticketBusStopTo != null) {
            appData.putParcelable("intent_bus_stop_object_TO", ticketBusStopTo);
            Fragment_Purchase_From_And_To_Bus_Stops sl = (Fragment_Purchase_From_And_To_Bus_Stops) getSupportFragmentManager().
                    findFragmentById(R.id.fragment_container);
            if (sl == null) {
                // App data from a search lacks product and payment type, so they are added before
                // the bundle becomes fragment arguments.
                appData.putParcelable("chosen_product_object", chosenProduct);
                appData.putInt("no.dalletro.mobileticket.AKT.bus_stop_direction", busStopDirection);
                appData.putString("no.dalletro.mobileticket.AKT.userPaymentType", sharedPrefs.getPaymentType());
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.replace(R.id.fragment_container, Fragment_Purchase_From_And_To_Bus_Stops.newInstance(appData));
                fragmentTransaction.commit();
            } else
                sl.selectBusStop(ticketBusStopTo, busStopDirection, false);
        } else {
            // If no stop is found, every row at the zone content URI is deleted and an error is
            // shown before exiting.
            getContentResolver().delete(MobileTicketContent.DBzone.CONTENT_URI, null, null);
            showErrorAndExit(false, "En feil oppstod", "Hvis feilen vedvarer... prøv å installer på nytt");
        }
    }
}
