/*
 * Shows the inactive ticket passed in the intent inside a dialog fragment and activates it when
 * that fragment reports back. For a ticket not yet marked expired, onCreate first verifies its
 * payload and copies the active, creation and valid values from it onto the ticket. Activation
 * saves the ticket with the current time and returns it to the caller with result code 3002. A
 * payload that cannot be verified ends the activity with 3003.
 */
package no.dalletro.mobileticket.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.widget.FrameLayout;

import java.text.ParseException;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import no.dalletro.mobileticket.config.SharedPrefsConfig;
import no.dalletro.mobileticket.data.model.Payload;
import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.dialogs.GeneralOkCancelDialog;
import no.dalletro.togital.app.R;
import no.dalletro.util.RRMessage;
import no.dalletro.util.RRTimeUtil;

public class Activity_Ticket_Inactive extends ActionBarActivity
        implements Fragment_Ticket.OnTicketExpireListener,
        Fragment_Ticket_Inactive.OnTicketActivateListener {
    FragmentManager fragmentManager;
    Fragment currentFragment;
    public SharedPrefsConfig prefsConfig;
    FrameLayout fragmentContainer;
    boolean activated = false;
    public static final int STATE_ACTIVE = 0;
    public static final int STATE_INACTIVE = 1;
    private final String logTag = Activity_Ticket_Inactive.class.getSimpleName();
    private static final String ERROR_MESSAGE_PAYLOAD = "error with payload";
    private static final String ACTIVATE_TICKET_TAG = "activate_ticket";
    /**
     * Set by validatePayload and passed to the dialog. It stays null for tickets already marked
     * expired and for a failed verification, and onTicketExpired clears it.
     */
    Payload payload;
    GeneralOkCancelDialog okCancelDialog;
    Ticket ticket;

    /**
     * Tickets whose getTicketExpired() is not 0 skip payload validation, so they reach the dialog
     * with a null payload.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefsConfig = new SharedPrefsConfig(this);

        ticket = getIntent().getParcelableExtra("intent_ticket_object");
        if(ticket==null){
            //Show an error and close the activity
            RRMessage.show(this, getString(R.string.dialog_error_title_ticket_error), getString(R.string.dialog_error_ticket_error_message), null);
            finish();
            return;
        } else if (ticket.getTicketExpired() == 0) {
            validatePayload();
        }

        Bundle arguments = new Bundle();
        arguments.putParcelable("intent_ticket_object", ticket);
        arguments.putParcelable("intent_payload_object", payload);

        DialogFragment newFragment = Fragment_Ticket_Inactive.newInstance(arguments);

        if (newFragment != null) {
            newFragment.show(getSupportFragmentManager(), "dialog");
        }
    }

    @Override
    public void onTicketActivate(Ticket ticket) {
        // The ticket returned by the dialog replaces the stored one before it is activated and
        // sent back.
        this.ticket = ticket;

        finishWithTicket(this.ticket);
    }

    /**
     * @return if ticket expires within an hour
     */
    private boolean isExpiringSoon() {
        Calendar c = Ticket.getValidityCalendar(this, ticket, false, false, true);
        Calendar now = Calendar.getInstance();
        long diff = c.getTimeInMillis() - now.getTimeInMillis();
        int hours = (int) TimeUnit.MILLISECONDS.toHours(diff);
        return hours < 1;
    }

    /**
     * Activates the ticket and returns it to the calling activity
     *
     * @param ticket ticket to end with
     */
    private void finishWithTicket(Ticket ticket) {
        // The ticket is activated and saved with the formatted current time before the result
        // intent is built, so the caller receives the activated state.
        ticket.activateAndSave(Activity_Ticket_Inactive.this, RRTimeUtil.formatMillis(System.currentTimeMillis()));

        // Send the ticket object back to the calling activity
        Intent intent = new Intent(this, Activity_Ticket.class);
        intent.putExtra("fragment_type", Activity_Ticket.TYPE_FRAGMENT);
        intent.putExtra("intent_ticket_object", ticket);
        // The result code 3002 carries the ticket in "intent_ticket_object"; 3003 from
        // validatePayload carries no intent.
        setResult(3002, intent);
        finish();
    }

    /**
     * Ticket fields are copied only from a payload that verified. A payload that fails
     * isTicketValid only shows the device time error and keeps the activity open. A ParseException
     * shows the security error instead.
     */
    private void validatePayload() {
        payload = ticket.verifyPayload(Activity_Ticket_Inactive.this, logTag);

        if (payload == null) {
            setResult(3003);
            finish();
        } else {
            ticket.active = payload.active;
            ticket.creationTime = payload.creation;
            ticket.valid = payload.valid;
            try {
                if (!payload.isTicketValid(ticket)) {
                    RRMessage.show(this, getString(R.string.dialog_error_title_ticket_error), getString(R.string.dialog_error_ticket_device_time_error_message));
                }
            } catch (ParseException e) {
                RRMessage.show(this, getString(R.string.title_general_error), getString(R.string.dialog_error_application_security_error_message), getResources().getDrawable(R.drawable.ic_warning));
            }
        }
    }

    @Override
    public void onTicketExpired(Ticket ticket, Boolean expired) {
        if (expired) {
            payload = null;
            ticket.invalidateAndSave(this);
        }
    }
}
