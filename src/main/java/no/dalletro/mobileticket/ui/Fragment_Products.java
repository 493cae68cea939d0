/*
 * Lists ticket products read from a content provider through a CursorLoader, with a footer that
 * shows one active information notice, a panel summarising the saved favorite ticket, and a
 * separate list of tools. onResume hides the product list, restarts the loader, refills the
 * favorite panel and refreshes the notice. The loaded cursor goes through onLoadFinished to
 * onCursorLoaded, which either gives it to ProductListAdapter or records that no products exist
 * and restarts the main screen. Product, favorite and map-tool clicks build a Product and start a
 * purchase activity; the map tool is started with request code 2001, the code onActivityResult
 * handles. ViewHolder is shared by both adapters and binds either a product row or a tool row.
 */
package no.dalletro.mobileticket.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Calendar;

import no.dalletro.android.toolbox.RR_UIUtils;
import no.dalletro.application.RRLog;
import no.dalletro.mobileticket.config.AppConfig;
import no.dalletro.mobileticket.config.SharedPrefsConfig;
import no.dalletro.mobileticket.data.model.BusStop;
import no.dalletro.mobileticket.data.model.Fee;
import no.dalletro.mobileticket.data.model.Information;
import no.dalletro.mobileticket.data.model.InformationList;
import no.dalletro.mobileticket.data.model.Product;
import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.data.provider.MobileTicketContent;
import no.dalletro.mobileticket.data.provider.util.ProviderCriteria;
import no.dalletro.mobileticket.toolbox.TicketManager;
import no.dalletro.togital.app.R;
import no.dalletro.util.RRConnectionUtil;
import no.dalletro.util.RRDbHandling;
import no.dalletro.util.RRFileUtil;
import no.dalletro.util.RRMessage;
import no.dalletro.util.RRTimeUtil;

/**
 * Implements the raw LoaderCallbacks type, so onLoadFinished receives an Object and casts it to
 * Cursor before delegating.
 */
public final class Fragment_Products extends ListFragment implements LoaderManager.LoaderCallbacks {
    /**
     * The three favorite-panel text views are looked up in onCreateView and filled by
     * loadFavoriteTicket, which null-checks only fromStopView before writing to all three.
     */
    TextView ticketTypesView;
    TextView toStopView;
    TextView fromStopView;
    View favoriteContainer;
    View selectedFavoriteView;
    /**
     * Passed to restartLoader in onResume; onCreateLoader ignores the id and always builds the
     * products query.
     */
    private static final int LOADER_PRODUCTS = 101;
    /**
     * Footer container found in onViewCreated; showInformation does nothing while it is null.
     */
    View informationContainer;
    /**
     * Kept from onCreateView so ProductListAdapter.newView can inflate rows with it.
     */
    private LayoutInflater layoutInflater;
    private NestedScrollView scrollContainer;
    private String logTag = "Fragment_Products";
    private ListView productListView;
    private ProductListAdapter productAdapter;

    /**
     * Set by loadFavoriteTicket and read later by the favorite panel's click listener, so it holds
     * the ticket from the most recent load.
     */
    private Ticket favoriteTicket;
    /**
     * Created lazily in onResume on first use, then reused.
     */
    public SharedPrefsConfig prefsConfig;

    private ListView toolsListView;
    private ToolListAdapter toolAdapter;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onCursorLoaded(loader, (Cursor) data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass view is created and discarded; the layout inflated below replaces it.
        super.onCreateView(inflater, container, savedInstanceState);
        layoutInflater = inflater;
        View view = inflater.inflate(R.layout.fragment_products, container, false);
        // Paired with ButterKnife.unbind in onDestroyView.
        ButterKnife.bind(this, view);

        fromStopView = (TextView) view.findViewById(R.id.textView_Favorite_From_BusStop);
        toStopView = (TextView) view.findViewById(R.id.textView_Favorite_To_BusStop);
        ticketTypesView = (TextView) view.findViewById(R.id.TextView_Favorite_Tickettypes);

        favoriteContainer = view.findViewById(R.id.container_favorite_ticket);
        selectedFavoriteView = view.findViewById(R.id.selected_favorite_ticket);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

    /**
     * Sets up the footer, the product adapter and the tools list; runs after onCreateView, so
     * getListView finds the list in the inflated layout.
     */
    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        productListView = getListView();

        View InformationFooterView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_info_item, null, false);

