/*
 * Shows a dialog for a ticket that is not yet activated, with its from and to stops and a
 * countdown to a validity date taken from the ticket's payload. The ticket and payload arrive as
 * parcelable arguments that onCreate reads. onCreateView binds the views, and onActivityCreated
 * sets the listeners and the ticket creation time. onResume then starts a one-second
 * CountDownTimer, which onPause and onDetach cancel. When the timer finishes, the dialog shows the
 * time as expired, hides the activate button and invalidates and saves the ticket. Pressing
 * activate hands the ticket to the host activity, which must implement OnTicketActivateListener.
 */
package no.dalletro.mobileticket.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.util.Calendar;

import no.dalletro.android.toolbox.RR_UIUtils;
import no.dalletro.application.RRLog;
import no.dalletro.mobileticket.data.model.Payload;
import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.dialogs.GeneralOkCancelDialog;
import no.dalletro.togital.app.R;
import no.dalletro.util.RRTimeUtil;

/**
 * Dialog for an inactive ticket, counting down until it can no longer be activated.
 */
@SuppressWarnings("UnusedDeclaration")
public class Fragment_Ticket_Inactive
        extends DialogFragment
        implements View.OnClickListener,
        GeneralOkCancelDialog.OnGeneralDialogCancel,
        GeneralOkCancelDialog.OnGeneralDialogOk {
    private static Typeface typefaceRegular;
    private static Typeface typefaceBold;
    private static Typeface typefaceLight;
    private final String logTag = this.getClass().getSimpleName();
    private ImageView icon;
    private TextView infoText;
    private TextView fromView;
    private TextView toView;
    private TextView countDownView;
    private Button activateButton;
    private Button cancelButton;
    private TextView conditionsView;
    /**
     * Replaced on every refreshInfo call. onPause and onDetach cancel it so its callbacks stop
     * once the fragment is paused or detached.
     */
    private CountDownTimer countDownTimer;
    /**
     * Set in onAttach to the host activity; the activate button calls it with the current ticket.
     */
    private OnTicketActivateListener activateListener;
    private Ticket ticket;
    private Payload payload;
    /**
     * Parsed in onActivityCreated and null before then, so refreshInfo must run after that step to
     * pass a real creation time to startCountDown.
     */
    private Calendar creationCalendar;

    /**
     * onCreate reads the ticket and payload from these extras, so the bundle must not be null. A
     * missing entry leaves that field null, which disables the activate button (payload) or leaves
     * the stop names unset (ticket).
     */
    static Fragment_Ticket_Inactive newInstance(Bundle extras) {
        final Fragment_Ticket_Inactive f = new Fragment_Ticket_Inactive();
        f.setArguments(extras);
        return f;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the dialog, for example with back, finishes the whole host activity and not
        // just the dialog. The null check covers a fragment that is no longer attached.
        super.onCancel(dialog);

        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RRLog.logTrace(logTag, "/Ticket Inaktive ");
        ticket = (Ticket) getArguments().getParcelable("intent_ticket_object");
        payload = (Payload) getArguments().getParcelable("intent_payload_object");
    }

    @Override
    public void onPause() {
        super.onPause();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        RRLog.logDebug(logTag, "onResume");
        // Without a payload there is no validity date, so no timer starts and the countdown view
        // stays as inflated.
        if (payload != null) {
            refreshInfo();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    /**
     * Writes the payload's validity date into the info line as hour:minute and day.month.year,
     * then starts a fresh countdown towards it. It relies on onCreateView having bound infoText
     * and on onActivityCreated having set creationCalendar, which holds when it is called from
     * onResume.
     */
    public void refreshInfo() {
        final Calendar validDate = Payload
                .getValidDate(getActivity(), payload, true);
        infoText.setText(getString(R.string.info_date_and_time,
                RRTimeUtil.formatCalendar(validDate, "kk:mm"),
                RRTimeUtil.formatCalendar(validDate, "dd.MM.yyyy")));
        startCountDown(validDate, creationCalendar);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflating with no parent drops the root's XML layout parameters, so full-width,
        // wrap-height parameters are set explicitly instead.
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.layout_fragment_ticket_inactive, null);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        infoText = (TextView) layout.findViewById(R.id.inactive_info_text);
        fromView = (TextView) layout.findViewById(R.id.from_destination);
        toView = (TextView) layout.findViewById(R.id.to_destination);

        countDownView = (TextView) layout.findViewById(R.id.countDown);
        activateButton = (Button) layout.findViewById(R.id.button_activate);
        cancelButton = (Button) layout.findViewById(R.id.button_cancel_activation);
        conditionsView = (TextView) layout.findViewById(R.id.see_ticket_activation_conditions);
        return layout;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().setTitle(getString(R.string.dialog_title_activation));

        cancelButton.setOnClickListener(this);
        activateButton.setOnClickListener(this);

        // The payload decides whether activation is offered. With none, the button is disabled and
        // gets the disabled background and light grey text.
        int drawable = payload == null ? R.drawable.disabled_background_shape : R.drawable.selectable_background_selector;
        activateButton.setBackgroundResource(drawable);
        activateButton.setEnabled(payload != null);
        activateButton.setTextColor(payload == null ? Color.LTGRAY : Color.BLACK);

        conditionsView.setOnClickListener(this);
        RR_UIUtils.setHtmlText(conditionsView, this.getString(R.string.accept_terms));

        if (ticket != null) {
            // String.valueOf turns a null stop name into the text "null" rather than throwing.
            String from = String.valueOf(ticket.fromBusStopName);
            String to = String.valueOf(ticket.toBusStopName);

            fromView.setText(from);
            toView.setText(to);
        }

        // The creation time defaults to now, and stays that way if ticket.creationTime cannot be
        // parsed. It also stays that way when there is no ticket or no creation time.
        creationCalendar = Calendar.getInstance();
        try {
            if (ticket != null && ticket.creationTime != null) {
                creationCalendar.setTime(RRTimeUtil.DATETIME_FORMATTER_MINUTES.parse(ticket.creationTime));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private void startCountDown(Calendar validDate, Calendar ticketCreation) {
        // The time from now to the valid date is only a fallback. When millisUntilBetween
        // succeeds, the span between the valid date and the ticket creation time replaces it.
        long millisUntil = RRTimeUtil.millisUntil(validDate);
        try {
            millisUntil = RRTimeUtil.millisUntilBetween(validDate, ticketCreation);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Counts down millisUntil in one-second steps. onTick updates the text about once a
        // second, and onFinish runs when the span runs out.
        countDownTimer = new CountDownTimer(millisUntil, 1000) {

                                // Shows the remaining days, hours and minutes
                                @Override public void onTick(long millisUntilFinished) {

                                    // Splits the remaining time into whole days, hours within the
                                    // day and minutes within the hour, and drops the seconds.
                                    // Example: 90,061,000 ms is 1501 whole minutes, so minutes =
                                    // 1; it is 25 whole hours, so hours = 1; and days = 1.
                                    int minutes = (int) ((millisUntilFinished / (1000 * 60)) % 60);
                                    int hours = (int) ((millisUntilFinished / (1000 * 60 * 60)) % 24);
                                    int days = (int) (millisUntilFinished / (1000 * 60 * 60 * 24));

                                    final String time;
                                    final String day = getResources().getQuantityString(R.plurals.days, days, days);

                                    // With zero minutes only the hour phrase is shown, even when
                                    // the hour count is also zero. Otherwise the hours and minutes
                                    // are joined with the localized "and".
                                    if (minutes > 0) {
                                        final String quantityString = getResources().getQuantityString(R.plurals.hours, hours, hours);
                                        final String min = getString(R.string.and) + " " + getResources().getQuantityString(R.plurals.minutes, minutes, minutes);
                                        time = quantityString + " " + min;
                                    } else {
                                        time = getResources().getQuantityString(R.plurals.hours, hours, hours);
                                    }


                                    // The day phrase is prefixed only when at least one whole day
                                    // remains.
                                    if (days == 0) {
                                        countDownView.setText(time);
                                    } else {
                                        countDownView.setText(day + " " + time);
                                    }
                                }


                                @Override public void onFinish() {
                                    // getString, getResources and saving the ticket all need an
                                    // attached activity, so nothing is done once the fragment has
                                    // lost it.
                                    if (getActivity() != null) {

                                        if (countDownView != null) {
                                            countDownView.setText(getString(R.string.expired));
                                            countDownView.setTextColor(getResources().getColor(R.color.text_color_red));
                                            countDownView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_time_red, 0, 0, 0);
                                        }

                                        if (activateButton != null) {
                                            activateButton.setVisibility(View.GONE);
                                        }

                                        if (ticket != null) {
                                            // Marks the ticket invalid and stores that through the
                                            // ticket's own save.
                                            ticket.invalidateAndSave(getActivity());
                                        }
                                    }
                                }
                            };
        countDownTimer.start();
    }

    @Override public void onDestroy() {
        RRLog.logDebug(logTag, "onDestroy");
        super.onDestroy();
    }

    @Override public void onClick(View view) {
        switch (view.getId()) {

            case R.id.see_ticket_activation_conditions: {
                // Opens the agreement text in a separate dialog with this fragment as its target.
                // The onOk and onCancel handlers here are empty, so closing it just returns to
                // this dialog.
                GeneralOkCancelDialog dialog = GeneralOkCancelDialog.newInstance(getString(R.string.title_ticket_agreement, ""),
                        getString(R.string.ticket_agreement),
                        false);
                dialog.setTargetFragment(this, 0);
                dialog.show(getActivity().getSupportFragmentManager(), "agreement");
                break;
            }
            case R.id.button_cancel_activation: {
                // Cancel closes the whole host activity, as cancelling the dialog does.
                getActivity().finish();
                break;
            }
            case R.id.button_activate: {
                // activateListener is the host activity captured in onAttach.
                activateListener.onTicketActivate(ticket);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onOk() {
    }

    @Override
    public void onCancel() {
    }

    public interface OnTicketActivateListener {
        void onTicketActivate(Ticket ticket);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnTicketActivateListener. If it does not, the cast
        // failure is logged and rethrown with a clearer message, which aborts the attach.
        try {
            activateListener = (OnTicketActivateListener) activity;
        } catch (ClassCastException e) {
            String mess = "Bad class";
            RRLog.logErrorWithException(logTag, mess, e);
            throw new ClassCastException(activity.toString() + " must implement OnTicketActivatedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
