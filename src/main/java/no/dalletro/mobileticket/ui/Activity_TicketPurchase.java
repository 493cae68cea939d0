/*
 * Hosts the ticket purchase flow. On create it reads the chosen product from the intent extras and
 * sends a request for lines; only when that request's result reaches onRequestFinished() does the first purchase
 * fragment appear, picked from the product's topology and type codes. Fragments report back
 * through the listener callbacks: a chosen direction or line swaps in the next fragment, and a
 * bought ticket is checked, stored in ticketToBuy and guarded by a PIN dialog. Confirming the PIN
 * sends the stored ticket with the saved username and password. Every request is added to
 * pendingRequests, so onResume can pass running ones back to requestManager and drop the rest.
 */
package no.dalletro.mobileticket.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import com.foxykeep.datadroid.requestmanager.Request;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import no.dalletro.dialogs.ErrorDialogFragment;
import no.dalletro.dialogs.InputDialog;
import no.dalletro.mobileticket.config.AppConfig;
import no.dalletro.mobileticket.config.SharedPrefsConfig;
import no.dalletro.mobileticket.data.model.BusStop;
import no.dalletro.mobileticket.data.model.Fee;
import no.dalletro.mobileticket.data.model.Line;
import no.dalletro.mobileticket.data.model.Product;
import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.data.model.TicketDataContainer;
import no.dalletro.mobileticket.data.requestmanager.MobileTicketRequestFactory;
import no.dalletro.mobileticket.dialogs.ResetPasswordDialog;
import no.dalletro.mobileticket.dialogs.WrongPasswordDialog;
import no.dalletro.mobileticket.helpers.AppHelper;
import no.dalletro.mobileticket.helpers.UiHelper;
import no.dalletro.togital.app.R;
import no.dalletro.util.RRCryptoUtil;
import no.dalletro.util.RRFileUtil;
import no.dalletro.util.RRMessage;
import no.dalletro.util.RRTimeUtil;
import no.dalletro.util.RRUUIDManager;

/**
 * <p/>
 * This activity has facilities which can determine the users location
 * <p/>
 * This activity is host for the various purchase fragments
 * <p/>
 * Some fragments are in charge of retrieving a final object and adding the ticket
 * in such cases, the added ticket needs to be signed, verified for correct local time, and stored on the server
 * <p/>
 */