        // The footer is added before setAdapter because older platform ListViews accept footers
        // only before an adapter is set; passing false makes the footer unselectable, so it raises
        // no list item clicks.
        productListView.addFooterView(InformationFooterView, null, false);

        informationContainer = InformationFooterView.findViewById(R.id.information_content_container);
        if (informationContainer != null) {
            // Stays hidden until showInformation finds an entry to show.
            informationContainer.setVisibility(View.GONE);
        }

        productAdapter = new ProductListAdapter(getActivity());
        productListView.setAdapter(productAdapter);

        toolsListView = (ListView) view.findViewById(R.id.listview_tools);
        // The adapter holds the tool id array, and the click handler maps a list position back to
        // an id by indexing the same array, so both rely on getToolIds returning the same order.
        toolAdapter = new ToolListAdapter(getActivity(), 0, 0, AppConfig.App.getToolIds());
        toolsListView.setAdapter(toolAdapter);

        toolsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                int id = AppConfig.App.getToolIds()[position];

                // Map tool: the first product row is packed into the extras and the activity is
                // started for result 2001, which onActivityResult matches.
                if(id == 6001) {
                    Intent I = new Intent(getActivity(), Activity_Map.class);
                    I.putExtras(buildProductArguments());
                    getActivity().startActivityForResult(I, 2001);
                } else if (id == 6003) {
                    // Opens the custom timetable screen with no extras.
                    Intent customTimetableIntent = new Intent(getActivity(), Activity_Custom_TimeTable.class);
                    startActivity(customTimetableIntent);
                } else if (id == 6005) {
	                // Opens a fixed web address in whatever app handles ACTION_VIEW for it.
	                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://rp.transit.example/scripts/TravelMagic/TravelMagicWE.dll?context=wap.xhtml"));
	                startActivity(i);
                } else if (id == 6004) {
                    // Targets one component of an external route-planner package directly by its
                    // class name.
                    final Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setComponent(new ComponentName("no.bouvet.routeplanner.akt", "no.bouvet.routeplanner.common.activity.RoutePlannerActivity"));
                    // tryStartActivity reports failure through its return value in the fallback
                    // chain below. This first call turns a false result into an exception to fall
                    // back.
                    try {
                        if (!RR_UIUtils.tryStartActivity(getActivity(), intent))
                            throw new IllegalStateException("Planner app not available");
                    } catch (Exception e) {
                        // Planner app not available: try the market, then the web store page
                        if (!RR_UIUtils.tryStartActivity(
                                getActivity(),
                                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=no.bouvet.routeplanner.akt")
                                )))
                            RR_UIUtils.tryStartActivity(
                                    getActivity(),
                                    new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.getPlayStoreUrl("no.bouvet.routeplanner.akt"))
                                    ));
                    }
                }
            }
        });
    }

    /**
     * Handles only a RESULT_OK result with request code 2001; every other result is passed to the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == 2001) {
            BusStop boardingStop = (BusStop) data.getParcelableExtra("intent_bus_stop_object");
            data.getIntExtra("selected_direction", 0);
            // With a boarding stop returned, the first product row is reused, its topology type
            // forced to "stop_stop", and the purchase screen opened with the favorite flag set.
            if (boardingStop != null) {
                // getProductAt(0) reads the first row of the current cursor in the loader's WS_ID
                // sort order, and returns null when there is no cursor or no row.
                Product selectedProduct = productAdapter.getProductAt(0);

                selectedProduct.topologyType = "stop_stop";

                Intent intent = new Intent(getActivity(),
                        Activity_Purchase_Ticket_Searchable_Data.class);
                intent.putExtra("chosen_product_object", selectedProduct);
                intent.putExtra("product_purchase_activity_title", "single_ticket");

                intent.putExtra("no.dalletro.mobileticket.AKTextra.favorite_ticket", true);
                RR_UIUtils.startActivityOrToast(getActivity(), intent);
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Loads the saved favorite into the panel and returns true only when at least one of its fees
     * has a count above zero; the panel is shown and made clickable only in that case.
     */
    public boolean loadFavoriteTicket() {
        boolean hasFavoriteFees = false;

        RRLog.logTrace("LOAD FAVORITE TICKET", "LOAD FAVORITE TICKET");

        TicketManager tm = TicketManager.getInstance(getActivity());
        // The preference key must be loaded before getTicket and getFees, which read what this
        // call loaded.
        tm.load("no.dalletro.mobileticket.AKTsp.favorite_ticket");

        if (tm != null) {
            if (AppConfig.isDebug())
                RRLog.logTrace("LOAD FAVORITE TICKET", "ticketManager init");

            favoriteTicket = tm.getTicket();

            if (favoriteTicket != null) {
                if (fromStopView != null) {
                    RRLog.logTrace("LOAD FAVORITE TICKET", favoriteTicket.toString());

                    fromStopView.setText("" + favoriteTicket.fromBusStopName);
                    toStopView.setText("" + favoriteTicket.toBusStopName);

                    StringBuilder feesBuilder = new StringBuilder();
                    ArrayList<Fee> feeList = tm.getFees();
                    // validFees counts fees with a positive count, so the abbreviated branch can
                    // tell when it reaches the last one.
                    int validFees = 0;

                    // This count loop runs before the null check on feeList below, so it skips a
                    // null fee list itself.
                    if (feeList != null)
                    for (Fee fee : feeList) {
                        if (fee.count > 0)
                            validFees++;
                    }

                    if (feeList != null) {
                        // Counts valid fees already appended; when it equals validFees the current
                        // fee is the last and gets no trailing separator.
                        int shownFees = 0;
                        for (int i = 0; i < feeList.size(); i++) {

                            Fee fee = feeList.get(i);

                            if (fee.count > 0) {
                                hasFavoriteFees = true;
                                // More than two fee types: abbreviate each to its first letter
                                CharSequence chars = fee.code.subSequence(0, 1);
                                // The last-item test compares the number of valid fees shown so
                                // far with the total number of valid fees, so zero-count fees
                                // before the final valid fee do not matter.
                                if (validFees > 2) {
                                    if (++shownFees != validFees)
                                        feesBuilder.append(fee.count + chars.toString() + ", ");
                                    else
                                        feesBuilder.append(fee.count + chars.toString());
                                } else {
                                    // With one or two valid fees each gets its own line with the
                                    // full code, e.g. "2 Adult\n1 Child\n", the last line
                                    // included.
                                    feesBuilder.append(fee.count + " " + fee.code + "\n");
                                }
                            }
                        }
                    }

                    // With no valid fees the builder is empty, so the view is cleared.
                    ticketTypesView.setText(feesBuilder.toString());
                }
            }
        }

        if (hasFavoriteFees) {
            favoriteContainer.setVisibility(View.VISIBLE);
            // A new listener is set on every load; it builds the Product from favoriteTicket when
            // clicked, not when set.
            selectedFavoriteView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Only the id, type code and topology type are filled; every other Product
                    // field keeps its default.
                    Product selectedProduct = new Product();
                    selectedProduct.wsId =
                            favoriteTicket.productId;
                    selectedProduct.typeCode = favoriteTicket.typeCode;
                    selectedProduct.topologyType = "stop_stop";

                    Intent intent = new Intent(getActivity(),
                            Activity_Purchase_Ticket_Searchable_Data.class);
                    intent.putExtra("chosen_product_object", selectedProduct);
                    intent.putExtra("product_purchase_activity_title", getString(R.string.ticket_product_single_ticket_trip_title));
                    intent.putExtra("no.dalletro.mobileticket.AKTextra.favorite_ticket", true);

                    RR_UIUtils.startActivityOrToast(getActivity(), intent);
                }
            });
        } else {
            favoriteContainer.setVisibility(View.GONE);
        }

        return hasFavoriteFees;
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hidden until onCursorLoaded makes it visible again, so stale rows are not shown while
        // reloading.
        productListView.setVisibility(View.INVISIBLE);

        // restartLoader rather than initLoader makes each resume run a fresh query; it goes
        // through the activity's loader manager.
        getActivity().getSupportLoaderManager().restartLoader(LOADER_PRODUCTS, null, this);

        loadFavoriteTicket();

        if (prefsConfig == null)
            prefsConfig = new SharedPrefsConfig(getActivity());

        // Runs after the footer exists, since onViewCreated precedes onResume.
        showInformation(prefsConfig.getInformation());
        if(AppConfig.isDebug() && getActivity() != null)
            Toast.makeText(getActivity(),"OnResume Product Fragment",Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLoaderReset(Loader loader) {
        RRLog.logDebug(logTag, "onLoaderReset");
        // Drops the adapter's cursor so it stops reading from data the loader is releasing.
        productAdapter.changeCursor(null);
    }

    /**
     * Queries every product row (no selection) with productProjection, sorted on WS_ID;
     * getProductAt and bindProduct read columns by each Columns entry's getIndex, so those indexes
     * must match the order of productProjection.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        RRLog.logDebug(logTag, "onCreateLoader");

        ProviderCriteria criteria = new ProviderCriteria();
        criteria.orderBy(MobileTicketContent.DBproduct.Columns.WS_ID, true);

        return new CursorLoader(getActivity(),
                MobileTicketContent.DBproduct.CONTENT_URI, RRDbHandling.ProductHandling.productProjection,
                null, null, criteria.getSortOrder());
    }

    public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {
        // Skipped when the fragment is no longer attached, since every branch needs the activity.
        if (getActivity() != null) {
            RRLog.logDebug(logTag, "onLoadFinished");
            productListView.setVisibility(View.VISIBLE);
            RRLog.logDebug(logTag, "DB: " + DatabaseUtils.dumpCursorToString(data));
            // A null or empty cursor counts as having no products.
            if (data != null && data.getCount() >= 1) {
                // changeCursor also closes the previous cursor held by the adapter.
                productAdapter.changeCursor(data);
            } else {
                // No products stored: mark products as missing and restart the main screen
                SharedPrefsConfig prefsConfig = new SharedPrefsConfig(getActivity());
                // Stores that no products are available, then restarts: recreate() on Honeycomb
                // and later, otherwise a fresh Activity_Main is started and this activity
                // finished.
                prefsConfig.setProducts(false);
                if (RR_UIUtils.isHoneycombOrLater()) {
                    getActivity().recreate();
                } else {
                    Intent intent = new Intent(getActivity(), Activity_Main.class);
                    getActivity().startActivity(intent);
                    getActivity().finish();
                }

            }
        }
    }

    /**
     * Shows the first entry in the list that has a start date, a link of "0", no "Test" in its
     * title and a current time inside its start/end range; a null container does nothing, and a
     * null or empty list hides the footer.
     */
    public void showInformation(InformationList infoList) {
        if (informationContainer != null) {

            final TextView titleView = (TextView) informationContainer.findViewById(R.id.textView_InformationTitle);
            final TextView bodyView = (TextView) informationContainer.findViewById(R.id.textView_InformationText);

            if(infoList != null && infoList.getResults().length > 0) {

                informationContainer.setVisibility(View.VISIBLE);

                Calendar.getInstance().getTimeInMillis();

                titleView.setText("");
                bodyView.setText("");

                // Show the first valid, currently active, non-test information entry
                for (Information information : infoList.getResults()) {
                    if (information != null) {
                        if (!TextUtils.isEmpty(information.getStartDate())) {
                            if (information.getLink().equals("0")) {
                                if (!information.getTitle().contains("Test")) {
                                    if (RRTimeUtil.isNowBetween(information.getStartDate(), information.getEndDate())) {
                                        titleView.setText(information.getTitle());
                                        bodyView.setText(information.getBody());
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // The title and body views are cleared before the search, so the footer is hidden
                // when no entry matches now.
                if (TextUtils.isEmpty(titleView.getText()) && TextUtils.isEmpty(bodyView.getText())) {
                    informationContainer.setVisibility(View.GONE);
                } else {
                    // Tapping the footer opens a dialog with the trimmed title and body read from
                    // the views at click time.
                    informationContainer.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            new MaterialDialog.Builder(Fragment_Products.this.getActivity())
                                    .title(titleView.getText().toString().trim())
                                    .content(bodyView.getText().toString().trim())
                                    .positiveText(android.R.string.ok)
                                    .show();
                        }
                    });
                }
            } else {
                informationContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The network check comes first; offline, a message is shown and nothing opens.
     */
    @Override
    public void onListItemClick(ListView productListView, View view, int position, long id) {
        super.onListItemClick(productListView, view, position, id);
        if (!RRConnectionUtil.isNetworkConnected(getActivity())) {
            RRMessage.show(getActivity(), getString(R.string.header_title_error), getString(R.string.connection_failed), null, Toast.LENGTH_SHORT);
        } else {
            // The position is used directly as the cursor row because the list has no header
            // views, only the unselectable footer.
            Product selectedProduct = productAdapter.getProductAt(position);

            // The title text shown in the row is passed on as the purchase screen's title, or ""
            // if the row has no title view.
            String productTitle = view.findViewById(R.id.textView_ProductTitle) != null ?
                    ((TextView) view.findViewById(R.id.textView_ProductTitle)).getText().toString() :
                    "";

            openPurchase(productTitle, selectedProduct);
        }

    }

    /**
     * AppConfig.enableMapView picks which purchase activity opens; both receive the same two
     * extras.
     */
    public void openPurchase(String productTitle, Product selectedProduct) {
        Intent intent;

        if(AppConfig.enableMapView) {
            intent = new Intent(getActivity(), Activity_Purchase_Ticket_Searchable_Data.class);
        } else {
            intent = new Intent(getContext(), Activity_TicketPurchase.class);
        }

        intent.putExtra("chosen_product_object", selectedProduct);
        intent.putExtra("product_purchase_activity_title", productTitle);
        RR_UIUtils.startActivityOrToast(getActivity(), intent);
    }

    /**
     * Builds the map tool's extras from the first product row, direction 0, and two flags that
     * allow stop choice and mark the start as from the tools list.
     */
    private Bundle buildProductArguments() {
        Product product = productAdapter.getProductAt(0);
        Bundle bundle = new Bundle();
        bundle.putParcelable("chosen_product_object", product);
        bundle.putInt("selected_direction", 0);
        bundle.putBoolean("allowed_to_choose_stop", true);
        bundle.putBoolean("started_from_tools", true);
        return bundle;
    }

    /**
     * Starts with no cursor and no auto-requery; rows appear only after onCursorLoaded calls
     * changeCursor.
     */
    class ProductListAdapter extends CursorAdapter implements View.OnClickListener {

        public ProductListAdapter(Context context) {
            super(context, null, false);
        }

        /**
         * Reads the row at the given position into a Product, or returns null if the position is
         * out of range. It also returns null if no cursor is set.
         */
        public Product getProductAt(int position) {
            Cursor c = getCursor();

            Product selectedProduct = null;

            // Moving the adapter's own cursor here does not disturb row binding, since
            // CursorAdapter moves the cursor to each row's position before bindView.
            if (c != null && c.moveToPosition(position)) {
                selectedProduct = new Product();
                selectedProduct.imageUri = c.getString(MobileTicketContent.DBproduct.Columns.IMAGE_URL.getIndex());
                selectedProduct.modified = c.getString(MobileTicketContent.DBproduct.Columns.MODIFIED.getIndex());
                selectedProduct.typeCode = c.getString(MobileTicketContent.DBproduct.Columns.TYPE_CODE.getIndex());
                selectedProduct.wsId = c.getInt(MobileTicketContent.DBproduct.Columns.WS_ID.getIndex());
                selectedProduct.wsTopologyId = c.getInt(MobileTicketContent.DBproduct.Columns.WS_TOPOLOGY_ID.getIndex());
                selectedProduct.topologyName = c.getString(MobileTicketContent.DBproduct.Columns.TOPOLOGY_NAME.getIndex());
                selectedProduct.topologyType = c.getString(MobileTicketContent.DBproduct.Columns.TOPOLOGY_TYPE.getIndex());
                selectedProduct.wsProductTypeId = c.getInt(MobileTicketContent.DBproduct.Columns.WS_PRODUCT_TYPE_ID.getIndex());
                selectedProduct.returnTicket = c.getInt(MobileTicketContent.DBproduct.Columns.RETURN_TICKET.getIndex());
            }

            return selectedProduct;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The holder was attached to the row in newView, so every recycled row carries one.
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.bindProduct(cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup group) {
            // Inflated with a null parent, so any layout parameters on the row's root element are
            // dropped.
            View newListItem = layoutInflater.inflate(R.layout.fragment_product_list_line, null);
            ViewHolder holder = new ViewHolder(newListItem);
            newListItem.setTag(holder);
            return newListItem;
        }

        @Override
        public void onClick(View v) {
        }
    }


    /**
     * Items are tool ids; both resource ids are 0 because getView inflates its own row layout
     * instead of ArrayAdapter's default.
     */
    class ToolListAdapter extends ArrayAdapter<Integer> implements View.OnClickListener {

        private Integer[] tools;
        private Context context;

        public ToolListAdapter(Context context, int textViewResourceId, int convertViewResourceId, Integer[] tools) {
            super(context, textViewResourceId, convertViewResourceId, tools);
            this.context = context;
            this.tools = tools;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            if (convertView == null) {
                // The context must be an Activity for this cast; the fragment constructs the
                // adapter with getActivity().
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(R.layout.fragment_product_tools_list_line, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                // A recycled row reuses the holder stored in its tag.
                holder = (ViewHolder) convertView.getTag();
            }

            holder.bindTool(tools[position]);

            return convertView;
        }

        @Override
        public void onClick(View v) {

        }
    }

    /**
     * Shared by the product and tool rows: bindProduct null-checks most views, while bindTool uses
     * them directly, so the tool row layout must contain every view it touches.
     */
    class ViewHolder {

        private ViewGroup headerContainer;
        private ViewGroup contentContainer;

        private TextView titleView;
        private TextView subtitleView;
        private TextView title1View;
        private TextView title2View;
        private ImageView iconView;
        private View dividerView;


        public ViewHolder(View parentView) {
            headerContainer = (ViewGroup) parentView.findViewById(R.id.linearLayout_ProductListView_Header_Container);
            contentContainer = (ViewGroup) parentView.findViewById(R.id.ProductListItem_content_container);
            titleView = (TextView) parentView.findViewById(R.id.textView_ProductTitle);
            subtitleView = (TextView) parentView.findViewById(R.id.TextViewProductSubtile);
            title1View = (TextView) parentView.findViewById(R.id.textView_title1_header);
            title2View = (TextView) parentView.findViewById(R.id.textView_title2_header);
            iconView = (ImageView) parentView.findViewById(R.id.imageView_ProductIcon);
            dividerView = parentView.findViewById(R.id.View_Divider_Line);
        }

        public void bindTool(int id) {

            boolean showBanner = AppConfig.App.showAppBanner();
            // Subtitle text is set only when the banner is enabled, so a hidden subtitle keeps its
            // old text.
            subtitleView.setVisibility(showBanner ? View.VISIBLE : View.GONE);

            // Keeping the inner container non-focusable and non-clickable lets taps reach the
            // ListView's item click handler.
            contentContainer.setFocusable(false);
            contentContainer.setClickable(false);

            // Header is shown above the first tool only
            if (id == AppConfig.App.getToolIds()[0]) {
                headerContainer.setVisibility(View.VISIBLE);
                title1View.setText(R.string.tools);
            } else {
                headerContainer.setVisibility(View.GONE);
            }


            if (6001 == id) {
                iconView.setImageResource(R.drawable.ic_action_map);

                titleView.setText(R.string.tools_travel_map_title);
                if(showBanner ) subtitleView.setText(R.string.tools_travel_map_subtitle);
            } else if (6002 == id) {
                iconView.setImageResource(R.drawable.ic_action_timetable);

                titleView.setText(R.string.tools_travel_timetable_title);
                if(showBanner ) subtitleView.setText(R.string.tools_travel_timetable_subtitle);
            } else if (6003 == id) {
                iconView.setImageResource(R.drawable.ic_action_timetable);

                titleView.setText(R.string.tools_travel_timetable_web_title);
                if(showBanner ) subtitleView.setText(R.string.tools_travel_timetable_web_subtitle);
            } else if (6004 == id) {
                iconView.setImageResource(R.drawable.ic_action_travel_planner);

                // The planner title is a format string; the same resource gives "(App)" and
                // "(Web)" variants for 6004 and 6005.
                titleView.setText(getString(R.string.tools_travel_planner_title, "(App)"));
                if(showBanner ) subtitleView.setText(R.string.tools_travel_planner_subtile);
            } else if (6005 == id) {
                iconView.setImageResource(R.drawable.ic_action_travel_planner);

                titleView.setText(getString(R.string.tools_travel_planner_title, "(Web)"));
                if(showBanner ) subtitleView.setText(R.string.tools_travel_planner_subtile);
            }
        }

        /**
         * Fills one product row from the cursor's current row: a header on the first row, a
         * divider hidden on the last, a title and subtitle from the type code, and an icon from
         * the image URL.
         */
        public void bindProduct(Cursor cursor) {

            if (contentContainer != null) {
                contentContainer.setFocusable(false);
                contentContainer.setClickable(false);
            }

            // Relies on CursorAdapter having moved the cursor to this row before bindView.
            if (cursor.isFirst()) {

                if (contentContainer != null)
                    headerContainer.setVisibility(View.VISIBLE);

                if (title1View != null) {
                    title1View.setText(R.string.header_title_products);
                }

                // The filter label is fixed text, shown as the header's second title.
                String filterName = "Kr.Sand - N\u00e6romr\u00e5de";

                if (!TextUtils.isEmpty(filterName)) {
                    if (title2View != null) {
                        title2View.setVisibility(View.VISIBLE);
                        title2View.setText(filterName);
                    }
                }

            } else {
                if (contentContainer != null) {
                    headerContainer.setVisibility(View.GONE);
                }
            }

            if (dividerView != null) {

                if (cursor.isLast()) {
                    // INVISIBLE rather than GONE keeps the last row the same height as the others.
                    dividerView.setVisibility(View.INVISIBLE);
                } else {
                    dividerView.setVisibility(View.VISIBLE);
                }
            }

            String title = "";
            String subtitle = "";
            // Type codes are compared ignoring case; an unknown code leaves the title "" and the
            // subtitle empty, which hides the subtitle view.
            String type = cursor.getString(MobileTicketContent.DBproduct.Columns.TYPE_CODE.getIndex());
            if (type.equalsIgnoreCase("single_ticket")) {
                title = getString(R.string.ticket_product_single_ticket_trip_title);
                subtitle = getString(R.string.ticket_product_single_ticket_trip_subtitle);
            } else if (type.equalsIgnoreCase("transfer_ticket")) {
                title = getString(R.string.ticket_product_transfer_ticket_trip_title);
            } else if (type.equalsIgnoreCase("period_ticket_30_day")) {
                title = getString(R.string.ticket_product_period_ticket_30_day_trip);
            } else if (type.equalsIgnoreCase("value_card")) {
                title = getString(R.string.ticket_product_value_card_trip);
            }

            if (titleView != null) {
                // The title is passed through resolveString: if it names a string resource that
                // resource's text is shown, otherwise the text stays as it is.
                titleView.setText(resolveString(title));
            }

            if (subtitleView != null) {
                if (!TextUtils.isEmpty(subtitle)) {
                    subtitleView.setVisibility(View.VISIBLE);
                    subtitleView.setText(resolveString(subtitle));
                } else {
                    subtitleView.setVisibility(View.GONE);
                }
            }

            String url = cursor.getString(MobileTicketContent.DBproduct.Columns.IMAGE_URL.getIndex());
            if (url != null) {
                if (iconView != null) {
                    Bitmap image = RRFileUtil.loadImage(url, getActivity());
                    if (image != null) {
                        iconView.setImageBitmap(image);
                    }
                }
            }

            if (scrollContainer != null) {
                scrollContainer.scrollTo(0, 0);
            }
        }

        // Looks up a string resource by name, falling back to the text itself
        private String resolveString(String ticketType) {
            int id;
            String string;

            Activity activity = getActivity();
            String packageName = activity.getPackageName();

            Resources res = getResources();
            // getIdentifier returns 0 when no string resource has that name, e.g. for "", so the
            // input text is returned unchanged.
            id = res.getIdentifier(ticketType, "string", packageName);

            if (id != 0) {
                string = getString(id);
            } else {
                string = ticketType;
            }

            return string;
        }
    }
}
