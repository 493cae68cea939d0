/*
 * Shows one ticket either in a dialog-style panel or in a fragment screen with an action bar,
 * chosen by the fragment_type extra. For a ticket that isn't expired, the payload is verified and
 * copied onto the ticket before the fragment gets both as arguments. Activation starts in
 * onTicketActivate: up to two confirmation dialogs, one for an already active ticket and one for
 * less than an hour of validity, lead through onOk to showTicketFragment. That method saves the
 * activation locally, sends a type-9 add-ticket request and shows the ticket fragment again, and
 * the request callbacks report server failures and dismiss the progress dialog.
 */
package no.dalletro.mobileticket.ui;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;

import java.text.ParseException;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import no.dalletro.android.toolbox.RR_UIUtils;
import no.dalletro.dialogs.ErrorDialogFragment;
import no.dalletro.mobileticket.data.factory.FeeListJsonFactory;
import no.dalletro.mobileticket.data.model.Payload;
import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.data.model.TicketDataContainer;
import no.dalletro.mobileticket.data.provider.MobileTicketContent;
import no.dalletro.mobileticket.data.requestmanager.MobileTicketRequestFactory;
import no.dalletro.mobileticket.dialogs.GeneralOkCancelDialog;
import no.dalletro.mobileticket.helpers.UiHelper;
import no.dalletro.mobileticket.toolbox.CrashlyticsManager;
import no.dalletro.togital.app.R;
import no.dalletro.util.RRDbHandling;
import no.dalletro.util.RRMessage;
import no.dalletro.util.RRTimeUtil;
import no.dalletro.util.RRUUIDManager;

import org.json.JSONException;

/**
 * Shows the ticket details. It receives a ticket object from the intent extras.
 */
