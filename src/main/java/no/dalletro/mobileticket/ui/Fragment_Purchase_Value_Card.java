/*
 * Screen for buying a value card: the user adjusts a count for each fee type, sees the running
 * total, and hands the finished ticket to the hosting activity. Each resume reattaches listeners
 * to requests still in progress, shows a progress dialog and sends a request for the route's fee
 * types. When that request finishes, loadFees either seeds the list with up to three fee types
 * from the content provider or refreshes the prices of fees already chosen, and rebuildFeeRows
 * then redraws one table row per fee. The fees list is the shared state: row buttons change its
 * Fee objects in place, updateTotal sums it to enable or disable Buy, and it is saved with the
 * ticket across configuration changes.
 */
package no.dalletro.mobileticket.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.foxykeep.datadroid.requestmanager.Request;

import java.util.ArrayList;

import no.dalletro.application.RRLog;
import no.dalletro.dialogs.ErrorDialogFragment;
import no.dalletro.mobileticket.BaseFragment;
import no.dalletro.mobileticket.config.SharedPrefsConfig;
import no.dalletro.mobileticket.data.model.Fee;
import no.dalletro.mobileticket.data.model.Line;
import no.dalletro.mobileticket.data.model.Product;
import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.data.provider.MobileTicketContent;
import no.dalletro.mobileticket.data.provider.util.ProviderCriteria;
import no.dalletro.mobileticket.data.requestmanager.MobileTicketRequestFactory;
import no.dalletro.mobileticket.data.requestmanager.MobileTicketRequestManager;
import no.dalletro.mobileticket.dialogs.ConnectionErrorDialogFragment;
import no.dalletro.mobileticket.dialogs.FeeTypeDialog;
import no.dalletro.mobileticket.dialogs.GeneralOkCancelDialog;
import no.dalletro.mobileticket.helpers.UiHelper;
import no.dalletro.togital.app.R;
import no.dalletro.util.RRDbHandling;

/**
 * The host must implement OnBuyValueCardListener, which onAttach checks, and must be an
 * Activity_TicketPurchase, because onCreate casts it. The arguments must hold a Parcelable product
 * under "chosen_product_object".
 */