public class Activity_TicketPurchase extends BaseActivity
        implements InputDialog.OnInputDialogFailedListener,
        InputDialog.OnInputDialogOkListener,
        ResetPasswordDialog.OnSendResetPassword,
        WrongPasswordDialog.OnForgotPasswordListener,
        Fragment_Purchase_Choose_Direction_From_Routes.OnDirectionChosenListener,
        Fragment_Purchase_Choose_Line.OnLineChosenListener,
        Fragment_Purchase_Period_Ticket.OnBuyPeriodTicketListener,
        Fragment_Purchase_Stop_Stop.OnBuyStopStopTicketListener,
        Fragment_Purchase_Value_Card.OnBuyValueCardListener {
    /**
     * Title shown in the action bar, taken from the "product_purchase_activity_title" extra, or
     * the default purchase title string when that extra is absent.
     */
    String activityTitle = null;
    /**
     * default direction
     */
    private static final int DIRECTION_OUTBOUND = 0;
    private static final int DIRECTION_INBOUND = 1;

    /**
     * routeFragment holds the first step, which is the direction or line chooser. ticketFragment
     * holds the period or value card fragment. stopStopFragment holds the last fragment built by
     * createStopStopFragment, which onBackPressed checks for visibility.
     */
    Fragment routeFragment;
    Fragment ticketFragment;
    Fragment stopStopFragment;
    Product product;
    /**
     * Set only in onLineChosen and put into the stop-stop fragment's arguments as
     * "chosen_line_object", so it is null until a line has been chosen.
     */
    Line line;
    /**
     * True only when product.returnTicket is exactly 1; it is passed to the stop-stop fragment as
     * "show_round_trip_checkbox".
     */
    boolean returnTicket = false;
    Product defaultProduct;
    /**
     * Holds the prepared ticket between onBuyTicket and PIN confirmation; submitTicketRequest
     * sends a purchase only when this is set.
     */
    Ticket ticketToBuy;
    /**
     * Favorite ticket from the intent extras or the saved favorite. When its pendingId is 0 or more, it overrides the
     * direction chosen in createStopStopFragment.
     */
    Ticket favoriteTicket;
    private SharedPrefsConfig prefsConfig;
    /**
     * Passed to clearPendingRequest from onResume; nothing in this class changes it from -1.
     */
    private int pendingRequestId = -1;
    private static final int DEFAULT_DIRECTION = 0;



    /**
     * Without a product in the extras the activity shows a toast and finishes before any request
     * is sent. Otherwise the lines request goes out at once, and the first purchase fragment is
     * shown only when its result arrives in onRequestFinished().
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        //Request indeterminate progress feature
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_purchase);
        prefsConfig = new SharedPrefsConfig(this);

        connectionRequired = true;

        final Bundle b = getIntent().getExtras();
        if (b != null) {
            activityTitle = b.getString("product_purchase_activity_title");
            product = b.getParcelable("chosen_product_object");
            favoriteTicket = b.getParcelable("is_favorite_ticket");
        }

        if (activityTitle == null) {
            activityTitle = getString(R.string.purchase_product_activity_title);
        }

        //Give the activity a title
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(activityTitle);

        if (product == null) {
            Toast.makeText(this, "An error occured - Must choose product", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The favorite saved on this product's purchase screen preselects its choices.
        Ticket savedFavorite = SharedPrefsConfig.getFavoriteTicket(this);
        if (favoriteTicket == null && savedFavorite != null && savedFavorite.productId == product.wsId)
            favoriteTicket = savedFavorite;

        requestLinesForProducts();
        // Any value other than 1, including 0, leaves returnTicket false.
        returnTicket = product.returnTicket == 1;


        // The bitmap is loaded only for a non-empty image URI and is tinted with the white colour
        // resource.
        if (product.imageUri != null && !product.imageUri.isEmpty()) {
            Bitmap b2 = RRFileUtil.loadScaledBitmap(product.imageUri, this);
            int accentColor = getResources().getColor(android.R.color.white);
            tintBitmap(accentColor, b2);
        }

        LayoutInflater.from(getApplicationContext());

        inflateHeader();
        inflateFooter();


    }

    /**
     * Chooses the fragment that fills R.id.fragment_container. Single or transfer tickets on
     * stop_stop or zone_zone_simple topologies take two steps: first a direction chooser
     * (startsWithDirectionChooser) or a line chooser (startsWithLineChooser), then a stop-stop fragment. Line-topology
     * 30-day period tickets and value cards go straight to their own fragment. Any other
     * combination commits an empty transaction. Nothing happens when isActive() is false or the
     * activity is finishing.
     */
    private void showPurchaseFragment(int direction, boolean isFirst) {
        // setup transaction
        if (isTransactionSafe() && !isFinishing()) {
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            // The product and, when set, the favorite ticket go to the fragment being created. The
            // startsWithDirectionChooser direction chooser is the one fragment created without these arguments.
            final Bundle b = new Bundle();
            b.putParcelable("chosen_product_object", product);
            if (favoriteTicket != null) {
                b.putParcelable("is_favorite_ticket", favoriteTicket);
            }

            if ((product.topologyType.equalsIgnoreCase("stop_stop") || product.topologyType.equalsIgnoreCase("zone_zone_simple")) && (product.typeCode.equalsIgnoreCase("single_ticket") || product.typeCode.equalsIgnoreCase("transfer_ticket"))) {
                if (isFirst && AppConfig.App.startsWithDirectionChooser()) {
                    routeFragment = new Fragment_Purchase_Choose_Direction_From_Routes();
                    transaction.replace(R.id.fragment_container, routeFragment);
                } else if (isFirst && AppConfig.App.startsWithLineChooser()) {
                    routeFragment = new Fragment_Purchase_Choose_Line();
                    routeFragment.setArguments(b);
                    transaction.replace(R.id.fragment_container, routeFragment);
                } else if (!isFirst && AppConfig.App.startsWithDirectionChooser()) {
                    // Only a single ticket with direction 0 gets direction 0. A transfer ticket,
                    // or any direction other than 0 (such as the -1 passed from onBackPressed),
                    // gets 1. For example, transfer_ticket with direction 0 calls
                    // createStopStopFragment(DIRECTION_INBOUND, b).
                    if (product.typeCode.equalsIgnoreCase("single_ticket") && direction == 0) {
                        transaction.replace(R.id.fragment_container, createStopStopFragment(DIRECTION_OUTBOUND, b));
                    } else {
                        transaction.replace(R.id.fragment_container, createStopStopFragment(DIRECTION_INBOUND, b));
                    }

                } else if (!isFirst && AppConfig.App.startsWithLineChooser()) {
                    if (product.typeCode.equalsIgnoreCase("single_ticket") && direction == 0) {
                        transaction.replace(R.id.fragment_container, createStopStopFragment(DIRECTION_OUTBOUND, b));
                    } else {
                        transaction.replace(R.id.fragment_container, createStopStopFragment(DIRECTION_INBOUND, b));
                    }

                }
            } else if (product.topologyType.equalsIgnoreCase("line") && product.typeCode.equalsIgnoreCase("period_ticket_30_day")) {
                ticketFragment = new Fragment_Purchase_Period_Ticket();
                ticketFragment.setArguments(b);
                transaction.replace(R.id.fragment_container, ticketFragment);
            } else if (product.topologyType.equalsIgnoreCase("line") && product.typeCode.equalsIgnoreCase("value_card")) {
                ticketFragment = new Fragment_Purchase_Value_Card();
                ticketFragment.setArguments(b);
                transaction.replace(R.id.fragment_container, ticketFragment);
            }

            transaction.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * On RESULT_OK the map's stop for the side of the spinner whose map button was used, the
     * direction (default 0) and that spinner's id (default -1) are handed to the fragment in the
     * container. That fragment must then be a
     * Fragment_Purchase_Stop_Stop for the cast to succeed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            int directionIndex = data.getIntExtra("selected_direction", DEFAULT_DIRECTION);
            int selectedSpinnerItemPosition= data.getIntExtra("selected_stop_spinner",-1);
            BusStop busStopObject = data.getParcelableExtra(selectedSpinnerItemPosition == R.id.spinner_ToBusStop ? "intent_bus_stop_object_TO" : "intent_bus_stop_object_FROM");

            if (busStopObject != null) {
                Fragment_Purchase_Stop_Stop depFragment = (Fragment_Purchase_Stop_Stop) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (depFragment != null) {
                    depFragment.selectStop(busStopObject, directionIndex,selectedSpinnerItemPosition);
                }
            }


        }
    }



    /**
     * Each pending request that requestManager.isRequestInProgress(request) accepts is passed back to requestManager
     * with this activity; the others go to requestManager.callListenerWithCachedData and are removed from the list. i is
     * decremented before removal so the element that slides into the freed slot is not skipped.
     * Example: with [r0, r1, r2] and r1 dropped at i = 1, i becomes 0, then 1 again, which now
     * points to r2.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //Reattach to requests still running, or deliver the results of finished ones
        if (pendingRequests.size() > 0) {
            for (int i = 0; i < pendingRequests.size(); i++) {
                Request wantedRequest = pendingRequests.get(i);
                wantedRequest.getRequestType();
                if (requestManager.isRequestInProgress(wantedRequest)) {
                    requestManager.addRequestListener(this, wantedRequest);
                } else {
                    requestManager.callListenerWithCachedData(this, wantedRequest);
                    i--;
                    pendingRequests.remove(wantedRequest);
                    clearPendingRequest(pendingRequestId, null);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Builds a new stop-stop fragment on every call and remembers it in stopStopFragment. The line
     * and round-trip flag are written into the given bundle, or into a new one when b is null. A
     * favorite ticket's pendingId of 0 or more replaces direction. Only 0 and 1 set
     * "bus_stop_direction"; any other value leaves the key out. Example: direction 0 with
     * pendingId 1 stores 1.
     */
    public Fragment createStopStopFragment(int direction, Bundle b) {

        stopStopFragment = new Fragment_Purchase_Stop_Stop();
        if (b == null) {
            b = new Bundle();
        }

        b.putParcelable("chosen_line_object", line);
        b.putBoolean("show_round_trip_checkbox", returnTicket);

        if (favoriteTicket != null && -1 < favoriteTicket.pendingId) {
            direction = favoriteTicket.pendingId;
        }

        switch (direction) {
            case DIRECTION_OUTBOUND:
                b.putInt("bus_stop_direction", 0);
                break;
            case DIRECTION_INBOUND:
                b.putInt("bus_stop_direction", 1);
                break;
            default:
                break;
        }

        stopStopFragment.setArguments(b);
        return stopStopFragment;
    }


    /**
     * The ticket is marked not activated, hashed and given the device id hash before any check, so
     * the passed object is changed even when the purchase stops there. With no fees nothing else
     * happens. If the first fee's label is not near the current time according to
     * RRTimeUtil.isNearNow, a network time message is shown. Otherwise a public key PEM is
     * required before the PIN is asked for.
     */
    @Override
    public void onBuyTicket(Ticket ticket) {
        ticket.setActivated(0);
        ticket.generateHash();
        ticket.deviceHash = RRUUIDManager.getDeviceIdHash(Activity_TicketPurchase.this);

        if (ticket.getFees() == null || ticket.getFees().size() == 0) {
            // nothing to buy without fees
        }
        else if (!RRTimeUtil.isNearNow(((Fee) ticket.getFees().get(0)).label)) {
            RRMessage.show(this, getString(R.string.network_time), getString(R.string.the_time_on_this_unit_is_not_the_same_as_network_time), null);
        } else {
            // If reading the key throws, publicKey stays null and the application security error
            // dialog is shown instead of the PIN dialog.
            String publicKey = null;
            try {
                publicKey = RRCryptoUtil.getPublicKeyPem(this);
            } catch (NoSuchAlgorithmException | InvalidKeySpecException | IOException e) {
            }

            if (publicKey != null) {
                ticket.publicKey = publicKey;

                ticketToBuy = ticket;

                // The saved password is given to the dialog. Its outcome returns through
                // onInputConfirmed, which sends the purchase, or through onInputFailed.
                DialogFragment dialog = InputDialog.create(InputDialog.enumDialogType.PINCODE, "", prefsConfig.getPassword());
                dialog.setCancelable(true);
                dialog.show(getSupportFragmentManager(), "confirm_pin_form");
            } else {
                DialogFragment newFragment = ErrorDialogFragment.newInstance(getString(R.string.dialog_error_title_application_error), getString(R.string.dialog_error_application_security_error_message), null, null, true, true);

                newFragment.setCancelable(true);
                newFragment.show(getSupportFragmentManager(), "errormessage");
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        // Each location update is forwarded to the fragment in the container, which is cast as a
        // stop-stop fragment.
        Fragment_Purchase_Stop_Stop depFragment = (Fragment_Purchase_Stop_Stop) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (depFragment != null) {
            depFragment.onLocationFound(location);
        }
    }

    @Override
    public void requestLinesForProducts() {
        UiHelper.showProgressDialog(this, null, 0, getString(R.string.ticket), getString(R.string.loading_busstops), false);

        String productCode = String.valueOf(product.wsId);
        String productTopology = product.topologyType;

        final Request request = MobileTicketRequestFactory.createType16(1);
        request.put("product_id", productCode);
        request.put("product_topology_name", productTopology);

        requestManager.execute(request, this);
        pendingRequests.add(request);
    }




    /**
     * Sends the purchase. ticketToBuy and its fees are wrapped in a TicketDataContainer, the saved
     * username, password and device id hash are added, and the request is queued and tracked in
     * pendingRequests.
     */
    public void submitTicketRequest() {
        if (ticketToBuy != null) {
            UiHelper.showProgressDialog(this, null, 0, getString(R.string.ticket), getString(R.string.progress_dialog_buying_ticket), false);
            TicketDataContainer tdc = new TicketDataContainer();
            tdc.fees = ticketToBuy.getFees();
            tdc.ticket = ticketToBuy;

            Request request = new Request(8);
            request.put("no.dalletro.mobileticket.extras.crudTicketAddTicketData", tdc);
            request.put("no.dalletro.mobileticket.extras.crudTicketUsername", prefsConfig.getUsername());
            request.put("no.dalletro.mobileticket.extras.crudTicketPwd", prefsConfig.getPassword());
            request.put("no.dalletro.mobileticket.extras.crudTicketPayment", prefsConfig.getPaymentType());
            request.put("no.dalletro.mobileticket.extras.deviceHash", RRUUIDManager.getDeviceIdHash(Activity_TicketPurchase.this));

            requestManager.execute(request, this);
            pendingRequests.add(request);
        }
    }

    /**
     * Dismisses the progress dialog, then branches on request.getRequestType(). The values 8 and 12 are the
     * numbers the purchase and password reset requests are built with in this class.
     */
    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        super.onRequestFinished(request, resultData);

        UiHelper.dismissProgressDialog();

        if (request.getRequestType() == 8) {

            Ticket ticketObject = resultData.getParcelable("no.dalletro.mobileticket.extras.ticketAddEditData");
            // Without a ticket in the result data nothing further happens and the user stays on
            // this screen.
            if (ticketObject != null) {
                RRMessage.show(this, getString(R.string.toast_title_ticket_bought), getString(R.string.toast_ticket_bought), null);

                Intent intent = new Intent(this, Activity_Main.class);
                // CLEAR_TOP brings back an existing Activity_Main and removes the activities above
                // it, this one included; fragment_type 1 is passed along as an extra.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                intent.putExtra("fragment_type", 1);
                startActivity(intent);
            }

        } else if (request.getRequestType() == 12) {
            // A finished password reset shows the logout message and logs the user out through
            // AppHelper.
            RRMessage.show(this, null, getString(R.string.dialog_password_has_been_reset_logout), null);
            AppHelper.logout(this);
        } else if (request.getRequestType() == 16) {
            /**
             * lines are loaded, show the first purchase step
             */
            showPurchaseFragment(-1, true);
        }

    }

    /**
     * Dismisses the progress dialog, shows the request error through ErrorDialogFragment, then
     * passes the request to requestManager.removeRequestListener with this activity.
     */
    @Override
    public void onRequestCustomError(Request request, Bundle resultData) {
        UiHelper.dismissProgressDialog();

        ErrorDialogFragment.showRequestError(this, requestManager, null, null, request, resultData, true);
        requestManager.removeRequestListener(this, request);
    }

    private void clearPendingRequest(int pendingRequest, Bundle resultData) {
    }

    @Override
    public void onInputConfirmed(int inputFlag, String message) {
        submitTicketRequest();
    }

    @Override
    public void onInputFailed() {
        WrongPasswordDialog newFragment = WrongPasswordDialog.newInstance();
        newFragment.setCancelable(true);
        newFragment.show(getSupportFragmentManager(), "wrong_password");
    }

    @Override
    public void onForgotPassword() {
        // The reset dialog is filled with the username from sharedPrefs. Whatever it returns in
        // onSend becomes the username of the reset request.
        DialogFragment dialog = ResetPasswordDialog.newInstance(8199, sharedPrefs.getUsername());
        dialog.setCancelable(true);
        dialog.show(getSupportFragmentManager(), "reset_password");
    }

    @Override
    public void onSend(String msisdn) {
        requestPasswordReset(msisdn);
    }

    /**
     * The result of this request is handled by the 12 branch of onRequestFinished(), which logs the user out.
     */
    private void requestPasswordReset(String username) {
        UiHelper.showProgressDialog(this, null, 0, null, getString(R.string.progress_reset_password), true);
        Request request = new Request(12);
        request.put("no.dalletro.mobileticket.extras.userName", username);

        requestManager.execute(request, this);
        pendingRequests.add(request);
    }

    @Override
    public void onDirectionChosen(int direction) {
        // A chosen direction goes straight to the second step.
        showPurchaseFragment(direction, false);
    }

    @Override
    public void onLineChosen(Line line) {
        // The line is stored first so createStopStopFragment can put it in the bundle.
        // DEFAULT_DIRECTION (0) gives direction 0 only for single tickets.
        this.line = line;
        showPurchaseFragment(DEFAULT_DIRECTION, false);
    }

    @Override
    public void onBackPressed() {
        // For startsWithDirectionChooser, pressing back while the stop-stop fragment is visible returns to the
        // direction chooser instead of leaving the activity.
        if (AppConfig.App.startsWithDirectionChooser() && stopStopFragment != null && stopStopFragment.isVisible()) {
            showPurchaseFragment(-1, true);
        } else {
            super.onBackPressed();
        }
    }


}
