/*
 * Shows the lines that belong to the chosen product in a list and reports the line the user taps
 * to the hosting activity through OnLineChosenListener. The product and an optional favorite
 * ticket arrive in the fragment arguments and are read in onCreate. If a favorite ticket is
 * present, its line is looked up and reported right away, before any view exists. onStart starts a
 * loader that queries lines by the product's type id, ordered by web-service id, and each finished
 * cursor is swapped into the adapter. The adapter builds each row from the cursor position.
 * onAttach must set the listener before onCreate uses it.
 */
package no.dalletro.mobileticket.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import no.dalletro.application.RRLog;
import no.dalletro.mobileticket.BaseFragment;
import no.dalletro.mobileticket.data.model.Line;
import no.dalletro.mobileticket.data.model.Product;
import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.data.provider.MobileTicketContent;
import no.dalletro.mobileticket.data.provider.util.ProviderCriteria;
import no.dalletro.togital.app.R;
import no.dalletro.util.RRDbHandling;

public final class Fragment_Purchase_Choose_Line extends BaseFragment implements LoaderManager.LoaderCallbacks
{
    private static final String tag = Fragment_Purchase_Choose_Line.class.getSimpleName();
    /**
     * Id under which the loader is registered with the activity's support LoaderManager rather
     * than the fragment's own. Any other loader in the same activity must use a different id, or
     * it will share this one.
     */
    private static final int loaderId = 5;

    private Context context;

    private LayoutInflater inflater;

    /**
     * The fragment's ListView
     */
    private ListView listView;
    private LineListAdapter adapter;

    private OnLineChosenListener listener;
    private Ticket favoriteTicket;
    private Product product;

    public interface OnLineChosenListener
    {
        public void onLineChosen(Line line);
    }


    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        // The callbacks use raw types, so the result is cast to Cursor here before it reaches the
        // adapter.
        changeCursor(loader, (Cursor) data);
    }

    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);
        try
        {
            // The host activity must implement the callback. If it does not, the cast fails, and
            // the exception is logged and rethrown with the host's name in the message.
            listener = (OnLineChosenListener) activity;
        } catch (ClassCastException e)
        {
            RRLog.logErrorWithException(tag, "Bad class", e);
            throw new ClassCastException(activity.toString()
                                                 + " must implement _lineChosenListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = getActivity();
        Bundle bundle = getArguments();
        product = bundle.getParcelable("chosen_product_object");
        favoriteTicket = bundle.getParcelable("is_favorite_ticket");

        if (favoriteTicket != null)
        {
            // The favorite stores a web-service line id, which is resolved to a Line from the
            // local database. The listener fires during onCreate, so the host gets the line before
            // this fragment's list is built.
            Line line = RRDbHandling.LineHandling.findLineByWsId(getActivity(), favoriteTicket.lineId);
            listener.onLineChosen(line);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup _container, Bundle _savedInstanceState)
    {
        super.onCreateView(inflater, _container, _savedInstanceState);

        this.inflater = inflater;
        // The adapter starts without a cursor, so the list stays empty until onLoadFinished swaps
        // one in.
        adapter = new LineListAdapter(context);

        View _view = this.inflater.inflate(R.layout.fragment_purchase_choose_line, _container, false);
        listView = (ListView) _view.findViewById(R.id.listview_choose_line);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // The click position is used directly as a cursor position. If the cursor cannot
                // move there, getLine returns null and null is passed on.
                Line line = adapter.getLine(i);
                listener.onLineChosen(line);
            }
        });

        return _view;

    }

    @Override
    public void onStart()
    {
        super.onStart();
        // initLoader reuses an existing loader with this id, so on a restart the last cursor is
        // delivered again instead of a new one being created. The callbacks go to this fragment.
        getActivity().getSupportLoaderManager().initLoader(loaderId, null, this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        ProviderCriteria providerCriteria = new ProviderCriteria();
        // Lines are filtered on the product's type id (wsProductTypeId), not on its wsId, and
        // ordered by line web-service id.
        providerCriteria.whereEquals(MobileTicketContent.DBline.Columns.PRODUCT_WS_ID, product.wsProductTypeId);
        providerCriteria.orderBy(MobileTicketContent.DBline.Columns.WS_ID, true);

        return new CursorLoader(getActivity(),
                                MobileTicketContent.DBline.CONTENT_URI,
                                null,
                                providerCriteria.getSelection(),
                                providerCriteria.getSelectionArgs(),
                                providerCriteria.getSortOrder());
    }

    public void changeCursor(Loader<Cursor> cursorLoader, Cursor cursor)
    {
        // CursorAdapter.changeCursor closes the cursor it held before, so each replaced cursor is
        // released here.
        adapter.changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader loader)
    {
        // Clearing the cursor on reset stops the adapter from reading a cursor that the loader is
        // about to release.
        adapter.changeCursor(null);
    }

    class LineListAdapter extends CursorAdapter implements View.OnClickListener
    {
        public LineListAdapter(Context context)
        {
            // Built with no cursor and without auto-requery; the loader supplies and refreshes the
            // data.
            super(context, null, false);
        }

        /**
         * Moves the adapter's cursor, which the list also reads when binding rows, to the given
         * position and converts that row. Returns null when the position is out of range.
         */
        public Line getLine(int cursorPosition)
        {
            Cursor cursor = getCursor();
            Line line = null;
            if (cursor.moveToPosition(cursorPosition))
            {
                RRDbHandling.LineHandling rdh = new RRDbHandling.LineHandling();
                line = rdh.cursorToLine(cursor);
            }
            return line;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            final ViewHolder holder = (ViewHolder) view.getTag();
            holder.bind(cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            // The row is inflated without a parent, so the layout params declared on its root are
            // not applied.
            final View view = inflater.inflate(R.layout.fragment_product_list_line, null);
            // The holder is kept in the view's tag, so bindView reuses the found child views on
            // recycled rows instead of looking them up again.
            view.setTag(new ViewHolder(view));
            return view;
        }

        @Override
        public void onClick(View view)
        {
        }

    }


    class ViewHolder
    {
        private TextView titleView;
        private ImageView iconView;

        public ViewHolder(View view)
        {
            titleView = (TextView) view.findViewById(R.id.textView_ProductTitle);
            iconView = (ImageView) view.findViewById(R.id.imageView_ProductIcon);
        }

        public void bind(Cursor cursor)
        {
            Line line = RRDbHandling.LineHandling.cursorToLine(cursor);
            titleView.setText(line.name);
            // The icon is hidden on every row, so only the line name shows.
            iconView.setVisibility(View.GONE);
        }
    }
}
