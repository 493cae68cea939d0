/*
 * Shows one pager tab's tickets for the current user as a list, loaded from the ticket content
 * provider through a CursorLoader. onCreateLoader maps the tab's product type codes to stored
 * products and builds a query on product id, user id and ticket state; the resulting cursor goes
 * to TicketListAdapter, and each ViewHolder renders one row. Every bound row is reported to the
 * parent fragment through OnCreateActivationRequest. A click opens an activity for the ticket,
 * started from the parent fragment. pagerPosition is the loader id and the index into
 * AppConfig.FragmentPagerLists, and loaderStarted gates restarts between resume and pause.
 */
package no.dalletro.mobileticket.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.foxykeep.datadroid.requestmanager.Request;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import no.dalletro.android.toolbox.RR_UIUtils;
import no.dalletro.application.RRLog;
import no.dalletro.mobileticket.config.AppConfig;
import no.dalletro.mobileticket.config.SharedPrefsConfig;
import no.dalletro.mobileticket.data.model.Product;
import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.data.provider.MobileTicketContent;
import no.dalletro.mobileticket.data.provider.util.ProviderCriteria;
import no.dalletro.mobileticket.data.requestmanager.MobileTicketRequestManager;
import no.dalletro.mobileticket.toolbox.CrashlyticsManager;
import no.dalletro.togital.app.R;
import no.dalletro.util.RRDbHandling;
import no.dalletro.util.RRMessage;
import no.dalletro.util.RRTimeUtil;
import no.dalletro.util.RRUUIDManager;

