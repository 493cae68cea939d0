/*
 * Lets the user set up a period ticket for the chosen product: pick a line and a fee type, see the
 * price, save the setup as a favorite, and hand the ticket to the host to buy. onResume fills the
 * line spinner from the content provider. Choosing a line writes it into the ticket and sends a
 * web-service request for prices. When that request finishes, the fee-type spinner is rebuilt from
 * a local query on that line and product. Choosing a fee type stores it in selectedFees and
 * recomputes the total. The ticket and fees survive recreation, and the host must be an
 * Activity_TicketPurchase that implements OnBuyPeriodTicketListener.
 */
package no.dalletro.mobileticket.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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
import no.dalletro.mobileticket.data.requestmanager.MobileTicketRequestFactory;
import no.dalletro.mobileticket.data.requestmanager.MobileTicketRequestManager;
import no.dalletro.mobileticket.helpers.UiHelper;
import no.dalletro.togital.app.R;
import no.dalletro.util.RRDbHandling;

public final class Fragment_Purchase_Period_Ticket extends BaseFragment implements
        View.OnClickListener, AdapterView.OnItemSelectedListener
{
    private static final String tag = Fragment_Purchase_Period_Ticket.class.getSimpleName();
    /**
     * Index in selectedFees where the chosen fee is kept. onItemSelected either adds at this index
     * to an empty list or replaces the entry at it.
     */
    private static final int defaultPosition = 0;
    public static final int DEFAULT_LINE_POSITION = 1;
    public static final int DEFAULT_FEE_TYPE_POSITION = 0;

    private static final String savedTicketKey = "savedStateTicket";
    private static final String savedTicketTypesKey = "savedStateIsTicketTypeArrayList";

    private Ticket ticket;
    private OnBuyPeriodTicketListener listener;

    private LayoutInflater inflater;

    private Spinner feeTypeSpinner;
    private Spinner lineSpinner;
    private TextView totalValueView;
    private TextView cityHeader;
    private Button buyButton;

    private FeeTypeAdapter feeTypeAdapter;
    private LineAdapter lineAdapter;
    /**
     * Cursor behind the current fee adapter. It is replaced on each finished price request, and
     * the previous one is closed only after the new adapter is in place.
     */
    Cursor feeTypeCursor;
    private ArrayList<Fee> selectedFees = new ArrayList<Fee>();
    private Context context;

    Product product;
    private Ticket favoriteTicket;
    MenuItem saveFavoriteItem;
    Activity_TicketPurchase activity;
    private MobileTicketRequestManager requestManager;
    /**
     * Requests sent by this fragment. Each one is removed when onRequestFinished reports it.
     */
    private ArrayList<Request> pendingRequests;
    private SharedPrefsConfig prefsConfig;

    public interface OnBuyPeriodTicketListener
    {
        public void onBuyTicket(Ticket ticket);
    }


    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // The host must implement the buy callback; otherwise the failure is logged and
            // rethrown with the host's name.
            listener = (OnBuyPeriodTicketListener) activity;
        } catch (ClassCastException e)
        {
            RRLog.logErrorWithException(tag, "Bad class", e);
            throw new ClassCastException(activity.toString()
                                                 + " must implement OnBuyTicketListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        product = this.getArguments().getParcelable("chosen_product_object");
        // A non-null favorite ticket marks the favorite menu item as checked and preselects the
        // favorite's line in loadLines.
        favoriteTicket = this.getArguments().getParcelable("is_favorite_ticket");
        // The hosting activity must be an Activity_TicketPurchase. Its product supplies the
        // product id for requests, favorites and purchase.
        activity = (Activity_TicketPurchase) getActivity();

        context = getActivity();
        prefsConfig = new SharedPrefsConfig(context);

        requestManager = MobileTicketRequestManager.getInstance(getActivity());
        pendingRequests = new ArrayList<Request>();


        if (savedInstanceState != null)
        {
            ticket = savedInstanceState.getParcelable(savedTicketKey);
            // The ticket and its fees are restored together, so saving or buying after recreation
            // uses the user's earlier choices.
            selectedFees = savedInstanceState.getParcelableArrayList(savedTicketTypesKey);
        } else
        {
            // A fresh ticket is created only on first creation; line and fees are filled in later
            // by the spinners.
            ticket = new Ticket();
        }
        // Without this call, onCreateOptionsMenu is never called for this fragment.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable(savedTicketKey, ticket);
        outState.putParcelableArrayList(savedTicketTypesKey, selectedFees);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.ticket_purchase, menu);
        saveFavoriteItem = menu.findItem(R.id.action_menu_save_favorite);

        // The item's state reflects only whether a favorite ticket came in the arguments, not what
        // the preferences hold now.
        if (favoriteTicket != null)
        {
            saveFavoriteItem.setChecked(true);
            saveFavoriteItem.setIcon(R.drawable.ic_action_save_favorite);
        } else
        {
            saveFavoriteItem.setChecked(false);
            saveFavoriteItem.setIcon(R.drawable.ic_action_save_favorite_disabled);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_menu_save_favorite)
        {
            // Checked means a favorite is stored. Unchecking it saves null in place of the ticket.
            if (item.isChecked())
            {
                item.setChecked(false);
                saveFavoriteItem.setIcon(R.drawable.ic_action_save_favorite_disabled);
                SharedPrefsConfig.saveFavoriteTicket((Context) getActivity(), (Ticket) null);

                Toast.makeText(getActivity(),
                               R.string.favorite_ticket_removed,
                               Toast.LENGTH_SHORT).show();
            } else
            {
                item.setChecked(true);
                saveFavoriteItem.setIcon(R.drawable.ic_action_save_favorite);
                // The fees and product id are otherwise set only on buy, so they are copied into
                // the ticket here before it is saved as the favorite.
                ticket.setFees(selectedFees);
                ticket.productId = activity.product.wsId;
                SharedPrefsConfig.saveFavoriteTicket(getActivity(), ticket);

                Toast.makeText(getActivity(),
                               R.string.favorite_ticket_saved,
                               Toast.LENGTH_SHORT).show();
            }
        }
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    private void requestTicketTypes()
    {
        UiHelper.showProgressDialog(getActivity(), this, 0, getString(R.string.please_wait),
                                    getString(R.string.loading_prices), true);

        Log.d(tag, "callTicketTypeWS");
        // The request carries the host product's wsId and the ticket's current lineId.
        // ticket.lineId must therefore be set before this call, as onItemSelected does. Results
        // come back to this fragment as listener.
        Request type5Request = MobileTicketRequestFactory.createType5(1);
        type5Request.put("chosen_product_id", activity.product.wsId);
        type5Request.put("line", ticket.lineId);
        requestManager.execute(type5Request, this);
        pendingRequests.add(type5Request);
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData)
    {
        Log.d(tag, "onRequestFinished");

        // The finished request is taken off the pending list. The fee query below runs for any
        // finished request, whether or not it was pending.
        if (pendingRequests != null && request != null &&
                pendingRequests.contains(request))
        {
            pendingRequests.remove(request);
        }

        if (ticket != null && product != null)
        {
            String[] selectionArgs = new String[]{"0", String.valueOf(ticket.lineId),
                    String.valueOf(product.wsId)};

            // The old cursor is kept until the spinner has the new adapter and is closed
            // afterwards, so the spinner never reads a closed cursor.
            Cursor oldFeeTypeCursor = feeTypeCursor;
            feeTypeCursor = getActivity().getContentResolver().query(
                    MobileTicketContent.DBfee_type.CONTENT_URI,
                    null,
                    RRDbHandling.FeeTypeHandling.feeSelection,
                    selectionArgs,
                    null);

            feeTypeAdapter = new FeeTypeAdapter(getActivity(), feeTypeCursor);
            feeTypeSpinner.setAdapter(feeTypeAdapter);
            feeTypeSpinner.setOnItemSelectedListener(this);
            if (oldFeeTypeCursor != null)
            {
                oldFeeTypeCursor.close();
            }
        }

        // The dialog is dismissed only while the activity is alive and not finishing.
        if (getActivity() != null && !getActivity().isFinishing())
        {
            UiHelper.dismissProgressDialog();
        }
    }

    @Override
    public void onRequestCustomError(Request request, Bundle resultData)
    {
        // On a request error, the progress dialog is closed, the error is shown, and this fragment
        // stops listening for that request.
        UiHelper.dismissProgressDialog();
        ErrorDialogFragment.showRequestError(getActivity(),
                                             requestManager,
                                             null,
                                             null,
                                             request,
                                             resultData,
                                             true);
        requestManager.removeRequestListener(this, request);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup _container, Bundle _savedInstanceState)
    {
        super.onCreateView(inflater, _container, _savedInstanceState);
        this.inflater = inflater;

        View _view = this.inflater.inflate(R.layout.fragment_purchase_period_ticket, _container, false);

        cityHeader = (TextView) _view.findViewById(R.id.textView_city_header);
        String string = getString(R.string.flybussen_in) + " Kr.Sand";

        feeTypeSpinner = (Spinner) _view.findViewById(R.id.Spinner_fee_type);
        lineSpinner = (Spinner) _view.findViewById(R.id.Spinner_line);
        totalValueView = (TextView) _view.findViewById(R.id.TextView_SelectedTicketTypesTotalValue);
        buyButton = (Button) _view.findViewById(R.id.Button_Buy);
        buyButton.setOnClickListener(this);

        return _view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, but the line adapter is built only the first time; see loadLines.
        loadLines();
    }

    private void loadLines()
    {
        String[] projection = null;

        String selection = RRDbHandling.LineHandling.productWsIdSelection;

        String[] selectionArgs = new String[]{String.valueOf(product.wsId)};

        String sortOrder = null;

        Cursor lineCursor = getActivity().getContentResolver().query(
                MobileTicketContent.DBline.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                sortOrder);

        // Once an adapter exists, the freshly queried cursor is closed unused, so the lines are
        // read once per fragment instance.
        if (lineAdapter != null && lineCursor != null)
        {
            lineCursor.close();
        }
        if (lineAdapter == null)
        {
            // The adapter takes ownership of this first cursor.
            lineAdapter = new LineAdapter(getActivity(), lineCursor);
            lineSpinner.setAdapter(lineAdapter);
            lineSpinner.setOnItemSelectedListener(this);

            if (favoriteTicket != null)
            {
                // Searches for the row whose line id equals the favorite's and selects it. That
                // selection goes through onItemSelected and so requests prices for the line. If no
                // row matches, the spinner keeps its default position.
                int count = lineAdapter.getCount();
                for (int i = 0; i < count; i++)
                {
                    if (lineAdapter.getLine(i).lineId == favoriteTicket.lineId)
                    {
                        lineSpinner.setSelection(i,true);
                        break;
                    }
                }
            }



        }
    }

    public void updateTotal()
    {
        int total = 0;

        // Only the first selected fee is priced, and its count is forced to 1 on the shared Fee
        // object, so the saved or bought ticket also carries count 1. An empty list makes get(0)
        // throw, so a fee must be chosen first.
        Fee fee = selectedFees.get(0);
        fee.count = 1;
        total += fee.calculatePrice(false);

        totalValueView.setText(String.valueOf(total) + ",-");
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // Both spinners report to this listener. The fee spinner is recognised by its view id, and
        // any other caller is treated as the line spinner.
        if (parent.getId() == feeTypeSpinner.getId())
        {
            if (selectedFees.size() == 0)
            {
                selectedFees.add(defaultPosition, feeTypeAdapter.getFee(position));
            } else
            {
                selectedFees.set(defaultPosition, feeTypeAdapter.getFee(position));
            }

            updateTotal();
        } else if (ticket != null)
        {
            // A line choice updates the ticket's line and stop names, then fetches the prices that
            // apply to that line.
            ticket.lineId = lineAdapter.getLine(position).lineId;
            ticket.fromBusStopName = lineAdapter.getLine(position).name;
            ticket.toBusStopName = ticket.fromBusStopName; //Set to same for period tickets
            requestTicketTypes();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.Button_Buy:
                Log.d(tag, "buy button clicked");
                // The ticket is filled at click time, so it matches the current spinner choices.
                // The same object, not a copy, goes to the host.
                ticket.setFees(selectedFees);
                ticket.productId = activity.product.wsId;
                ticket.setActivated(0);

                listener.onBuyTicket(ticket);
                break;
        }
    }

    private class LineAdapter extends CursorAdapter
    {
        Context context;

        public LineAdapter(Context context, Cursor c)
        {
            // The two-argument support CursorAdapter constructor turns on auto-requery for the
            // given cursor.
            super(context, c);
            this.context = context;
        }

        /**
         * Moves the adapter's cursor to the position and converts that row to a Line. Returns null
         * when the position is out of range.
         */
        public Line getLine(int cursorPosition)
        {
            Cursor cursor = getCursor();
            Line _return = null;
            if (cursor.moveToPosition(cursorPosition))
            {
                _return = RRDbHandling.LineHandling.cursorToLine(cursor);
            }
            return _return;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            final LineViewHolder holder = (LineViewHolder) view.getTag();
            holder.bind(cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            final View view = inflater.inflate(android.R.layout.simple_dropdown_item_1line, null);
            // The view has no parent, so it gets explicit params: full width and a fixed height of
            // 100 pixels.
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    100);

            view.setLayoutParams(lp);
            view.setTag(new LineViewHolder(view));

            return view;
        }
    }

    class LineViewHolder
    {
        private TextView textView;

        public LineViewHolder(View view)
        {
            textView = (TextView) view.findViewById(android.R.id.text1);
        }

        public void bind(Cursor cursor)
        {
            Line line = RRDbHandling.LineHandling.cursorToLine(cursor);
            textView.setText(line.name);
        }
    }

    private class FeeTypeAdapter extends CursorAdapter
    {
        public FeeTypeAdapter(Context context, Cursor c)
        {
            super(context, c);
        }

        /**
         * Same lookup as LineAdapter.getLine, but converting the row to a Fee. Returns null for a
         * position the cursor cannot reach.
         */
        public Fee getFee(int cursorPosition)
        {
            Cursor cursor = getCursor();
            Fee _return = null;
            if (cursor.moveToPosition(cursorPosition))
            {
                _return = RRDbHandling.FeeTypeHandling.cursorToFee(cursor);
            }
            return _return;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            final FeeViewHolder holder = (FeeViewHolder) view.getTag();
            holder.bind(cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            final View view = inflater.inflate(android.R.layout.simple_dropdown_item_1line, null);
            // Same fixed 100-pixel row height as the line spinner, because the view is inflated
            // without a parent.
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    100);

            view.setLayoutParams(lp);
            view.setTag(new FeeViewHolder(view));

            return view;
        }
    }

    class FeeViewHolder
    {
        private TextView textView;

        public FeeViewHolder(View view)
        {
            textView = (TextView) view.findViewById(android.R.id.text1);
        }

        public void bind(Cursor cursor)
        {
            Fee fee = RRDbHandling.FeeTypeHandling.cursorToFee(cursor);
            // The label name comes from the string resource that Fee.names maps fee.detail to, so
            // every detail value needs an entry there. The price is cachedPrice divided by 100 in
            // integer arithmetic, so a cachedPrice of 45050 shows "450,-".
            textView.setText(getString(Fee.names.get(fee.detail).intValue()) + " ( " + fee.cachedPrice / 100 + ",-)");
        }
    }
}