public final class Fragment_Purchase_Value_Card extends BaseFragment implements LoaderManager.LoaderCallbacks, View.OnClickListener, ConnectionErrorDialogFragment.ConnectionErrorDialogListener, FeeTypeDialog.OnSelectFeeTypesListener, GeneralOkCancelDialog.OnGeneralDialogCancel, GeneralOkCancelDialog
        .OnGeneralDialogOk {
    private static final String TAG = Fragment_Purchase_Value_Card.class.getSimpleName();
    private static final String KEY_SAVED_STATE_FEES = "savedStateIsTicketTypeArrayList";
    private static final String KEY_SAVED_STATE_TICKET = "savedStateTicket";

    private OnBuyValueCardListener listener;
    /**
     * Fee types shown as rows, in row order. Row buttons reach their fee by position, so every
     * replacement of this list (onFeeTypesSelected, loadFees) is followed by rebuildFeeRows to
     * refresh those position tags.
     */
    private ArrayList<Fee> fees = new ArrayList<>();
    Activity_TicketPurchase activity;
    private TextView addTicketTypeView;
    private Button buyButton;
    private SimpleCursorAdapter cursorAdapter;
    private Line line;
    /**
     * Ticket under construction. onCreate sets its lineId from the active line, while fees,
     * productId and the activation flag are filled in only when Buy is clicked.
     */
    private Ticket ticket;
    private TextView cityHeader;
    private Context context;
    private GeneralOkCancelDialog dialog;
    private LayoutInflater inflater;
    /**
     * Selection arguments for the bus stop loader, in the order route, line, product, matching the
     * placeholders of routeLineProductNotSpecial.
     */
    String[] loaderArgs;
    Product product;

    private TextView totalValueView;
    private MobileTicketRequestManager requestManager;

    /**
     * Requests this fragment started and is still waiting for. onResume drops those no longer
     * running and reattaches to the rest, and onPause detaches the listener while any remain.
     */
    private ArrayList<Request> pendingRequests;
    private SharedPrefsConfig prefsConfig;
    /**
     * Request code passed with setTargetFragment to the fee information dialog.
     */
    private static final int TARGET_REQUEST_CODE = 0;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time, after logging, if the host cannot receive the finished ticket.
        try {
            listener = (OnBuyValueCardListener) activity;
        } catch (ClassCastException e) {
            RRLog.logErrorWithException(TAG, "Bad class", e);
            throw new ClassCastException(activity.toString() + " must implement OnBuyListener");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The product comes from the arguments, but the line lookup, the Buy click and the fee
        // request use activity.product instead.
        product = getArguments().getParcelable("chosen_product_object");
        activity = (Activity_TicketPurchase) getActivity();
        context = getActivity();

        line = RRDbHandling.LineHandling.findActiveLineByProduct(activity, activity.product.wsId);
        prefsConfig = new SharedPrefsConfig(context);
        // A dbId of 0 means no active line was found for the product. finish() only schedules
        // closing the activity, so the rest of onCreate still runs.
        if (line.dbId == 0) {
            Log.d(TAG, "No active line id");
            getActivity().finish();
        }

        requestManager = MobileTicketRequestManager.getInstance(getActivity());
        pendingRequests = new ArrayList<>();

        // After a configuration change, the ticket and the chosen fees come back under the keys
        // written in onSaveInstanceState. Otherwise a blank ticket starts with the empty fees
        // list.
        if (savedInstanceState != null) {
            ticket = savedInstanceState.getParcelable(KEY_SAVED_STATE_TICKET);
            fees = savedInstanceState.getParcelableArrayList(KEY_SAVED_STATE_FEES);
        } else {
            ticket = new Ticket();
        }
        // This runs in both branches, so even a restored ticket points at the line that is active
        // now.
        ticket.lineId = line.lineId;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.inflater = inflater;
        View view = this.inflater.inflate(R.layout.fragment_purchase_value_card, container, false);
        cityHeader = (TextView) view.findViewById(R.id.textView_city_header);
        String newTitle = getString(R.string.flybussen_in) + " Kr.Sand";
        addTicketTypeView = (TextView) view.findViewById(R.id.TextView_AddTicketType);
        // The add-fee-type entry starts hidden, so its branch in onClick runs only if something
        // makes the view visible.
        addTicketTypeView.setVisibility(View.GONE);
        totalValueView = (TextView) view.findViewById(R.id.TextView_SelectedTicketTypesTotalValue);
        buyButton = (Button) view.findViewById(R.id.Button_Buy);
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shows the total of the initial list, empty or restored, so Buy starts disabled when
        // nothing is priced. Rows appear only later, when the fee request finishes.
        updateTotal();
        buyButton.setOnClickListener(this);
        addTicketTypeView.setOnClickListener(this);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(KEY_SAVED_STATE_TICKET, ticket);
        outState.putParcelableArrayList(KEY_SAVED_STATE_FEES, fees);
    }


    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            // Buy is enabled only while updateTotal found a positive total. The click copies the
            // current fees and product into the ticket, sets the activation flag to 0 and passes
            // the ticket to the host.
            case R.id.Button_Buy:
                Log.d(TAG, "buy button clicked");

                ticket.setFees(fees);
                ticket.productId = activity.product.wsId;
                ticket.setActivated(0);
                listener.onBuyTicket(ticket);
                break;

            case R.id.TextView_AddTicketType:
                ticket.productId = activity.product.wsId;
                // Opens the fee type picker with the current selection. It cannot be dismissed by
                // tapping outside, and the chosen list comes back through onFeeTypesSelected.
                DialogFragment feeTypes = FeeTypeDialog.newInstance(fees, ticket.routeId, false, ticket.lineId, ticket.productId);
                feeTypes.setCancelable(false);
                feeTypes.show(getActivity().getSupportFragmentManager(), "ticket_types_from");
                break;
        }
    }


    @Override
    public void onFeeTypesSelected(ArrayList<Fee> arrayList) {
        // Replaces the whole list, so rows are rebuilt to get fresh position tags and handlers.
        fees = arrayList;
        rebuildFeeRows();
    }

    /**
     * Clears the table, inflates one fee_type_list_element per fee with title, decrease and
     * increase handlers, then recomputes the total. Each title is the fee name followed by count
     * times unit amount; for example, count 2 at an amount of 150 shows 300 followed by ",-".
     */
    private void rebuildFeeRows() {
        // Needs the fragment's view, so it is valid only after onCreateView.
        TableLayout tableLayout = (TableLayout) getView().findViewById(R.id.TableLayout_SelectedTicketTypesList);
        tableLayout.removeAllViews();

        // A null or empty list leaves the table empty and only refreshes the total.
        if (fees != null && fees.size() > 0) {
            for (int i = 0; i < fees.size(); i++) {
                final Fee rowFee = fees.get(i);
                TableRow newTicketRow = new TableRow(context);
                newTicketRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                // The display name is a string resource looked up in Fee.names by the fee's
                // detail.
                String newTitle = getString(Fee.names.get(rowFee.getDetail())) + "  " + String.valueOf(rowFee.getCount() * rowFee.calculateAmount(false)) + ",-";

                View f = LayoutInflater.from(context).inflate(R.layout.fee_type_list_element, null);
                TextView tv = (TextView) f.findViewById(R.id.TextView_TicketDescription_Title);
                tv.setText(newTitle);
                ((TextView) f.findViewById(R.id.TextView_TicketDescription_Title)).setTag(rowFee);
                ((TextView) f.findViewById(R.id.TextView_TicketDescription_Title)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Fee fee = (Fee) view.getTag();
                        // Tapping a title opens an information dialog with the description for the
                        // fee's detail. Fees without a detail ignore the tap.
                        if (rowFee.detail != null) {
                            dialog = GeneralOkCancelDialog.newInstance(getString(R.string.dialog_title_ticket_information), getString(Fee.getDescriptions().get(rowFee.detail)), false);
                            dialog.setTargetFragment(Fragment_Purchase_Value_Card.this, TARGET_REQUEST_CODE);
                            dialog.show(getActivity().getSupportFragmentManager(), "fee info");
                        }

                    }
                });
                ((TextView) f.findViewById(R.id.TextView_TicketAmount)).setText(String.valueOf(rowFee.getCount()));
                ((ImageButton) f.findViewById(R.id.ImageView_TicketAmountDecrease)).setTag(i);
                ((ImageButton) f.findViewById(R.id.ImageView_TicketAmountDecrease)).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The button's parent is the row layout, which holds the count and title
                        // views updated below.
                        View v = (View) view.getParent();
                        int position = (int) view.getTag();
                        // The count is read back from the displayed text. At 0 nothing changes, so
                        // a count of 1 drops to 0, but 0 stays 0.
                        int numberOfTickets = Integer.parseInt(((TextView) v.findViewById(R.id.TextView_TicketAmount)).getText().toString());
                        Fee fee = fees.get(position);


                        if (numberOfTickets > 0) {
                            fee.count--;
                            // Both branches display the new count; the else branch covers reaching
                            // zero.
                            if (fee.count > 0) {
                                ((TextView) v.findViewById(R.id.TextView_TicketAmount)).setText(String.valueOf(fee.count));
                            } else {
                                ((TextView) v.findViewById(R.id.TextView_TicketAmount)).setText("0");
                            }
                            String newTitle = getString(Fee.names.get(rowFee.getDetail())) + "  " + String.valueOf(fee.getCount() * fee.calculateAmount(false)) + ",-";
                            ((TextView) v.findViewById(R.id.TextView_TicketDescription_Title)).setText(newTitle);
                        }
                        fees.set(position, fee);
                        // Re-sums all fees, so Buy turns disabled once every count reaches zero.
                        updateTotal();
                    }
                });

                ((ImageButton) f.findViewById(R.id.ImageView_TicketAmountIncrease)).setTag(i);
                ((ImageButton) f.findViewById(R.id.ImageView_TicketAmountIncrease)).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        View v = (View) view.getParent();
                        int position = (int) view.getTag();
                        Fee fee = fees.get(position);
                        // Increments with no upper limit, then refreshes the title and count from
                        // the changed fee.
                        fee.count++;
                        String newTitle = getString(Fee.names.get(rowFee.getDetail())) + "  " + String.valueOf(fee.getCount() * fee.calculateAmount(false)) + ",-";

                        ((TextView) v.findViewById(R.id.TextView_TicketDescription_Title)).setText(newTitle);
                        ((TextView) v.findViewById(R.id.TextView_TicketAmount)).setText(String.valueOf(fee.count));
                        fees.set(position, fee);
                        updateTotal();
                    }
                });
                newTicketRow.addView(f);
                tableLayout.addView(newTicketRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        updateTotal();
    }

    /**
     * Sums calculatePrice(false) over every fee, truncates the sum to an int and enables Buy only
     * for a positive total. For example, a sum of 249.9 shows "249,-", and a sum of 0.5 shows
     * "0,-" and disables Buy. It needs totalValueView and buyButton, so it is valid only after
     * onCreateView.
     */
    private void updateTotal() {
        double sum = 0;

        for (int i = 0; i < fees.size(); i++) {
            sum += fees.get(i).calculatePrice(false);
        }
        int total = (int) sum;
        totalValueView.setText(String.valueOf(total) + ",-");

        if (total > 0) {
            buyButton.setEnabled(true);

        } else {
            buyButton.setEnabled(false);
        }
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Uses the current route, line and product of the ticket and fragment each time a loader
        // is created.
        loaderArgs = new String[]{String.valueOf(ticket.routeId), String.valueOf(ticket.lineId), String.valueOf(product.wsId)};
        ProviderCriteria criteria = new ProviderCriteria();
        criteria.orderBy(MobileTicketContent.DBbus_stop.Columns._ID, true);
        // Queries bus stops matching route, line and product, sorted by _ID.
        return new CursorLoader(getActivity(), MobileTicketContent.DBbus_stop.CONTENT_URI, null,
                RRDbHandling.BusStopHandling.routeLineProductNotSpecial, loaderArgs, criteria.getSortOrder());
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        changeCursor(loader, (Cursor) data);
    }

    public void changeCursor(Loader<Cursor> loader, Cursor data) {
        // changeCursor closes the previous cursor, so each new load releases the old one.
        cursorAdapter.changeCursor(data);
    }


    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's cursor when the loader is reset, so no closed cursor stays bound.
        cursorAdapter.changeCursor(null);
    }

    @Override
    public void onCancelled(Request request) {}

    @Override
    public void onRetry(Request request) {}

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        Log.d(TAG, "onRequestFinished");

        if (pendingRequests.contains(request)) {
            pendingRequests.remove(request);
        }
        loadFees();
        UiHelper.dismissProgressDialog();
    }

    @Override
    public void onRequestCustomError(Request request, Bundle resultData) {
        UiHelper.dismissProgressDialog();
        ErrorDialogFragment.showRequestError(getActivity(), requestManager, null, null, request, resultData, true);
        requestManager.removeRequestListener(this, request);
    }

    /**
     * Builds a fresh list only when nothing is chosen. Otherwise it keeps the chosen fees with
     * their counts and only refreshes their prices.
     */
    private void loadFees() {
        String feeSelection = MobileTicketContent.DBfee_type.Columns.ROUTE_ID.getColumnName() + " = ? ";
        String[] selectionArgs = new String[]{String.valueOf(ticket.routeId)};
        Cursor cursor;
        ArrayList<Fee> tmpList = new ArrayList<>();
        if (fees.size() == 0) {
            // No fees chosen yet: take the first three fee types of the route
            cursor = getActivity().getContentResolver().query(MobileTicketContent.DBfee_type.CONTENT_URI, null, feeSelection, selectionArgs, "_ID limit 3");
            // On an empty cursor, moveToFirst leaves it after the last row, so the loop is skipped
            // and fees becomes an empty list.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Fee fee = RRDbHandling.FeeTypeHandling.cursorToFee(cursor);
                Log.d(TAG, "objtickettype = " + fee.sortOrder + " db ticket type = " + cursor.getInt(MobileTicketContent.DBfee_type.Columns.FEE_TYPE_ID.getIndex()));
                tmpList.add(fee);
                cursor.moveToNext();
            }
            cursor.close();

            fees = tmpList;
        } else {
            updateFeesFromDb();
        }
        rebuildFeeRows();
    }


    @Override
    public void onResume() {
        super.onResume();
        // The index steps back after each removal so the element shifted into slot i is checked
        // too.
        for (int i = 0; i < pendingRequests.size(); i++) {
            Request request = pendingRequests.get(i);
            if (requestManager.isRequestInProgress(request)) {
                requestManager.addRequestListener(this, request);
            } else {
                pendingRequests.remove(request);
                i--;
            }
        }
        // A new fee type request goes out on every resume, so prices are reloaded whenever the
        // screen returns.
        requestFeeTypes();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Detaches from all requests while paused; onResume reattaches to those still running.
        if (!pendingRequests.isEmpty()) {
            requestManager.removeRequestListener(this);
        }
        // Keeps the ticket's fees current before the ticket is saved or resumed.
        if (fees != null && ticket != null) {
            ticket.setFees(fees);
        }
    }


    /**
     * Shows a progress dialog, then sends the fee list request for product, route and line with
     * both stop values set to 0. The request is recorded in pendingRequests so onResume and
     * onPause can manage its listener.
     */
    private void requestFeeTypes() {
        UiHelper.showProgressDialog(getActivity(), this, 0, getString(R.string.please_wait), getString(R.string.loading_prices), true);

        Log.d(TAG, "callTicketTypeWS");
        Request request = MobileTicketRequestFactory.createType5(1);
        request.put("chosen_product_id", activity.product.wsId);
        request.put("fee_list_stop_1", 0);
        request.put("fee_list_stop_2", 0);
        request.put("fee_list_route_id", ticket.routeId);
        request.put("line", ticket.lineId);
        requestManager.execute(request, this);
        pendingRequests.add(request);
    }

    /**
     * Matches each chosen fee to provider rows of the route by comparing its sortOrder with the
     * row's FEE_TYPE_ID. On a match it copies PRICE_ROUNDTRIP into discountPrice, PRICE into
     * cachedPrice, WS_ID into feeId and the NOW column into label. Every row is compared with
     * every fee, and fees with no matching row keep their old values.
     */
    private void updateFeesFromDb() {

        String feeSelection = MobileTicketContent.DBfee_type.Columns.ROUTE_ID.getColumnName() + " = ? ";
        String[] selectionArgs = new String[]{String.valueOf(ticket.routeId)};

        ProviderCriteria criteria = new ProviderCriteria();
        criteria.orderBy(MobileTicketContent.DBfee_type.Columns._ID, true);

        // Does nothing for an empty list; loadFees calls it only when fees is non-empty.
        if (fees.size() > 0) {
            Cursor cursor = getActivity().getContentResolver().query(MobileTicketContent.DBfee_type.CONTENT_URI, RRDbHandling.FeeTypeHandling.feeProjection, feeSelection, selectionArgs, criteria
                    .getSortOrder());
            while (cursor.moveToNext()) {
                for (int i = 0; i < fees.size(); i++) {
                    Fee fee = fees.get(i);
                    Log.d(TAG, "objtickettype = " + fee.sortOrder + " db ticket type = " + cursor.getInt(MobileTicketContent.DBfee_type.Columns.FEE_TYPE_ID.getIndex()));
                    if (fee.sortOrder == cursor.getInt(MobileTicketContent.DBfee_type.Columns.FEE_TYPE_ID.getIndex())) {
                        fee.discountPrice = cursor.getInt(MobileTicketContent.DBfee_type.Columns.PRICE_ROUNDTRIP.getIndex());
                        fee.cachedPrice = cursor.getInt(MobileTicketContent.DBfee_type.Columns.PRICE.getIndex());
                        fee.feeId = cursor.getInt(MobileTicketContent.DBfee_type.Columns.WS_ID.getIndex());
                        fee.label = cursor.getString(MobileTicketContent.DBfee_type.Columns.NOW.getIndex());
                        // The fee was changed in place, so this set puts back the same object at
                        // the same position.
                        fees.set(i, fee);
                    }
                }


            }
            cursor.close();
            // Redraws rows so titles and the total reflect the refreshed prices.
            rebuildFeeRows();
        }
    }

    /**
     * The fee information dialog needs no action on OK.
     */
    @Override
    public void onOk() {}

    /**
     * Cancelling the information dialog also needs no action.
     */
    @Override
    public void onCancel() {}


    /**
     * Implemented by the host activity, checked in onAttach, to receive the ticket when Buy is
     * clicked.
     */
    public interface OnBuyValueCardListener {

        public void onBuyTicket(Ticket ticket);
    }

    /**
     * Cursor adapter for bus stop rows that adds nothing to SimpleCursorAdapter.
     */
    public class BusStopCursorAdapter extends SimpleCursorAdapter {

        public BusStopCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }


    }
}