public final class Fragment_Tickets_List extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    // ---------------------------------------------------- Statics etc ----------------------------------------- //
    public static final int TAB_ACTIVE = 0;
    public static final int TAB_INACTIVE = 1;
    public static final int TAB_EXPIRED = 2;


    /**
     * Set to the fragment that newInstance created most recently, and cleared in onDestroy only
     * while it still points to the fragment being destroyed.
     */
    static Fragment_Tickets_List instance;

    /**
     * Key that onViewCreated reads the request list from in the saved state bundle.
     */
    private static final String SAVED_STATE_REQUESTS = "savedStateRequestList";

    // --------------------------------------------------- Internals ------------------------------------------ //
    // HOLDS ALL THE REQUEST OBJECTS
    protected MobileTicketRequestManager requestManager;
    /**
     * Restored from the saved state in onViewCreated, or replaced there by a new empty list.
     */
    protected ArrayList<Request> requests;

    /**
     * Captured in onCreateView and used by the adapter's newView, so rows can only be inflated
     * after the view exists.
     */
    private LayoutInflater layoutInflater;
    private SharedPrefsConfig sharedPrefsConfig;
    private ListView listView;
    /**
     * Rebuilt on each onCreateLoader call from the tab's type codes that match a stored product;
     * when it is empty, no query is made.
     */
    protected ArrayList<Product> products = new ArrayList();

    private TextView emptyView;

    /**
     * Set by reloadLoader and cleared in onPause, so a loader is restarted at most once per
     * resume.
     */
    boolean loaderStarted;

    // --------------------------------------------------- Internals ------------------------------------------ //
    private String logTag = Fragment_Tickets_List.class.getSimpleName();

    /**
     * Loader id within the activity's loader manager, and also the tab index into
     * AppConfig.FragmentPagerLists; it comes from the arguments or, after recreation, from the
     * saved state.
     */
    private int pagerPosition = 0;

    private TicketListAdapter ticketAdapter;

    /**
     * The parent fragment; it is called once for each row the adapter binds.
     */
    private OnCreateActivationRequest activationListener;

    String label = "not set";

    Bitmap image = null;

    /**
     * Implemented by the parent fragment. onTicketBound runs on every bind, so it can fire again
     * for the same ticket as rows scroll or the cursor is swapped.
     */
    public static interface OnCreateActivationRequest {
        public void onTicketBound(Ticket ticket);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast is on the parent fragment, not on the activity passed in; a failed cast is
            // logged and rethrown, so attaching fails.
            activationListener = (OnCreateActivationRequest) getParentFragment();
        } catch (ClassCastException e) {
            RRLog.logErrorWithException(logTag, "Bad class", e);
            throw new ClassCastException(activity.toString() + " must implement OnTicketExpireListener");
        }
    }

    static Fragment_Tickets_List newInstance(Bundle args) {
        instance = new Fragment_Tickets_List();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPrefsConfig = new SharedPrefsConfig(getActivity());


        // getArguments must be non-null, as it is when the fragment comes from newInstance with a
        // bundle; a missing key yields 0.
        pagerPosition = getArguments().getInt("fragment_pager_position");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        layoutInflater = inflater;

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return layoutInflater.inflate(R.layout.fragment_my_tickets_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            requests = savedInstanceState.getParcelableArrayList(SAVED_STATE_REQUESTS);

        } else {
            requests = new ArrayList<Request>();
        }

        listView = getListView();

        // SHOWN WHEN THE LIST IS EMPTY
        emptyView = (TextView) view.findViewById(android.R.id.empty);
        // The ListView shows this android.R.id.empty TextView whenever the adapter has no rows.
        listView.setEmptyView(emptyView);


        // The adapter starts without a cursor; handleLoadFinished supplies one.
        ticketAdapter = new TicketListAdapter(getActivity());
        listView.setAdapter(ticketAdapter);

    }


    @Override
    public void onResume() {
        super.onResume();
        // Passes this fragment's own position, so the restart runs unless it has already run since
        // the last pause.
        reloadLoader(pagerPosition);
    }


    public void reloadLoader(int pos) {
        // Only the fragment whose position equals pos reacts. With pagerPosition 1,
        // reloadLoader(2) does nothing, and reloadLoader(1) also does nothing a second time until
        // onPause resets the flag.
        if (getActivity() != null && pos == pagerPosition &&  !loaderStarted) {
            // Destroying first drops the old cursor, so restartLoader calls onCreateLoader again
            // and rebuilds the query from current products and settings.
            getActivity().getSupportLoaderManager().destroyLoader(pagerPosition); //clear the old cursor/data before restarting
            getActivity().getSupportLoaderManager().restartLoader(pagerPosition, null, this);
            loaderStarted = true;
        }
    }

    public void onPause() {
        super.onPause();

        loaderStarted = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (instance == this) {
            instance = null;
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // A restored position replaces the one read from the arguments in onCreate.
            pagerPosition = savedInstanceState.getInt("fragment_pager_position");
        }
        // initLoader reuses an existing loader with this id if one exists, and otherwise calls
        // onCreateLoader.
        getActivity().getSupportLoaderManager().initLoader(pagerPosition, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("fragment_pager_position", pagerPosition);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        RRLog.logDebug(logTag, "onCreateLoader");

        CursorLoader loader = null;

        FragmentActivity activity = getActivity();
        if (activity != null) {

            // The query targets the ticket table's content URI with its default projection;
            // conditions are added to criteria below.
            ProviderCriteria criteria = new ProviderCriteria(MobileTicketContent.DBticket.CONTENT_URI, MobileTicketContent.DBticket.DEFAULT_PROJECTION);

            // Type codes for this tab; each one is looked up as a stored product in the loop.
            String[] productGrouping = AppConfig.FragmentPagerLists.getProductTypeCodes(this.getActivity(), pagerPosition);

            products = new ArrayList<Product>();
            // Opens a group in OR mode, so a ticket matches if its product id equals any matched
            // product's id.
            criteria.beginGroup().setOrMode();
            for (String s : productGrouping) {
                Product product = RRDbHandling.ProductHandling.findProductByTypeCode(activity, s);
                if (product != null) {
                    products.add(product);
                    // One equality condition, joined by OR, is added for each matched product id;
                    // type codes with no stored product are skipped without error.
                    criteria.whereEquals(MobileTicketContent.DBticket.Columns.PRODUCT_ID, product.wsId);
                }

            }
            criteria.endGroup();

            // No type code matched a stored product: a false flag is stored in the preferences,
            // the empty text is set, and null is returned without a CursorLoader.
            if (products.size() == 0) {
                new SharedPrefsConfig(getActivity()).setProducts(false);

                if (emptyView != null) {
                    if (getActivity() != null) {
                        // Bounds check so getTitle only gets positions within the configured list
                        // types; with three types, positions 0 to 2 set the text and higher ones
                        // leave it unchanged.
                        if (pagerPosition < AppConfig.FragmentPagerLists.getListTypes().length)
                            emptyView.setText(getString(R.string.you_have_no_tickets, AppConfig.FragmentPagerLists.getTitle(getActivity(), pagerPosition).toLowerCase(Locale.getDefault())));
                    }
                }
            } else {
                // Added after the OR group closes, together with the state filter, to limit rows
                // to the current user and to the states configured for this tab.
                criteria.whereEquals(MobileTicketContent.DBticket.Columns.USER_ID, sharedPrefsConfig.getUser().id);
                criteria.whereIn(MobileTicketContent.DBticket.Columns.INTERNAL_CURRENT_STATE, AppConfig.FragmentPagerLists.getTicketStates(activity, pagerPosition));

                RRLog.logTrace("CRITERIA", criteria.toString());

                // Sorts on the row id column; the false flag is passed to ProviderCriteria's sort
                // order.
                criteria.orderBy(MobileTicketContent.DBticket.Columns._ID, false);

                // The CursorLoader runs the provider query off the main thread with the URI,
                // projection, selection, arguments and sort order built above.
                loader = new CursorLoader(activity, criteria.getUri(), criteria.getProjection(), criteria.getSelection(), criteria.getSelectionArgs(), criteria.getSortOrder());
            }
        }



        return loader;
    }


    @SuppressLint("NewApi")
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        handleLoadFinished(loader, data);
    }

    /**
     * Does nothing once the fragment has no activity, since getString and getActivity need it
     * attached.
     */
    @SuppressLint("NewApi")
    public void handleLoadFinished(Loader<Cursor> loader, Cursor data) {

        if (getActivity() != null) {
            if (AppConfig.isDebug())
                RRLog.logDebug(logTag, "onLoadFinished LIST: " + pagerPosition);

            // Every cursor, an empty one too, is handed to the adapter, so rows that left this tab
            // disappear; an empty or null cursor also sets the empty text.
            if (ticketAdapter != null) {
                // On Honeycomb and later, swapCursor leaves the previous cursor open for the
                // loader to close; on older versions, changeCursor closes the previous cursor.
                if (RR_UIUtils.isHoneycombOrLater())
                    ticketAdapter.swapCursor(data);
                else
                    ticketAdapter.changeCursor(data);
            }
            // A null or empty result sets the tab's "no tickets" text, which the ListView shows
            // through the empty view.
            if (data == null || data.getCount() == 0) {
                RRLog.logDebug(logTag, "mCurrentTicketsView: " + pagerPosition);
                if (emptyView != null) {
                    if (getActivity() != null) {
                        if (pagerPosition < AppConfig.FragmentPagerLists.getListTypes().length)
                            emptyView.setText(getString(R.string.you_have_no_tickets, AppConfig.FragmentPagerLists.getTitle(getActivity(), pagerPosition).toLowerCase(Locale.getDefault())));
                    }
                }
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor before the loader closes it, so the list does not read a
        // closed cursor.
        RRLog.logDebug(logTag, "onLoaderReset");
        if (getActivity() != null) {
            if (ticketAdapter != null) {
                if (RR_UIUtils.isHoneycombOrLater())
                    ticketAdapter.swapCursor(null);
                else
                    ticketAdapter.changeCursor(null);
            }
        }
    }

    public void onListItemClick(ListView l, View view, int position, long id) {

        Intent intent = null;

        Ticket ticket = null;

        // Reads the ticket from the adapter's cursor at the clicked row, moving that cursor to the
        // row.
        ticket = ticketAdapter.getTicketAt(position);

        try {
            // Anything but a non-null ticket that isValidNow accepts leads to the device time
            // error dialog below; a ParseException from these checks is reported and the click is
            // dropped.
            if (ticket != null && ticket.isValidNow()) {

                // A device hash mismatch blocks only unexpired tickets; an expired ticket stored
                // with another device's hash still opens.
                if (!ticket.deviceHash.equals(RRUUIDManager.getDeviceIdHash(getActivity())) && ticket.getTicketExpired() == 0) {
                    RRMessage.show(getActivity(), getString(R.string.dialog_error_title), getString(R.string.dialog_error_application_security_error_ticket_does_not_belong_to_device), null);
                } else {
                    // Request code 2002 is kept for activated or expired tickets; inactive
                    // unexpired tickets switch to 2003.
                    int code = 2002;

                    // Inactive and unexpired tickets open the inactive ticket screen; activated
                    // unexpired tickets and expired tickets both open Activity_Ticket with
                    // TYPE_FRAGMENT.
                    if (ticket.getActivationState() == 0 && ticket.getTicketExpired() == 0) {
                        intent = new Intent(getActivity(), Activity_Ticket_Inactive.class);
                        intent.putExtra("fragment_type", 0);

                        code = 2003;
                    } else if (1 == ticket.getActivationState() && ticket.getTicketExpired() == 0) {
                        intent = new Intent(getActivity(), Activity_Ticket.class);
                        intent.putExtra("fragment_type", Activity_Ticket.TYPE_FRAGMENT);
                    } else if (1 == ticket.getTicketExpired()) {
                        intent = new Intent(getActivity(), Activity_Ticket.class);
                        intent.putExtra("fragment_type", Activity_Ticket.TYPE_FRAGMENT);

                    }

                    intent.putExtra("intent_ticket_object", ticket);

                    // Started from the parent fragment, so that fragment receives the result under
                    // the chosen request code.
                    getParentFragment().startActivityForResult(intent, code);
                }
            } else {
                String dateAndTime = getString(R.string.dialog_error_ticket_device_time_error_message);

                RRMessage.show(getActivity(), getString(R.string.dialog_error_title_ticket_error), dateAndTime, null);
            }
        } catch (ParseException e) {
            CrashlyticsManager.reportException(e);
        }
    }


    class TicketListAdapter extends CursorAdapter {

        public TicketListAdapter(Context context) {
            // Created without a cursor and with autoRequery false; data arrives only through
            // swapCursor or changeCursor.
            super(context, null, false);
        }

        public Ticket getTicketAt(int position) {
            Cursor cursor = getCursor();

            // Moves the adapter's cursor to the row before the conversion; in bindView this is the
            // row already being bound.
            cursor.moveToPosition(position);
            return RRDbHandling.TicketHandling.cursorToTicketAt(cursor, position);
        }


        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder;

            holder = (ViewHolder) view.getTag();

            Ticket ticket = getTicketAt(cursor.getPosition());

            // Notifies the parent on each bind, before the row's views are filled.
            activationListener.onTicketBound(ticket);

            holder.bindTicket(cursor);
        }


        @Override
        public Cursor getCursor() {
            return super.getCursor();
        }


        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated without a parent, so the list row layout parameters come from the ListView
            // when the row is added.
            View v = layoutInflater.inflate(R.layout.fragment_my_tickets_ticket_list_line, null);

            v.setTag(new ViewHolder(v));

            // Stored once when the row view is made; bindView leaves it unchanged when the view is
            // reused for another row.
            v.setTag(R.id.TAG_POSITION, cursor.getPosition());
            return v;
        }

    }

    /**
     * Caches the row's child views, found once in the constructor, so bindTicket does not search
     * the view tree on every bind.
     */
    class ViewHolder {

        private TextView travelNameFrom;
        private TextView travelNameTo;
        private TextView activeTime;
        private TextView productLabel;
        private ImageView productIcon;

        public ViewHolder(View view) {

            travelNameFrom = (TextView) view.findViewById(R.id.textViewTravelNameFROM);
            travelNameTo = (TextView) view.findViewById(R.id.textViewTravelNameTO);
            activeTime = (TextView) view.findViewById(R.id.textView_TicketActiveTime);
            productIcon = (ImageView) view.findViewById(R.id.imageView_TicketProductIcon);
            productLabel = (TextView) view.findViewById(R.id.textView_product_label);
        }

        public void bindTicket(Cursor data) {
            // Builds a Ticket from the cursor at its current position, which CursorAdapter has
            // already set for the row being bound.
            Ticket ticket = RRDbHandling.TicketHandling.cursorToTicketAt(data, data.getPosition());

            String typeCode = ticket.typeCode;

            // Tickets of any other type show both stop names in separate views; period and value
            // card tickets hide the from-name and show only the to-name.
            if (!typeCode.equalsIgnoreCase("PERIOD_TICKET_30_DAY")
                    && !typeCode.equalsIgnoreCase("VALUE_CARD")) {
                travelNameFrom.setTypeface(Typeface.DEFAULT);
                travelNameFrom.setVisibility(View.VISIBLE);
                travelNameTo.setVisibility(View.VISIBLE);

                travelNameFrom.setText(ticket.fromBusStopName.trim());
                travelNameTo.setText(ticket.toBusStopName.trim());
            } else {
//				Either Period or Value card

                travelNameFrom.setVisibility(View.GONE);
                travelNameTo.setVisibility(View.VISIBLE);

                if (typeCode.equalsIgnoreCase("PERIOD_TICKET_30_DAY")) {
                    travelNameTo.setText(ticket.toBusStopName.trim());
                } else if (typeCode.equalsIgnoreCase("VALUE_CARD")) {
                    travelNameTo.setText(ticket.toBusStopName.trim());
                }
            }

            activeTime.setText(formatActiveTime(ticket));


            // Colour follows the internal state: active is green, valid is orange, and every other
            // state is red.
            if (Ticket.STATE_ACTIVE == ticket.getInternalCurrentState())
                activeTime.setTextColor(getResources().getColor(R.color.text_color_green));
            else if (ticket.getInternalCurrentState() == Ticket.STATE_VALID)
                activeTime.setTextColor(getResources().getColor(R.color.text_color_orange));
            else
                activeTime.setTextColor(getResources().getColor(R.color.text_color_red));


            // Every row gets the single ticket icon, whatever the product.
            productIcon.setImageResource(R.drawable.ic_single_ticket);

        }

        private String formatActiveTime(Ticket ticket) {
            String activeTimeText;

            // Expired tickets show only the expired text; the remaining-time calculation runs for
            // the others.
            if (1 == ticket.getTicketExpired()) {
                activeTimeText = getString(R.string.expired);
            } else {

                Calendar outputCalendar;

                if (1 == ticket.getActivationState())
                    outputCalendar = Ticket.getValidityCalendar(getActivity(), ticket, false, false, false);
                else
                    outputCalendar = Ticket.getValidityCalendar(getActivity(), ticket, false, false, false);

                // Defaults to the current time, but is replaced by the activation time when that
                // is set and is not the literal text "null"; a parse failure keeps the current
                // time.
                Calendar now = Calendar.getInstance();

                if (!TextUtils.isEmpty(ticket.activationTime) && !ticket.activationTime.equalsIgnoreCase("null")) {
                    try {
                        now.setTime(RRTimeUtil.parseDateTime(ticket.activationTime));
                    } catch (ParseException e) {
                        CrashlyticsManager.reportException(e);

                        if (AppConfig.isDebug())
                            e.printStackTrace();
                    }
                }

                // Starting value, used only if millisUntilBetween below throws; otherwise
                // millisUntilBetween overwrites it with the span from now to the validity
                // calendar.
                long millis = RRTimeUtil.millisUntil(outputCalendar);
                try {
                    millis = RRTimeUtil.millisUntilBetween(outputCalendar, now);
                } catch (ParseException e) {
                    CrashlyticsManager.reportException(e);

                    if (AppConfig.isDebug())
                        e.printStackTrace();
                }
                // Splits the span into parts. 93,784,000 ms gives days 1, hours 26 % 24 = 2 and
                // minutes 1,563 % 60 = 3, so only the days text is shown. 5,400,000 ms gives 0
                // days, 1 hour and 30 minutes.
                int minutes = (int) ((millis / (1000 * 60)) % 60);
                int hours = (int) ((millis / (1000 * 60 * 60)) % 24);
                int days = (int) (millis / (1000 * 60 * 60 * 24));

                // The largest non-zero unit picks the text. A negative span gives zero or negative
                // parts, because integer division truncates toward zero, and falls through to the
                // minutes text; -90,000 ms shows -1 minutes.
                if (days > 0)
                    activeTimeText = getString(R.string.days_short, days);
                else if (hours > 0)
                    activeTimeText = getString(R.string.hours_and_minutes_short, hours, minutes);
                else
                    activeTimeText = getString(R.string.minutes_short, minutes);
            }

            return activeTimeText;

        }

    }

}
