package no.dalletro.mobileticket.ui;

import static no.dalletro.mobileticket.ui.SearchPurchaseTest.count;
import static no.dalletro.mobileticket.ui.SearchPurchaseTest.assertPurchaseError;
import static no.dalletro.mobileticket.ui.SearchPurchaseTest.buy;
import static no.dalletro.mobileticket.ui.SearchPurchaseTest.fixAt;
import static no.dalletro.mobileticket.ui.SearchPurchaseTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Instrumentation;
import android.database.Cursor;
import android.support.design.widget.TabLayout;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import no.dalletro.mobileticket.data.provider.MobileTicketContent;
import no.dalletro.testsupport.AppStart;
import no.dalletro.testsupport.DataDroidHost;
import no.dalletro.testsupport.PaidBilling;
import no.dalletro.togital.app.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;

import standin.server.TicketServer;

/** Buying a ticket step by step (Activity_TicketPurchase): stop to stop, period ticket, value card. */
@RunWith(RobolectricTestRunner.class)
public class TicketPurchaseTest {
    private String pin;
    private Activity_Main main;

    @After
    public void unpaid() {
        TicketServer.shared().reset();
        DataDroidHost.lastFirst = false;
    }

    @Test
    public void singleTicketOnALineOfTheLineChooserIsBoughtAndChargedAsShown() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity_TicketPurchase activity = openPurchase("91120004", "single_ticket");
        chooseLineAndStops(activity, "Skolen", "Kirken");
        TableLayout fees = (TableLayout) activity.findViewById(R.id.TableLayout_SelectedTicketTypesList);
        row(fees, 0).findViewById(R.id.ImageView_TicketAmountIncrease).performClick();
        // The SMS price (the user pays by SMS) of one adult between the two picked stops, both in zone 502.
        assertEquals("44,-", ((TextView) activity.findViewById(R.id.TextView_SelectedTicketTypesTotalValue)).getText().toString());

        // With the phone at Havna, the from button's fix moves the from stop, the to button right after it the to stop.
        activity.findViewById(R.id.button_FromBusStopGps).performClick();
        fixAt(activity, 58.20843, 7.97955);
        activity.findViewById(R.id.button_ToBusStopGps).performClick();
        AppStart.settle(activity);
        assertEquals("Havna", selected(activity, R.id.spinner_FromBusStop));
        assertEquals("Havna", selected(activity, R.id.spinner_ToBusStop));

        // Picked on the map, the to stop and then the from stop: the ticket holds both, charged as shown.
        pickOnMap(activity, R.id.button_ToBusStopMap, "Kirken", R.id.button_to);
        pickOnMap(activity, R.id.button_FromBusStopMap, "Skolen", R.id.button_from);
        assertEquals("Skolen", selected(activity, R.id.spinner_FromBusStop));
        assertEquals("Kirken", selected(activity, R.id.spinner_ToBusStop));
        assertEquals("44,-", ((TextView) activity.findViewById(R.id.TextView_SelectedTicketTypesTotalValue)).getText().toString());
        // Saved as a round trip, bought as a single ticket.
        CheckBox roundTrip = (CheckBox) activity.findViewById(R.id.Checkbox_round_trip);
        roundTrip.performClick();
        shadowOf(activity).clickMenuItem(R.id.action_menu_save_favorite);
        roundTrip.performClick();
        assertEquals(4400, chargePaid(activity));
        try (Cursor ticket = activity.getContentResolver().query(MobileTicketContent.DBticket.CONTENT_URI, null, null, null, null)) {
            assertTrue(ticket.moveToFirst());
            assertEquals("Skolen", ticket.getString(ticket.getColumnIndex("from_bus_stop_name")));
            assertEquals("Kirken", ticket.getString(ticket.getColumnIndex("to_bus_stop_name")));
        }

