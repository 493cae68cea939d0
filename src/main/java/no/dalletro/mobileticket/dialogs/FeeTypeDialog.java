/*
 * Lets the user pick fee types for one route, line and product from rows loaded out of the fee
 * type table, and hands the chosen Fee objects to the target fragment. newInstance packs the
 * earlier selection and the ids into the arguments. onCreate unpacks them and takes the target
 * fragment as the listener, and onCreateDialog builds the list and starts a loader whose cursor
 * fills the adapter. Check marks are kept per row position; a row the user never touched falls
 * back to whether the earlier selection holds a matching fee. Confirm runs saveSelection, passes
 * the result to the listener and dismisses.
 */
package no.dalletro.mobileticket.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import no.dalletro.application.RRLog;
import no.dalletro.mobileticket.data.model.Fee;
import no.dalletro.mobileticket.data.provider.MobileTicketContent;
import no.dalletro.mobileticket.data.provider.MobileTicketContent.DBfee_type;
import no.dalletro.mobileticket.data.provider.util.ProviderCriteria;
import no.dalletro.mobileticket.helpers.UiHelper;
import no.dalletro.togital.app.R;
import no.dalletro.util.RRDbHandling;

public class FeeTypeDialog extends DialogFragment
                           implements LoaderManager.LoaderCallbacks<Cursor> {

    public interface OnSelectFeeTypesListener {
        public void onFeeTypesSelected(ArrayList<Fee> selectedFees);
    }

    private String TAG = "feeTypeDialog";

    ListView ticketListView;
    Button confirmButton,cancelButton;
    private static final String KEY_SELECTED_TICKET_LIST = "selected_ticket_list";
    private static final String KEY_ROUTE_ID = "received_route_id";
    private static final String KEY_LINE_ID = "received_line_id";
    private static final String KEY_PRODUCT_ID = "received_product_id";
    private static final String KEY_IS_ROUND_TRIP = "received_is_round_trip";


    private Activity activity;
    private ArrayList<Fee> receivedFees;
    private ArrayList<Fee> selectedFeeTypes = new ArrayList<Fee>();
    /**
     * Maps a cursor position to the state the user gave its check box. A position with no entry
     * uses the default computed from receivedFees, so only rows the user touched are stored.
     */
    private final SparseBooleanArray checkedRows = new SparseBooleanArray();
    private int routeId, lineId, productId, reservedCode;
    private boolean isRoundTrip = false;
    private OnSelectFeeTypesListener listener;
    SimpleCursorAdapter cursorAdapter;

    /**
     * receivedList is the earlier selection; it decides which rows start checked and supplies the
     * count copied onto reselected fees.
     */
    public static FeeTypeDialog newInstance(ArrayList<Fee> receivedList, int routeId, boolean isRoundTrip, int lineId, int producId) {

        FeeTypeDialog fDialog = new FeeTypeDialog();

        Bundle args = new Bundle();
        args.putParcelableArrayList(KEY_SELECTED_TICKET_LIST, receivedList);
        args.putInt(KEY_ROUTE_ID, routeId);
        args.putInt(KEY_LINE_ID, lineId);
        args.putInt(KEY_PRODUCT_ID, producId);
        args.putBoolean(KEY_IS_ROUND_TRIP, isRoundTrip);

        fDialog.setArguments(args);
        return fDialog;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle receivedData = getArguments();

        if (receivedData != null){
            receivedFees = receivedData.getParcelableArrayList(KEY_SELECTED_TICKET_LIST);
            routeId = receivedData.getInt(KEY_ROUTE_ID);
            lineId = receivedData.getInt(KEY_LINE_ID);
            productId = receivedData.getInt(KEY_PRODUCT_ID);
            isRoundTrip = receivedData.getBoolean(KEY_IS_ROUND_TRIP);
        }   //TODO: Handle arguments null here
        activity = getActivity();
        // The target fragment is cast without a type check, so a target that is not a listener is
        // logged and replaced by a ClassCastException naming the activity.
        try {
            // Get the listener to communicate with the source activity
            listener = (OnSelectFeeTypesListener)getTargetFragment();
        } catch (ClassCastException e){
            // If the parent activity has not implemented the interface throw exception!

            // Log sMessage
            RRLog.logErrorWithException(TAG, "Bad class", e);

            // Throw exception
            throw new ClassCastException(activity.toString() +
                    " must implement OnSelectfeeTypesListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = activity.getLayoutInflater();
        Dialog mDialog = new Dialog(getActivity(),R.style.MobileTicketDialogTheme);
        LinearLayout dialogLayout = (LinearLayout)inflater.inflate(R.layout.dialog_fragment_ticket_type_selection,null);
        confirmButton = (Button)dialogLayout.findViewById(R.id.button_positive);
        cancelButton = (Button)dialogLayout.findViewById(R.id.button_negative);
        // saveSelection must run before the callback so the list is current. The listener receives
        // this dialog's own list object, which is cleared and refilled on every save.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSelection();
                listener.onFeeTypesSelected(selectedFeeTypes);
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });




        // bindView fills every view itself and does not call the superclass, so these column and
        // id arrays only satisfy the constructor.
        String[] from = {
                DBfee_type.Columns.NAME.getColumnName(),
                DBfee_type.Columns.PRICE.getColumnName()
        };

        int[] to = {
                R.id.ticket_type,
                R.id.ticket_price,
                R.id.checkbox_ticket_selected
        };

        // The adapter starts with no cursor; onFeesLoaded supplies one when the loader delivers.
        cursorAdapter = new feeTypeCursorAdapter(getActivity().getBaseContext(), R.layout.list_item_ticket_data, null, from, to,0);
        ticketListView = (ListView)dialogLayout.findViewById(R.id.listView_TicketTypeList);
        ticketListView.setAdapter(cursorAdapter);
        // routeId is used as the loader id, on this dialog's own loader manager, so the loader
        // ends with the dialog.
        getLoaderManager().initLoader(routeId, null, this);
        mDialog.setContentView(dialogLayout);
        return mDialog;
    }

    /**
     * Only feeTypeID is compared, against each fee's sortOrder. With several matches the last one
     * in the list wins, and null comes back when none match or no list was passed.
     */
    private Fee findFeeType(int webServiceID, int feeTypeID){
        Fee foundFee = null;
        if (receivedFees != null){
            for (Fee fee:receivedFees) {
                if (fee.sortOrder == feeTypeID){
                    foundFee = fee;
                }
            }
        }
        return foundFee;
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader id is not used; the query reads the ids saved in onCreate, turned into
        // strings as the three selection arguments in the order route, line, product.
        String routeId =  String.valueOf(this.routeId);
        String lineId = String.valueOf(this.lineId);
        String productId = String.valueOf(this.productId);

        String[] filter = {routeId, lineId, productId};
        ProviderCriteria criteria = new ProviderCriteria();
        criteria.orderBy(DBfee_type.Columns._ID, true);

        return new CursorLoader(getActivity(),
                MobileTicketContent.DBfee_type.CONTENT_URI,
                MobileTicketContent.DBfee_type.DEFAULT_PROJECTION,
                RRDbHandling.FeeTypeHandling.feeSelection,
                filter,
                criteria.getSortOrder());
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        onFeesLoaded(loader, cursor);
    }

    /**
     * changeCursor swaps in the new rows and closes the cursor it replaces; after that the
     * progress dialog kept by UiHelper is dismissed.
     */
    public void onFeesLoaded(Loader<Cursor> cursorLoader, Cursor cursor) {
        cursorAdapter.changeCursor(cursor);
        UiHelper.dismissProgressDialog();
    }

    /**
     * The adapter lets go of the cursor that the loader is about to close, so no row is bound from
     * a closed cursor.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        cursorAdapter.changeCursor(null);
        UiHelper.dismissProgressDialog();
    }

    /**
     * Every row of the adapter is scanned, using the checked state kept per adapter position, so
     * rows that have scrolled out of view are saved as well.
     */
    private void saveSelection(){
        selectedFeeTypes.clear();
        Cursor cursor = cursorAdapter.getCursor();
        for (int i = 0; i < cursorAdapter.getCount(); i++) {
            // getItem(i) moves this same cursor to row i, so the column reads in the test below
            // belong to that row. Example: with an earlier fee of sortOrder 2 and count 3, an
            // untouched row whose fee type id is 2 counts as checked. If the lookup on
            // feeSelected's sortOrder also finds that fee, count 3 is copied onto the new Fee.
            Fee feeSelected = (Fee)cursorAdapter.getItem(i);

            if (feeSelected != null && checkedRows.get(i, findFeeType(cursor.getInt(DBfee_type.Columns.WS_ID.getIndex()),
                    cursor.getInt(DBfee_type.Columns.FEE_TYPE_ID.getIndex())) != null)){
                Fee oldFee = findFeeType(feeSelected.feeId, feeSelected.sortOrder);
                if (oldFee != null)
                    feeSelected.count = oldFee.count;
                selectedFeeTypes.add(feeSelected);
            }
        }
    }

    public class feeTypeCursorAdapter extends SimpleCursorAdapter {


        public feeTypeCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            Fee feeType = RRDbHandling.FeeTypeHandling.cursorToFee(cursor);
            TextView
                    ticketType = (TextView)view.findViewById(R.id.ticket_type),
                    ticketPrice = (TextView)view.findViewById(R.id.ticket_price);
            CheckBox ticketSelected = (CheckBox)view.findViewById(R.id.checkbox_ticket_selected);

            ticketType.setTag(cursor.getInt(DBfee_type.Columns.WS_ID.getIndex()));
            String ticketLabel = feeType.code;

            //if we see something like (:name), split into two rows
            if (feeType.code.contains("(")) {
                // Example: a code of "Child (under 16)" splits into "Child " and "under 16)",
                // shown as "Child " on one line and "(under 16)" below it; split drops the
                // parenthesis, so it is added back.
                String[] split = feeType.code.split("\\(");
                if (split != null && split.length > 0) {
                    ticketLabel = split[0] + "\n(" + split[1];
                }
            }
            ticketType.setText(ticketLabel);
            ticketPrice.setTag(cursor.getInt(DBfee_type.Columns.FEE_TYPE_ID.getIndex()));
            // Round trips show discountPrice and other trips cachedPrice, each divided by 100,
            // formatted through fee_type_string, with ",-" appended.
            if (isRoundTrip)
                ticketPrice.setText(getString(R.string.fee_type_string, String.valueOf(feeType.discountPrice/100)) +
                        ",-");
            else
                ticketPrice.setText(getString(R.string.fee_type_string, String.valueOf(feeType.cachedPrice/100)) +
                ",-");


            // A row starts checked when the earlier selection has a fee whose sortOrder equals
            // this row's fee type id, until the user changes it.
            final int position = cursor.getPosition();
            ticketSelected.setChecked(checkedRows.get(position, findFeeType(cursor.getInt(DBfee_type.Columns.WS_ID.getIndex()), cursor.getInt(DBfee_type.Columns.FEE_TYPE_ID.getIndex())) != null));
            // Views are recycled, so the listener is set again on each bind to capture the
            // position of the row now shown; a click records the box's new state under that
            // position.
            ticketSelected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkedRows.put(position, ((CheckBox)v).isChecked());
                }
            });

            view.setTag(R.id.TAG_TICKET_TYPE_NOW,feeType.label);
            view.setTag(R.id.TAG_TICKET_TYPE_WS_ID, feeType.feeId);

            // A tap anywhere on the row clicks the check box, which toggles it and runs its
            // listener, so checkedRows stays in step.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox ch = (CheckBox)v.findViewById(R.id.checkbox_ticket_selected);
                    ch.performClick();
                }
            });
        }

        @Override
        public Object getItem(int position) {
            // Returns a new Fee for the row, or null when the position lies outside the cursor; as
            // a side effect the adapter's cursor is left on that row.
            Object item = null;
            Cursor cursor = getCursor();

            if (cursor.moveToPosition(position)) {
                item = RRDbHandling.FeeTypeHandling.cursorToFee(cursor);
            }

            return item;
        }
    }
}
