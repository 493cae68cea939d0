/*
 * Drives the stop-search purchase screen end to end. openSearchPurchase goes from the splash
 * through login and the main screen to the map, picks Torget as the from stop, and opens the
 * search screen. The static helpers then fill the to stop from SearchableProvider suggestions or a
 * simulated GPS fix, choose fee types and counts, and buy with a PIN typed into the confirmation
 * dialog. openSearchPurchase writes the static pin and mainScreen fields that later steps read, so
 * each test calls it first. The helpers are package-visible and TicketPurchaseTest reuses count,
 * assertPurchaseError, buy, fixAt and row.
 */
package no.dalletro.mobileticket.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.SearchManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import no.dalletro.android.searchable.SearchableProvider;
import no.dalletro.mobileticket.data.provider.MobileTicketContent;
import no.dalletro.testsupport.AppStart;
import no.dalletro.testsupport.PaidBilling;
import no.dalletro.togital.app.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.server.TicketServer;

/** Buying a ticket on the stop search screen (Activity_Purchase_Ticket_Searchable_Data). */
@RunWith(RobolectricTestRunner.class)
public class SearchPurchaseTest {
    /**
     * The newest registered user's PIN, overwritten by every openSearchPurchase call; buy calls in
     * the tests pass it.
     */
    static String pin;
    /**
     * The controller of the main screen opened by the latest openSearchPurchase, kept so tests can
     * pause and resume it and click its favourite card.
     */
    static ActivityController<Activity_Main> mainScreen;

    @After
    public void unpaid() {
        // Resets the shared TicketServer after each test, so state such as the PaidBilling set in
        // one test does not meet the next one.
        TicketServer.shared().reset();
    }

    @Test
    public void searchSuggestionFillsTheStopField() throws Exception {
        ActivityController<Activity_Purchase_Ticket_Searchable_Data> screen = openSearchPurchase("91110001");

        // Direction 1 puts the picked stop in the to field, which is the field checked below; the
        // lower-case "skol" matches because pickSuggestion compares without case.
        pickSuggestion(screen, "skol", 1);

        TextView to = (TextView) screen.get().findViewById(R.id.AutoComplete_BusStop_To);
        assertEquals("Skolen", to.getText().toString());
        // Once a stop is picked from a suggestion, the field is no longer editable.
        assertFalse(to.isEnabled());
    }

    @Test
    public void deviceLocationFillsTheNearestStop() throws Exception {
        // The permission is granted before the screen opens, so its location button can listen for
        // fixes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<Activity_Purchase_Ticket_Searchable_Data> screen = openSearchPurchase("91110004");
        Activity_Purchase_Ticket_Searchable_Data activity = screen.get();

        // The button is clicked before the fix is simulated; the screen has to be listening first,
        // or the fix would not reach it.
        activity.findViewById(R.id.button_get_location_to).performClick();
        fixAt(activity, 58.1975, 8.0565);

        assertEquals("Skolen", ((TextView) activity.findViewById(R.id.AutoComplete_BusStop_To)).getText().toString());
    }

    @Test
    public void paidPurchaseStoresTheTicketAndOpensTheTickets() throws Exception {
        ActivityController<Activity_Purchase_Ticket_Searchable_Data> screen = openSearchPurchase("91110002");
        Activity_Purchase_Ticket_Searchable_Data activity = screen.get();
        View card = mainScreen.get().findViewById(R.id.container_favorite_ticket);
        // isShown is false until a favourite exists; the card only appears after the save below
        // and a resume.
        assertFalse(card.isShown());
        // Paid billing is set before the purchase so that buy below ends with a stored ticket, not
        // the purchase error.
        TicketServer.shared().setBilling(new PaidBilling());
        chooseTwoAdultsAndAChild(screen);
        // SMS prices (the user pays by SMS), zones 501 to 502 one step of 50 %: adult 66,-, child 36,-.
        assertEquals("168,-", ((TextView) activity.findViewById(R.id.TextView_SelectedTicketTypesTotalValue)).getText().toString());
        // Saved as the favourite here, the trip shows on the main screen's Billetter tab on return.
        shadowOf(activity).clickMenuItem(R.id.action_menu_favorite_ticket);
        // Pausing and resuming the main screen makes it show the favourite just saved on the other
        // screen.
        mainScreen.pause().resume();
        assertFavoriteCard(card, "2 adult\n1 child\n");

        // Row 1 is the child fee, so the ticket bought is two adults and two children: 2 × 66 + 2
        // × 36 = 204, the total expected later.
        row((TableLayout) activity.findViewById(R.id.TableLayout_SelectedTicketTypesList), 1)
                .findViewById(R.id.ImageView_TicketAmountIncrease).performClick();
        buy(activity, pin);

        assertEquals(1, count(activity, MobileTicketContent.DBticket.CONTENT_URI));
        // After a purchase the screen starts Activity_Main with fragment_type 1, which the tickets
        // screen below is built from.
        Intent mainIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity_Main.class.getName(), mainIntent.getComponent().getClassName());
        assertEquals(1, mainIntent.getIntExtra("fragment_type", 0));