public class Activity_Ticket extends BaseActivity implements RequestManager.RequestListener,
        GeneralOkCancelDialog.OnGeneralDialogCancel, GeneralOkCancelDialog.OnGeneralDialogOk,
        Fragment_Ticket.OnTicketExpireListener, Fragment_Ticket_Inactive.OnTicketActivateListener {

    /**
     * Values for the fragment_type extra; TYPE_DIALOG is used when the extra is missing.
     */
    public static final int TYPE_DIALOG=0;
    public static final int TYPE_FRAGMENT=1;


    // Constants
    private static final String ERROR_PAYLOAD_TEXT = "error with payload";
    /**
     * Fragment tag of the less-than-an-hour confirmation; the overwrite confirmation uses its own
     * tag.
     */
    private static final String ACTIVATE_TICKET_TAG = "activate_ticket";

    // Data
    Ticket ticket;
    /**
     * Verified payload; it stays null for expired tickets and is cleared again in onTicketExpired.
     */
    Payload payload;

    // UI
    FrameLayout fragmentContainer;

    // Fragments
    FragmentManager fragmentManager;
    Fragment contentFragment;
    Fragment ticketFragment;
    GeneralOkCancelDialog confirmDialog;
    /**
     * Set once the less-than-an-hour dialog is shown, so onOk activates on the next OK instead of
     * showing it again.
     */
    boolean expireDialogShown=false;

    // Logging
    private final String TAG = Activity_Ticket.class.getSimpleName();

    private int fragmentType=TYPE_DIALOG;


    private boolean customContent = false;
    private boolean showHomeUp = true;
    private boolean showLogo = false;
    private boolean showTitle = true;
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        // FLAG_SECURE keeps the ticket out of screenshots and non-secure displays.
        if (RR_UIUtils.isHoneycombOrLater()) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        // Obtain intent and extras
        ticket = getIntent().getParcelableExtra("intent_ticket_object");
        fragmentType = getIntent().getIntExtra("fragment_type", TYPE_DIALOG);
        // A missing ticket shows an error and ends the activity before any fragment work.
        if (ticket == null) {
            RRMessage.show(this,  getString(R.string.dialog_error_title_ticket_error),
                    getString(R.string.dialog_error_ticket_error_message), null);
            finish();
            return;
        } else if (ticket.getTicketExpired() == 0) {
            loadPayload();
        }

        fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // The same arguments feed whichever fragment is picked below.
        Bundle arguments = new Bundle();
        arguments.putParcelable("intent_ticket_object", ticket);
        arguments.putParcelable("intent_payload_object", payload);

        ticketFragment = Fragment_Ticket.newInstance(arguments);

        Fragment frag = null;

        switch(fragmentType) {
            case  TYPE_DIALOG :
                // The dialog theme and layout are applied only when contentFragment is set;
                // otherwise frag stays null and the activity finishes below.
                if (contentFragment != null) {
                    frag = contentFragment;
                    setTheme(android.R.style.Theme_Holo_Light_Panel);

                    setContentView(R.layout.activity_dialog_layout);

                    frag.setArguments(arguments);
                    ft.replace(R.id.fragment_container, contentFragment);

                }
                break;
            case  TYPE_FRAGMENT :
                {
                    setContentView(R.layout.activity_fragment_container);
                    ActionBar ab = UiHelper.setupActionBarWithAllOptions(this, customContent, showHomeUp, showLogo, showTitle);
                    String title ="";
                    // The title follows the ticket's type code, compared ignoring case; an unknown
                    // code leaves the title empty.
                    if (ticket.typeCode.equalsIgnoreCase("single_ticket") ) {
                        title = getString(R.string.ticket_product_single_ticket_trip_title);
                        if (getSupportActionBar() != null)
                            getSupportActionBar().setIcon(ContextCompat.getDrawable(this, R.drawable.ic_action_tickets));
                    } else if (ticket.typeCode.equalsIgnoreCase("transfer_ticket") ) {
                        title = getString(R.string.ticket_product_transfer_ticket_trip_title);
                    } else if (ticket.typeCode.equalsIgnoreCase("period_ticket_30_day") ) {
                        title = getString(R.string.ticket_product_period_ticket_30_day_trip);
                    } else if (ticket.typeCode.equalsIgnoreCase("value_card") ) {
                        title = getString(R.string.ticket_product_value_card_trip);
                    }
                    ab.setTitle(title);
                    String subtitle = "";

                    if (!TextUtils.isEmpty(subtitle)) {
                        ab.setSubtitle(subtitle);
                    }

                    // Start with the ticket fragment
                    if (ticketFragment != null) {
                        frag = ticketFragment;
                        ticketFragment.setArguments(arguments);
                        ft.replace(R.id.fragment_container, ticketFragment);
                    }

                }
                break;
            default: break;
        }
        // Commits only when a fragment was placed; an unknown fragment_type also ends here with
        // finish.
        if(frag!=null)ft.commit();
        else {
            Log.d(TAG,"fragment is null");
            finish();
        }

    }


    //----------------------------------------------------------------------------------------------
    // Init methods
    //----------------------------------------------------------------------------------------------

    private void initViews() {
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        fragmentContainer = (FrameLayout) findViewById(R.id.fragment_container);
    }

    @Override
    public void onTicketActivate(Ticket ticket) {
        // Before activating, it queries at most one ticket of the current user that matches the
        // active-state selection. A hit shows the overwrite dialog, whose OK continues in onOk.
        // With no hit, less than an hour of validity shows the expiry dialog, and otherwise the
        // ticket activates at once. The dialogs appear only while this window has focus.
        this.ticket = ticket;
        expireDialogShown = false;
    ContentResolver cr = getContentResolver();
    Cursor  ticketCursor =  cr.query(MobileTicketContent.DBticket.CONTENT_URI,
                RRDbHandling.TicketHandling.idWsProjection,
                RRDbHandling.TicketHandling.currentStateUserSelection,
                new String[]{sharedPrefs.getUser().userId },

                RRDbHandling.TicketHandling.idLimitOne);

        boolean activeTicketExists = ticketCursor.getCount() > 0;
        ticketCursor.close();
        if(activeTicketExists) {
            // Displaying an dialog asking for overwriting active ticket if one exists
                confirmDialog = GeneralOkCancelDialog.newInstance(getString(R.string.header_title_activate_ticket),
                        getString(R.string.active_ticket_exists_do_you_want_to_activate_anyway));
                if (this.hasWindowFocus())
                    confirmDialog.show(getSupportFragmentManager(), "activate ticket?");


        } else {
            boolean gt1 = requestLocationUpdates();
            if (gt1) {
                confirmDialog = GeneralOkCancelDialog.newInstance(getString(R.string.title_question_activate_ticket),
                        getString(R.string.dialog_message_the_ticket_will_expire_at_x_are_you_sure_you_want_to_activate_it,
                                RRTimeUtil.formatCalendar(Ticket.getValidityCalendar(this, ticket, false, false, true), "kk:mm")));
                if (this.hasWindowFocus())
                    confirmDialog.show(getSupportFragmentManager(), ACTIVATE_TICKET_TAG);
                expireDialogShown = true;
            } else showTicketFragment(this.ticket);
        }
    }
    private boolean requestLocationUpdates() {
        /** Returns true if less than one hour of validity is left. */


        Calendar ticketExpirationTime = Ticket.getValidityCalendar(this, ticket, false,
                false, true);
        Calendar now = Calendar.getInstance();

        // The millisecond gap is truncated toward zero to whole hours. For example, 59 minutes
        // left gives 0 and true, 90 minutes gives 1 and false, and an end 30 minutes in the past
        // also gives 0 and true.
        long timeLeftInHours = ticketExpirationTime.getTimeInMillis()-now.getTimeInMillis();
         timeLeftInHours = (int) TimeUnit.MILLISECONDS.toHours(timeLeftInHours);
        if( timeLeftInHours< 1) return true;
         else return false;

    }

    private void showTicketFragment(Ticket ticket) {
        // Marks the ticket active with the current time formatted by RRTimeUtil and saves it,
        // sends the type-9 request, then replaces the fragment with fresh arguments. Callers pass
        // this.ticket, so the activated ticket is the one placed in the arguments.
        ticket.activateAndSave(this, RRTimeUtil.formatMillis(System.currentTimeMillis()));
        dispatchRequest(9, ticket);

        FragmentTransaction ft = fragmentManager.beginTransaction();

        ft = getSupportFragmentManager().beginTransaction();

        Bundle args = new Bundle();
        args.putParcelable("intent_ticket_object", this.ticket);
        args.putParcelable("intent_payload_object", payload);

        ticketFragment = Fragment_Ticket.newInstance(args);

        ft.replace(R.id.fragment_container, ticketFragment).commit();

    }


    //----------------------------------------------------------------------------------------------
    // GeneralOkCancelDialog button click methods
    //----------------------------------------------------------------------------------------------

    @Override
    public void onOk() {

        // Handles OK from both dialogs. For example, if an active ticket exists and 30 minutes
        // remain, the first OK, on the overwrite dialog, shows the expiry dialog and sets
        // expireDialogShown, and the second OK activates. With two hours left, the first OK
        // activates directly.
        boolean gt1 = requestLocationUpdates();
        if (gt1 && !expireDialogShown) {
            confirmDialog = GeneralOkCancelDialog.newInstance(getString(R.string.title_question_activate_ticket),
                    getString(R.string.dialog_message_the_ticket_will_expire_at_x_are_you_sure_you_want_to_activate_it, RRTimeUtil.formatCalendar(Ticket.getValidityCalendar(this, ticket, false, false, true), "kk:mm")));

            confirmDialog.show(getSupportFragmentManager(), ACTIVATE_TICKET_TAG);
            expireDialogShown = true;
        } else {
            showTicketFragment(ticket);
        }
    }


    /**
     * Cancelling either dialog leaves the ticket inactive and unchanged.
     */
    @Override
    public void onCancel() {

    }


    //----------------------------------------------------------------------------------------------
    // Utility methodss
    //----------------------------------------------------------------------------------------------

    /**
     * Loads the payload if it's available.
     *
     */
    private void loadPayload() {
        // A payload that fails verification sets result code 3003 and finishes the activity.
        // Otherwise its creation time and validity are copied onto the ticket for the fragment.
        payload = ticket.verifyPayload(this, TAG);
        if (payload == null) {
            setResult(3003);
            finish();
        } else {
            ticket.creationTime = payload.creation;
            ticket.valid = payload.valid;
            // Validity check - shows a warning if it fails
            try {
                // A failed validity check only warns about the device time, and the ticket still
                // shows; a date that can't be parsed shows the security error instead.
                if(!payload.isTicketValid(ticket)) {
                    RRMessage.show(this,  getString(R.string.dialog_error_title_ticket_error),
                            getString(R.string.dialog_error_ticket_device_time_error_message));

                }

            } catch (ParseException e) {
                RRMessage.show(this,  getString(R.string.title_general_error),
                                getString(R.string.dialog_error_application_security_error_message),
                                getResources().getDrawable(R.drawable.ic_warning));

            }
        }
    }

    /** Implemented to receiver callback from fragment **/
    @Override
    public void onTicketExpired(Ticket ticket, Boolean isAboutToExpire) {
        // Only an about-to-expire notice drops the payload and invalidates the stored ticket;
        // other notices are ignored.
        if(isAboutToExpire) {
            payload=null;
            ticket.invalidateAndSave(this);
        }
            }






    /**
     * Method that on given request type dispatch the request.
     *
     * @param requestType the type of request to send to the server.
     */
    private void dispatchRequest(int requestType, Ticket t) {
        // Only type 9 is handled. The ticket and its fees, parsed from its order lines, are
        // wrapped in a container, and getOrCreateAddTicketRequest builds a request with the stored
        // login or reuses one from pendingRequests. The device hash is added and the listener
        // registered before execute, so the result reaches onRequestFinished. A JSON error shows
        // the ticket error and sends nothing.
        Request r;
        switch (requestType) {

            case 9:


            TicketDataContainer ticketDataContainer = new TicketDataContainer();
            ticketDataContainer.ticket=t;

            try {
                ticketDataContainer.fees= FeeListJsonFactory.parse(t.orderLines,false,t.routeId,t.lineId,t.productId);

                r = MobileTicketRequestFactory.getOrCreateAddTicketRequest(pendingRequests,
                        sharedPrefs.getUsername(), sharedPrefs.getPassword(), ticketDataContainer);
                r.put("no.dalletro.mobileticket.extras.deviceHash", RRUUIDManager.getDeviceIdHash(this));

                requestManager.addRequestListener(this, r);
                requestManager.execute(r, this);
            } catch (JSONException e) {

                RRMessage.show(this,  getString(R.string.dialog_error_title_ticket_error),
                        getString(R.string.dialog_error_ticket_error_message), null, RRMessage.STYLE_ERROR, Toast.LENGTH_LONG);
            }

            break;
        }
    }




    //----------------------------------------------------------------------------------------------
    // Request callback methods
    //----------------------------------------------------------------------------------------------

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {

        Ticket ticket1 = null;
        // For type 9, a missing result bundle or ticket shows the ticket error; in every type-9
        // case the listener is removed and the progress dialog dismissed.
        switch (request.getRequestType()) {
            case 9:
            if(resultData!=null) {
                ticket1 = resultData.getParcelable("no.dalletro.mobileticket.extras.ticketAddEditData");
            } if (ticket1 == null) {
                RRMessage.show(this,  getString(R.string.dialog_error_title_ticket_error),
                        getString(R.string.dialog_error_ticket_error_message), null, RRMessage.STYLE_ERROR, Toast.LENGTH_LONG);
            }
            requestManager.removeRequestListener(this, request);
            UiHelper.dismissProgressDialog();
            break;
        }
    }

    @Override
    public void onRequestCustomError(Request request, Bundle resultData) {
        if (this != null) {
            // The server's error code defaults to -1 when absent and is only logged; the error
            // dialog is built from the request and result data.
            int code = resultData.getInt("no.dalletro.mobileticket.extras.code", -1);
            CrashlyticsManager.logMessage(1, TAG,"onRequestCustomError code:" + code, true);

            UiHelper.dismissProgressDialog();
            ErrorDialogFragment.showRequestError(this, requestManager, null, null, request, resultData, true);
        }
    }

}
