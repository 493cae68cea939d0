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
    static String pin;

    @After
    public void unpaid() {
        TicketServer.shared().reset();
    }

    @Test
    public void searchSuggestionFillsTheStopField() throws Exception {
        ActivityController<Activity_Purchase_Ticket_Searchable_Data> screen = openSearchPurchase("91110001");

        pickSuggestion(screen, "torg", 0);

        TextView from = (TextView) screen.get().findViewById(R.id.AutoComplete_BusStop_From);
        assertEquals("Torget", from.getText().toString());
        assertFalse(from.isEnabled());
    }

    @Test
    public void deviceLocationFillsTheNearestStop() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<Activity_Purchase_Ticket_Searchable_Data> screen = openSearchPurchase("91110004");
        Activity_Purchase_Ticket_Searchable_Data activity = screen.get();

        activity.findViewById(R.id.button_get_location_to).performClick();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(58.1975);
        here.setLongitude(8.0565);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        AppStart.settle(activity);

        assertEquals("Skolen", ((TextView) activity.findViewById(R.id.AutoComplete_BusStop_To)).getText().toString());
    }

    @Test
    public void paidPurchaseStoresTheTicketAndOpensTheTickets() throws Exception {
        ActivityController<Activity_Purchase_Ticket_Searchable_Data> screen = openSearchPurchase("91110002");
        Activity_Purchase_Ticket_Searchable_Data activity = screen.get();
        TicketServer.shared().setBilling(new PaidBilling());
        chooseTwoAdultsAndAChild(screen);
        // SMS prices (the user pays by SMS), zones 501 to 502 one step of 50 %: adult 66,-, child 36,-.
        assertEquals("168,-", ((TextView) activity.findViewById(R.id.TextView_SelectedTicketTypesTotalValue)).getText().toString());

        buy(activity, pin);

        assertEquals(1, count(activity, MobileTicketContent.DBticket.CONTENT_URI8));
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity_Main.class.getName(), main.getComponent().getClassName());
        assertEquals(1, main.getIntExtra("fragment_type", 0));
    }

    @Test
    public void wrongPinAndUnpaidPurchaseShowTheirMessages() throws Exception {
        ActivityController<Activity_Purchase_Ticket_Searchable_Data> screen = openSearchPurchase("91110003");
        Activity_Purchase_Ticket_Searchable_Data activity = screen.get();
        chooseTwoAdultsAndAChild(screen);

        buy(activity, "0000");
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("wrong_password"));

        buy(activity, pin);
        assertPurchaseError(activity);
        assertEquals(0, count(activity, MobileTicketContent.DBticket.CONTENT_URI8));
    }

    /** From Torget (zone 501) to Skolen (zone 502), the fee types adult and child, two adults and a child. */
    static void chooseTwoAdultsAndAChild(ActivityController<Activity_Purchase_Ticket_Searchable_Data> screen) {
        Activity_Purchase_Ticket_Searchable_Data activity = screen.get();
        pickSuggestion(screen, "Torget", 0);
        pickSuggestion(screen, "Skolen", 1);
        AppStart.settle(activity);

        activity.findViewById(R.id.TextView_AddTicketType).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog feeDialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ticket_types_from")).getDialog();
        ListView feeTypes = (ListView) feeDialog.findViewById(R.id.listView_TicketTypeList);
        // Every fee type of the trip starts checked; adult and child stay.
        for (int i = 2; i < feeTypes.getChildCount(); i++) {
            feeTypes.getChildAt(i).performClick();
        }
        feeDialog.findViewById(R.id.button_positive).performClick();
        TableLayout fees = (TableLayout) activity.findViewById(R.id.TableLayout_SelectedTicketTypesList);
        assertEquals(2, fees.getChildCount());
        assertFalse(activity.findViewById(R.id.Button_Buy).isEnabled());
        row(fees, 0).findViewById(R.id.ImageView_TicketAmountIncrease).performClick();
        row(fees, 0).findViewById(R.id.ImageView_TicketAmountIncrease).performClick();
        row(fees, 1).findViewById(R.id.ImageView_TicketAmountIncrease).performClick();
    }

    /** Starts the app, logs in a new user and taps the first product, as the product list opens it. */
    static ActivityController<Activity_Purchase_Ticket_Searchable_Data> openSearchPurchase(String phone) throws Exception {
        Activity_Splash splash = AppStart.toWelcomeScreen();
        pin = AppStart.registerUser(phone, phone + "@example.com");
        Activity_Main main = AppStart.logIn(splash, phone, pin);
        ListView products = ((Fragment_Products) main.getSupportFragmentManager().getFragments().get(0)).getListView();
        products.performItemClick(products.getAdapter().getView(0, null, products), 0, products.getAdapter().getItemId(0));
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<Activity_Purchase_Ticket_Searchable_Data> screen =
                Robolectric.buildActivity(Activity_Purchase_Ticket_Searchable_Data.class, intent).setup();
        AppStart.settle(screen.get());
        return screen;
    }

    /** What the search dialog does: asks SearchableProvider for suggestions and sends the picked one back. */
    static void pickSuggestion(ActivityController<Activity_Purchase_Ticket_Searchable_Data> screen, String typed, int direction) {
        Uri suggestions = Uri.parse("content://" + SearchableProvider.authority + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/" + typed);
        String id;
        try (Cursor cursor = screen.get().getContentResolver().query(suggestions, null, " ?", new String[]{typed}, null)) {
            assertNotNull(cursor);
            assertTrue(cursor.moveToFirst());
            assertTrue(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)).toLowerCase().startsWith(typed.toLowerCase()));
            id = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
        }
        Bundle appData = new Bundle();
        appData.putInt(Activity_Purchase_Ticket_Searchable_Data.EXTRA_SEARCH_BUS_STOP_DIRECTION, direction);
        screen.newIntent(new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(SearchableProvider.contentUri, id))
                .putExtra(SearchManager.APP_DATA, appData));
        AppStart.settle(screen.get());
    }

    /** Buy, then the PIN typed into the confirmation dialog and confirmed; the request runs. */
    static void buy(FragmentActivity activity, String pin) {
        activity.findViewById(R.id.Button_Buy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("confirm_pin_form")).getDialog();
        ((TextView) dialog.findViewById(R.id.editText_NewValue)).setText(pin);
        dialog.findViewById(R.id.button_positive).performClick();
        AppStart.settle(activity);
    }

    /** The purchase error the unpaid purchase ends in. */
    static void assertPurchaseError(FragmentActivity activity) {
        Dialog error = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("errorDialog")).getDialog();
        assertEquals(activity.getString(R.string.dialog_error_ticket_purchase_error_message),
                ((TextView) error.findViewById(R.id.textView_custom_dialog_content)).getText().toString());
    }

    static View row(TableLayout table, int index) {
        return ((ViewGroup) table.getChildAt(index)).getChildAt(0);
    }

    static int count(android.app.Activity activity, Uri uri) {
        try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }
}