        // The bought ticket, activated from Mine billetter, saves its own trip as the favourite.
        Activity_Main tickets = Robolectric.buildActivity(Activity_Main.class, mainIntent).setup().get();
        AppStart.settle(tickets);
        Fragment pager = tickets.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Of the pager's child fragments, only the ticket list at pager position 1 has its first
        // row clicked.
        for (Fragment list : pager.getChildFragmentManager().getFragments()) {
            if (list instanceof Fragment_Tickets_List && list.getArguments().getInt("fragment_pager_position") == 1) {
                shadowOf(((Fragment_Tickets_List) list).getListView()).performItemClick(0);
            }
        }
        // The row click starts Activity_Ticket_Inactive for a result, whose dialog is built and
        // shown below.
        Intent open = shadowOf(tickets).getNextStartedActivityForResult().intent;
        Activity_Ticket_Inactive dialogHost = Robolectric.buildActivity(Activity_Ticket_Inactive.class, open).setup().get();
        // Idling the main looper commits the dialog fragment, so it can be found by its "dialog"
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) dialogHost.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().findViewById(R.id.button_activate).performClick();
        // The host's result intent is handed back to the tickets screen with result code 3002,
        // which makes it start Activity_Ticket next.
        shadowOf(tickets).receiveResult(open, 3002, shadowOf(dialogHost).getResultIntent());
        AppStart.settle(tickets);
        Activity_Ticket ticketScreen = Robolectric.buildActivity(Activity_Ticket.class, shadowOf(tickets).getNextStartedActivityForResult().intent).setup().get();
        AppStart.settle(ticketScreen);
        shadowOf(ticketScreen).clickMenuItem(R.id.action_menu_favorite_ticket);
        mainScreen.pause().resume();
        // The counts now come from the bought ticket, two adults and two children, not from the
        // first favourite.
        assertFavoriteCard(card, "2 adult\n2 child\n");

        // Tapped, the card opens the search purchase with the favourite's trip, and it can be bought.
        card.findViewById(R.id.selected_favorite_ticket).performClick();
        // The card click starts the search screen from the main screen; it is built here from that
        // intent.
        Activity_Purchase_Ticket_Searchable_Data again = Robolectric.buildActivity(Activity_Purchase_Ticket_Searchable_Data.class,
                shadowOf(mainScreen.get()).getNextStartedActivity()).setup().get();
        AppStart.settle(again);
        assertEquals("Torget", ((TextView) again.findViewById(R.id.AutoComplete_BusStop_From)).getText().toString());
        assertEquals("Skolen", ((TextView) again.findViewById(R.id.AutoComplete_BusStop_To)).getText().toString());
        // The favourite's counts are restored with the trip: 2 × 66 + 2 × 36 = 204.
        assertEquals("204,-", ((TextView) again.findViewById(R.id.TextView_SelectedTicketTypesTotalValue)).getText().toString());
        buy(again, pin);
        // A second row in DBticket shows the purchase from the favourite went through as well.
        assertEquals(2, count(again, MobileTicketContent.DBticket.CONTENT_URI));
    }

    /** The Billetter tab's favourite card shows, with the trip Torget to Skolen and the given counts. */
    static void assertFavoriteCard(View card, String counts) {
        // isShown checks that the card and all its ancestors are visible, not only its own
        // visibility.
        assertTrue(card.isShown());
        assertEquals("Torget", ((TextView) card.findViewById(R.id.textView_Favorite_From_BusStop)).getText().toString());
        assertEquals("Skolen", ((TextView) card.findViewById(R.id.textView_Favorite_To_BusStop)).getText().toString());
        assertEquals(counts, ((TextView) card.findViewById(R.id.TextView_Favorite_Tickettypes)).getText().toString());
    }

    @Test
    public void wrongPinAndUnpaidPurchaseShowTheirMessages() throws Exception {
        ActivityController<Activity_Purchase_Ticket_Searchable_Data> screen = openSearchPurchase("91110003");
        Activity_Purchase_Ticket_Searchable_Data activity = screen.get();
        chooseTwoAdultsAndAChild(screen);

        // A wrong PIN stops at the "wrong_password" dialog, before any purchase error.
        buy(activity, "0000");
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("wrong_password"));

        // With the right PIN but no paid billing set, the purchase reaches the server and fails,
        // and no ticket row is written.
        buy(activity, pin);
        assertPurchaseError(activity);
        assertEquals(0, count(activity, MobileTicketContent.DBticket.CONTENT_URI));
    }

    /** From Torget (zone 501, picked on the map) to Skolen (zone 502), the fee types adult and child, two adults and a child. */
    static void chooseTwoAdultsAndAChild(ActivityController<Activity_Purchase_Ticket_Searchable_Data> screen) {
        Activity_Purchase_Ticket_Searchable_Data activity = screen.get();
        // Direction 1 fills the to stop; the from stop, Torget, was already set by
        // openSearchPurchase.
        pickSuggestion(screen, "Skolen", 1);
        AppStart.settle(activity);

        // The add link opens the fee type dialog, committed by the idle below and found under the
        // tag "ticket_types_from".
        activity.findViewById(R.id.TextView_AddTicketType).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog feeDialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ticket_types_from")).getDialog();
        ListView feeTypes = (ListView) feeDialog.findViewById(R.id.listView_TicketTypeList);
        // Every fee type of the trip starts checked; adult and child stay.
        for (int i = 2; i < feeTypes.getCount(); i++) {
            // A ListView holds views only for visible rows, so each row is first scrolled into
            // view and then taken by its offset from the first visible position.
            feeTypes.setSelection(i);
            shadowOf(Looper.getMainLooper()).idle();
            feeTypes.getChildAt(i - feeTypes.getFirstVisiblePosition()).performClick();
        }
        feeDialog.findViewById(R.id.button_positive).performClick();
        TableLayout fees = (TableLayout) activity.findViewById(R.id.TableLayout_SelectedTicketTypesList);
        // Only the two kept fee types become rows in the table.
        assertEquals(2, fees.getChildCount());
        // Buy stays disabled while every count is zero.
        assertFalse(activity.findViewById(R.id.Button_Buy).isEnabled());
        // Two clicks on row 0 and one on row 1 give two adults and one child.
        row(fees, 0).findViewById(R.id.ImageView_TicketAmountIncrease).performClick();
        row(fees, 0).findViewById(R.id.ImageView_TicketAmountIncrease).performClick();
        row(fees, 1).findViewById(R.id.ImageView_TicketAmountIncrease).performClick();
    }

    /**
     * Starts the app, logs in a new user and opens the map from the tools (Kart); Torget picked as the
     * from stop, the map's OK opens the search screen with it.
     */
    static ActivityController<Activity_Purchase_Ticket_Searchable_Data> openSearchPurchase(String phone) throws Exception {
        // The splash is reached before registering, and the login uses the PIN the registration
        // returns.
        Activity_Splash splash = AppStart.toWelcomeScreen();
        pin = AppStart.registerUser(phone, phone + "@example.com");
        AppStart.submitLogin(splash, phone, pin);
        // The controller is kept in mainScreen so tests can pause and resume the main screen
        // later.
        mainScreen = Robolectric.buildActivity(Activity_Main.class, shadowOf(splash).getNextStartedActivity()).setup();
        Activity_Main main = mainScreen.get();
        AppStart.settle(main);
        ListView tools = (ListView) main.findViewById(R.id.listview_tools);
        // Row 0 of the tools list is clicked with a view built by its adapter, which starts the
        // map for a result.
        tools.performItemClick(tools.getAdapter().getView(0, null, tools), 0, 0);
        Activity_Map map = Robolectric.buildActivity(Activity_Map.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        AppStart.settle(map);
        MapTest.pick(map, MapTest.googleMap(map), "Torget", R.id.button_from);
        // The map's purchase menu item starts the search screen with a plain start, not for a
        // result.
        shadowOf(map).clickMenuItem(R.id.action_menu_purchase_ticket);
        ActivityController<Activity_Purchase_Ticket_Searchable_Data> screen =
                Robolectric.buildActivity(Activity_Purchase_Ticket_Searchable_Data.class, shadowOf(map).getNextStartedActivity()).setup();
        AppStart.settle(screen.get());
        return screen;
    }

    /** What the search dialog does: asks SearchableProvider for suggestions and sends the picked one back. */
    static void pickSuggestion(ActivityController<Activity_Purchase_Ticket_Searchable_Data> screen, String typed, int direction) {
        // The same suggestion URI a search dialog queries: the provider's authority,
        // SearchManager's query path, then the typed text.
        Uri suggestions = Uri.parse("content://" + SearchableProvider.authority + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/" + typed);
        String id;
        // The typed text is passed both at the end of the path and as the one selection argument.
        try (Cursor cursor = screen.get().getContentResolver().query(suggestions, null, " ?", new String[]{typed}, null)) {
            assertNotNull(cursor);
            // At least one suggestion must come back, and the first one is the one picked.
            assertTrue(cursor.moveToFirst());
            // The first suggestion's display text must start with what was typed, ignoring case.
            assertTrue(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)).toLowerCase().startsWith(typed.toLowerCase()));
            id = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
        }
        Bundle appData = new Bundle();
        appData.putInt(Activity_Purchase_Ticket_Searchable_Data.EXTRA_SEARCH_BUS_STOP_DIRECTION, direction);
        // The ACTION_VIEW intent with the suggestion id appended to SearchableProvider.contentUri
        // goes to the running screen through newIntent. The direction travels in
        // SearchManager.APP_DATA.
        screen.newIntent(new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(SearchableProvider.contentUri, id))
                .putExtra(SearchManager.APP_DATA, appData));
        AppStart.settle(screen.get());
    }

    /** A fix from the phone's GPS at this place now, and the app's work on it. */
    static void fixAt(FragmentActivity activity, double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        // ShadowLocationManager passes the simulated fix to the listeners the activity registered;
        // settle then runs the app's work on it.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        AppStart.settle(activity);
    }

    /** Buy, then the PIN typed into the confirmation dialog and confirmed; the request runs. */
    static void buy(FragmentActivity activity, String pin) {
        activity.findViewById(R.id.Button_Buy).performClick();
        // Idling commits the PIN dialog fragment, so it can be found by the tag
        // "confirm_pin_form".
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("confirm_pin_form")).getDialog();
        ((TextView) dialog.findViewById(R.id.editText_NewValue)).setText(pin);
        dialog.findViewById(R.id.button_positive).performClick();
        // Settling lets the purchase request and its answer run before the caller asserts.
        AppStart.settle(activity);
    }

    /** The purchase error the unpaid purchase ends in. */
    static void assertPurchaseError(FragmentActivity activity) {
        // The error dialog is looked up by the tag "errorDialog"; if it is missing, the cast gives
        // null and getDialog fails.
        Dialog error = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("errorDialog")).getDialog();
        assertEquals(activity.getString(R.string.dialog_error_ticket_purchase_error_message),
                ((TextView) error.findViewById(R.id.textView_custom_dialog_content)).getText().toString());
    }

    static View row(TableLayout table, int index) {
        // Each table child is a ViewGroup whose first child holds the row's widgets, such as the
        // increase button and the count.
        return ((ViewGroup) table.getChildAt(index)).getChildAt(0);
    }

    static int count(android.app.Activity activity, Uri uri) {
        // Counts every row at the URI; try-with-resources closes the cursor, and a null cursor
        // would fail with a NullPointerException.
        try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }
}