        // Back, and the product opened again with the favourite's line: its fee list asked first
        // answered last, the saved count shows once, priced for the first stops in the spinners.
        Instrumentation back = ShadowInstrumentation.getInstrumentation();
        back.callActivityOnPause(activity);
        back.callActivityOnStop(activity);
        back.callActivityOnDestroy(activity);
        DataDroidHost.lastFirst = true;
        Activity_TicketPurchase again = openProduct("single_ticket");
        fees = (TableLayout) again.findViewById(R.id.TableLayout_SelectedTicketTypesList);
        assertEquals(7, fees.getChildCount());
        assertEquals("1", ((TextView) row(fees, 0).findViewById(R.id.TextView_TicketAmount)).getText().toString());
        // The favourite's round trip ticks the box once; unticked, it stays so as the next stop is priced.
        roundTrip = (CheckBox) again.findViewById(R.id.Checkbox_round_trip);
        assertTrue(roundTrip.isChecked());
        roundTrip.performClick();
        assertEquals("44,-", ((TextView) again.findViewById(R.id.TextView_SelectedTicketTypesTotalValue)).getText().toString());
        select(again, R.id.spinner_ToBusStop, "Kirken");
        assertFalse(roundTrip.isChecked());
        assertEquals("66,-", ((TextView) again.findViewById(R.id.TextView_SelectedTicketTypesTotalValue)).getText().toString());
        assertEquals(6600, chargePaid(again));
    }

    @Test
    public void stopToStopAdultAndChildPairBecomesAFamilyTicketShownAndCharged() throws Exception {
        Activity_TicketPurchase activity = openPurchase("91120001", "transfer_ticket");
        chooseLineAndStops(activity, "Stasjonen", "Kirken");
        // A transfer ticket runs in direction 1, and its tab is the one selected.
        assertEquals(1, ((TabLayout) activity.findViewById(R.id.tabs)).getSelectedTabPosition());
        TableLayout fees = (TableLayout) activity.findViewById(R.id.TableLayout_SelectedTicketTypesList);
        assertFalse(activity.findViewById(R.id.Button_Buy).isEnabled());
        row(fees, 0).findViewById(R.id.ImageView_TicketAmountIncrease).performClick();
        row(fees, 0).findViewById(R.id.ImageView_TicketAmountIncrease).performClick();
        row(fees, 1).findViewById(R.id.ImageView_TicketAmountIncrease).performClick();

        // Adult, child, ..., family of one adult and one child (the sixth row): x1, x0, x1.
        for (int[] rowCount : new int[][]{{0, 1}, {1, 0}, {5, 1}}) {
            assertEquals(String.valueOf(rowCount[1]), ((TextView) row(fees, rowCount[0]).findViewById(R.id.TextView_TicketAmount)).getText().toString());
        }
        // SMS prices, zones 501 to 502 one step of 50 %: adult 66,-, family 81,-.
        assertEquals("147,-", ((TextView) activity.findViewById(R.id.TextView_SelectedTicketTypesTotalValue)).getText().toString());

        assertEquals(14700, chargePaid(activity));
    }

    @Test
    public void periodTicketOfTheChosenLineIsRefusedUnpaidAndChargedAsShownWhenPaid() throws Exception {
        Activity_TicketPurchase activity = openPurchase("91120002", "period_ticket_30_day");

        Spinner lines = (Spinner) activity.findViewById(R.id.Spinner_line);
        Spinner fees = (Spinner) activity.findViewById(R.id.Spinner_fee_type);
        assertEquals(2, lines.getCount());
        assertTrue(fees.getCount() > 0);
        assertEquals("754,-", ((TextView) activity.findViewById(R.id.TextView_SelectedTicketTypesTotalValue)).getText().toString());

        buy(activity, pin);

        assertPurchaseError(activity);
        assertEquals(0, count(activity, MobileTicketContent.DBticket.CONTENT_URI));
        assertEquals(75400, chargePaid(activity));
    }

    @Test
    public void valueCardCountsAndPriceAreRefusedUnpaidAndChargedAsShownWhenPaid() throws Exception {
        Activity_TicketPurchase activity = openPurchase("91120003", "value_card");

        TableLayout fees = (TableLayout) activity.findViewById(R.id.TableLayout_SelectedTicketTypesList);
        assertEquals(2, fees.getChildCount());
        assertFalse(activity.findViewById(R.id.Button_Buy).isEnabled());
        row(fees, 0).findViewById(R.id.ImageView_TicketAmountIncrease).performClick();
        row(fees, 0).findViewById(R.id.ImageView_TicketAmountIncrease).performClick();
        assertEquals("2", ((TextView) row(fees, 0).findViewById(R.id.TextView_TicketAmount)).getText().toString());
        assertEquals("88,-", ((TextView) activity.findViewById(R.id.TextView_SelectedTicketTypesTotalValue)).getText().toString());

        buy(activity, pin);

        assertPurchaseError(activity);
        assertEquals(8800, chargePaid(activity));
    }

    /** Billing paid, Buy and the PIN: the amount the server charged for the one ticket stored. */
    private int chargePaid(Activity_TicketPurchase activity) {
        PaidBilling billing = new PaidBilling();
        TicketServer.shared().setBilling(billing);
        int tickets = count(activity, MobileTicketContent.DBticket.CONTENT_URI);
        buy(activity, pin);
        assertEquals(tickets + 1, count(activity, MobileTicketContent.DBticket.CONTENT_URI));
        return billing.charged;
    }

    /** Taps Linje 10 of the product's two lines and picks the two stops in the stop spinners. */
    private static void chooseLineAndStops(Activity_TicketPurchase activity, String from, String to) {
        ListView lines = (ListView) activity.findViewById(R.id.listview_choose_line);
        assertEquals(2, lines.getAdapter().getCount());
        lines.performItemClick(lines.getAdapter().getView(0, null, lines), 0, lines.getAdapter().getItemId(0));
        AppStart.settle(activity);
        // Each of the product's fee types once, whichever of the two spinners' fee lists answers first.
        assertEquals(7, ((TableLayout) activity.findViewById(R.id.TableLayout_SelectedTicketTypesList)).getChildCount());
        select(activity, R.id.spinner_FromBusStop, from);
        select(activity, R.id.spinner_ToBusStop, to);
    }

    private static String selected(Activity_TicketPurchase activity, int spinnerId) {
        return ((TextView) ((Spinner) activity.findViewById(spinnerId)).getSelectedView()).getText().toString();
    }

    /** The spinner's map button, the stop's marker with the info window's button, and the map's OK back to the screen. */
    private static void pickOnMap(Activity_TicketPurchase activity, int mapButton, String stop, int windowButton) {
        activity.findViewById(mapButton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Activity_Map map = Robolectric.buildActivity(Activity_Map.class, started.intent).setup().get();
        AppStart.settle(map);
        MapTest.pick(map, MapTest.googleMap(map), stop, windowButton);
        shadowOf(map).clickMenuItem(R.id.action_menu_purchase_ticket);
        shadowOf(activity).receiveResult(started.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        AppStart.settle(activity);
    }

    /** Selects the stop of this name in the stop spinner and runs the fee request the choice sends. */
    private static void select(Activity_TicketPurchase activity, int spinnerId, String name) {
        Spinner stops = (Spinner) activity.findViewById(spinnerId);
        int i = 0;
        while (!name.equals(((TextView) stops.getAdapter().getView(i, null, stops)).getText().toString())) i++;
        stops.setSelection(i);
        AppStart.settle(activity);
    }

    /** Starts the app, logs in a new user and opens the product. */
    private Activity_TicketPurchase openPurchase(String phone, String typeCode) throws Exception {
        Activity_Splash splash = AppStart.toWelcomeScreen();
        pin = AppStart.registerUser(phone, phone + "@example.com");
        main = AppStart.logIn(splash, phone, pin);
        return openProduct(typeCode);
    }

    /** Taps the product's row in the main screen's product list. */
    private Activity_TicketPurchase openProduct(String typeCode) {
        ListView products = ((Fragment_Products) main.getSupportFragmentManager().getFragments().get(0)).getListView();
        Fragment_Products.ProductListAdapter rows = (Fragment_Products.ProductListAdapter) ((HeaderViewListAdapter) products.getAdapter()).getWrappedAdapter();
        int row = 0;
        while (!typeCode.equalsIgnoreCase(rows.getProductAt(row).typeCode)) row++;
        products.performItemClick(products.getAdapter().getView(row, null, products), row, products.getAdapter().getItemId(row));
        return AppStart.next(main, Activity_TicketPurchase.class);
    }
}
