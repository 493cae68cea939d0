package no.dalletro.mobileticket.ui;

import static no.dalletro.mobileticket.ui.SearchPurchaseTest.count;
import static no.dalletro.mobileticket.ui.SearchPurchaseTest.assertPurchaseError;
import static no.dalletro.mobileticket.ui.SearchPurchaseTest.buy;
import static no.dalletro.mobileticket.ui.SearchPurchaseTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import no.dalletro.mobileticket.data.provider.MobileTicketContent;
import no.dalletro.testsupport.AppStart;
import no.dalletro.testsupport.PaidBilling;
import no.dalletro.togital.app.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.TicketServer;

/** Buying a ticket step by step (Activity_TicketPurchase): stop to stop, period ticket, value card. */
@RunWith(RobolectricTestRunner.class)
public class TicketPurchaseTest {
    private String pin;

    @After
    public void unpaid() {
        TicketServer.shared().reset();
    }

    @Test
    public void stopToStopTicketOnTheChosenLineIsBought() throws Exception {
        Activity_TicketPurchase activity = openPurchase("91120001", "transfer_ticket");
        TicketServer.shared().setBilling(new PaidBilling());
        ListView lines = (ListView) activity.findViewById(R.id.listview_choose_line);
        lines.performItemClick(lines.getAdapter().getView(0, null, lines), 0, lines.getAdapter().getItemId(0));
        AppStart.settle(activity);

        Spinner from = (Spinner) activity.findViewById(R.id.spinner_FromBusStop);
        assertEquals(5, from.getCount());
        TableLayout fees = (TableLayout) activity.findViewById(R.id.TableLayout_SelectedTicketTypesList);
        assertFalse(activity.findViewById(R.id.Button_Buy).isEnabled());
        row(fees, 0).findViewById(R.id.ImageView_TicketAmountIncrease).performClick();
        // One adult from the line's fixed end (Torget, zone 501) to the first stop listed (Brua, zone
        // 503): 40,- and one zone step of 50 %.
        assertEquals("60,-", ((TextView) activity.findViewById(R.id.TextView_SelectedTicketTypesTotalValue)).getText().toString());

        buy(activity, pin);

        assertEquals(1, count(activity, MobileTicketContent.DBticket.CONTENT_URI8));
    }

    @Test
    public void periodTicketOfTheChosenLineReachesTheUnpaidResult() throws Exception {
        Activity_TicketPurchase activity = openPurchase("91120002", "period_ticket_30_day");

        Spinner lines = (Spinner) activity.findViewById(R.id.Spinner_line);
        Spinner fees = (Spinner) activity.findViewById(R.id.Spinner_fee_type);
        assertEquals(2, lines.getCount());
        assertTrue(fees.getCount() > 0);
        assertEquals("750,-", ((TextView) activity.findViewById(R.id.TextView_SelectedTicketTypesTotalValue)).getText().toString());

        buy(activity, pin);

        assertPurchaseError(activity);
        assertEquals(0, count(activity, MobileTicketContent.DBticket.CONTENT_URI8));
    }

    @Test
    public void valueCardCountsAndPriceReachTheUnpaidResult() throws Exception {
        Activity_TicketPurchase activity = openPurchase("91120003", "value_card");

        TableLayout fees = (TableLayout) activity.findViewById(R.id.TableLayout_SelectedTicketTypesList);
        assertEquals(2, fees.getChildCount());
        assertFalse(activity.findViewById(R.id.Button_Buy).isEnabled());
        row(fees, 0).findViewById(R.id.ImageView_TicketAmountIncrease).performClick();
        row(fees, 0).findViewById(R.id.ImageView_TicketAmountIncrease).performClick();
        assertEquals("2", ((TextView) row(fees, 0).findViewById(R.id.TextView_TicketAmount)).getText().toString());
        assertEquals("80,-", ((TextView) activity.findViewById(R.id.TextView_SelectedTicketTypesTotalValue)).getText().toString());

        buy(activity, pin);

        assertPurchaseError(activity);
    }

    /** Starts the app, logs in a new user and taps the product's row in the main screen's product list. */
    private Activity_TicketPurchase openPurchase(String phone, String typeCode) throws Exception {
        Activity_Splash splash = AppStart.toWelcomeScreen();
        pin = AppStart.registerUser(phone, phone + "@example.com");
        Activity_Main main = AppStart.logIn(splash, phone, pin);
        ListView products = ((Fragment_Products) main.getSupportFragmentManager().getFragments().get(0)).getListView();
        Fragment_Products.ProductListAdapter rows = (Fragment_Products.ProductListAdapter) ((HeaderViewListAdapter) products.getAdapter()).getWrappedAdapter();
        int row = 0;
        while (!typeCode.equalsIgnoreCase(rows.getProductAt(row).typeCode)) row++;
        products.performItemClick(products.getAdapter().getView(row, null, products), row, products.getAdapter().getItemId(row));
        return AppStart.next(main, Activity_TicketPurchase.class);
    }
}
