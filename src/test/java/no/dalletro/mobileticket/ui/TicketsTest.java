/*
 * Drives the main screen's ticket tabs in Robolectric against the shared TicketServer, which is
 * reset before each test. The test buys and activates tickets itself through direct digest calls.
 * It then opens the main screen on its tickets tab, lets it refresh, and compares each tab's list
 * adapter with what the server holds. Setup logs a registered user in through the welcome screen
 * and waits for the device key, because buying, activating and listing all send the public key and
 * the hashed PIN. Some tests then rewrite the local ticket table through the content resolver and
 * pause and resume the main screen, so the lists are read again.
 */
package no.dalletro.mobileticket.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import no.dalletro.mobileticket.config.SharedPrefsConfig;
import no.dalletro.mobileticket.config.WebServiceConfig;
import no.dalletro.mobileticket.data.model.Payload;
import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.data.provider.MobileTicketContent;
import no.dalletro.mobileticket.network.NetworkDigestConnection;
import no.dalletro.testsupport.AppStart;
import no.dalletro.testsupport.PaidBilling;
import no.dalletro.togital.app.R;
import no.dalletro.util.RRCryptoUtil;
import no.dalletro.util.RRTimeUtil;
import no.dalletro.util.RRUUIDManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.server.TicketServer;

/**
 * The main screen's tickets tab against the stand-in server: the list by state after a refresh,
 * activation of an inactive ticket, and the ticket itself with its QR code and countdown.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketsTest {
    /**
     * One phone serves as both the registered user and the "usr" of every digest form, so the
     * tickets the test buys belong to the user the app is logged in as.
     */
    private static final String PHONE = "41234567";
    /**
     * Pager positions of the three tabs; tab() matches them against each list fragment's
     * "fragment_pager_position" argument, not against fragment order.
     */
    private static final int ACTIVE_TAB = 0, INACTIVE_TAB = 1, EXPIRED_TAB = 2;

    private ActivityController<Activity_Main> mainController;
    private Activity_Main main;
    /**
     * The hashed PIN, kept so form() signs server calls with the same credentials the app uses.
     */
    private String password;

    /** A user registered on the server and logged in through the welcome screen; billing pays. */
    @Before
    public void logIn() throws Exception {
        // Resetting first keeps users and tickets from earlier tests out of the lists; paid
        // billing lets every purchase below succeed.
        TicketServer.shared().reset();
        TicketServer.shared().setBilling(new PaidBilling());
        Activity_Splash splash = AppStart.toWelcomeScreen();
        String pin = AppStart.registerUser(PHONE, "rider@example.com");
        // The same hash call and argument the wizard test compares against the saved password, so
        // these digest credentials match the app's.
        password = RRCryptoUtil.hash(pin, 0);
        AppStart.logIn(splash, PHONE, pin);
        // Polls until the app has stored its public key, since buyOnServer and serverStates read
        // it. There is no timeout, so a key that never appears hangs the test.
        while (RRCryptoUtil.getPublicKey(splash) == null) {
            Thread.sleep(20);
        }
    }

    /** Opens the main screen on its tickets tab, as the purchase screens do, and lets it refresh. */
    private void openTickets() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_Main.class).putExtra("fragment_type", 1);
        // setup() takes the activity through create, start and resume; settle then lets the
        // refresh that follows finish before any tab is read.
        mainController = Robolectric.buildActivity(Activity_Main.class, intent).setup();
        main = mainController.get();
        AppStart.settle(main);
    }

    private Fragment_TicketsPager_ListTypes pager() {
        // Throws ClassCastException if some other fragment occupies the container, for example if
        // the tickets tab was not the one opened.
        return (Fragment_TicketsPager_ListTypes) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The ticket rows of one tab, after moving the pager there. */
    private ListView tab(int position) {
        ViewPager viewPager = (ViewPager) pager().getView().findViewById(R.id.pager);
        // Moving the pager and settling first makes the pager create that tab's fragment, since a
        // tab that has never been shown may have no fragment yet.
        viewPager.setCurrentItem(position);
        AppStart.settle(main);
        for (Fragment fragment : pager().getChildFragmentManager().getFragments()) {
            if (fragment instanceof Fragment_Tickets_List && fragment.getArguments().getInt("fragment_pager_position") == position) {
                return ((Fragment_Tickets_List) fragment).getListView();
            }
        }
        // Reached when no child fragment carries this position.
        throw new AssertionError("no list for tab " + position);
    }

    /** The form of a digest call as this user from this device. */
    private Map<String, String> form() {
        Map<String, String> form = new HashMap<>();
        form.put("usr", PHONE);
        form.put("pwd", password);
        // The device hash ties these calls to the device the app logged in from, so the app's
        // refresh and serverStates see the same tickets.
        form.put("device_hash", RRUUIDManager.getDeviceIdHash(RuntimeEnvironment.getApplication()));
        return form;
    }

    /** A single ticket (one adult) bought on the server for this device, as test code. */
    private int buyOnServer() throws Exception {
        // One order line with a count of "1" gives a single ticket.
        JSONObject ticket = new JSONObject().put("product_id", 1).put("from_zone_id", 501).put("to_zone_id", 502)
                .put("ticket_order_lines", new JSONArray().put(new JSONObject().put("fee_id", "1").put("count", "1")));
        Map<String, String> form = form();
        // The app's own public key and SMS payment make the purchase look like this device's. The
        // returned value is the "id" field of the response body.
        form.put("public_key", RRCryptoUtil.getPublicKey(RuntimeEnvironment.getApplication()));
        form.put("payment", "sms");
        form.put("ticket", ticket.toString());
        return new JSONObject(NetworkDigestConnection.execute(WebServiceConfig.TICKET_API_URL, NetworkDigestConnection.METHOD_DIGEST_POST, form).body).getInt("id");
    }

    /** Activates the ticket on the server now, as another activation would. */
    private void activateOnServer(int id) throws Exception {
        Map<String, String> form = form();
        // Posting an activation time of now to the ticket's own URL activates it on the server
        // only. The app's local table learns of it only through its next refresh.
        form.put("activation", RRTimeUtil.formatMillis(System.currentTimeMillis()));
        NetworkDigestConnection.execute(WebServiceConfig.TICKET_ID_API_URL + id, NetworkDigestConnection.METHOD_DIGEST_POST, form);
    }

    /** The server's own list of this device's tickets: id to state. */
    private Map<Integer, Integer> serverStates() throws Exception {
        // Slashes in the key become "%2f" and the result is URL-encoded twice. For example, "a/b"
        // becomes "a%2fb", then "a%252fb", then "a%25252fb", so the key travels as a single path
        // segment.
        String key = RRCryptoUtil.getPublicKey(RuntimeEnvironment.getApplication()).replace("/", "%2f");
        String url = WebServiceConfig.TICKET_API_URL + "device_hash/" + form().get("device_hash") + "/public_key/"
                + URLEncoder.encode(URLEncoder.encode(key, "UTF-8"), "UTF-8") + "/known/";
        JSONArray list = new JSONArray(NetworkDigestConnection.execute(url, NetworkDigestConnection.METHOD_DIGEST_GET, form()).body);
        Map<Integer, Integer> states = new HashMap<>();
        // Builds a map from id to state; a duplicate id keeps its last state.
        for (int i = 0; i < list.length(); i++) {
            states.put(list.getJSONObject(i).getInt("id"), list.getJSONObject(i).getInt("state"));
        }
        return states;
    }

    private static Ticket ticketAt(ListView list, int row) {
        // Casts to the app's adapter to get the Ticket object behind a row; any other adapter type
        // fails here.
        return ((Fragment_Tickets_List.TicketListAdapter) list.getAdapter()).getTicketAt(row);
    }

    @Test
    public void refreshListsTheServersTicketsByState() throws Exception {
        // Two tickets, one activated on the server before the app opens, so the first refresh has
        // to sort them into different tabs.
        int inactive = buyOnServer();
        int active = buyOnServer();
        activateOnServer(active);

        openTickets();

        ListView activeTab = tab(ACTIVE_TAB);
        assertEquals(1, activeTab.getAdapter().getCount());
        assertEquals(active, ticketAt(activeTab, 0).ticketId);
        // An active ticket carries a non-empty end time.
        assertFalse(ticketAt(activeTab, 0).getActiveExpirationTime().isEmpty());
        ListView inactiveTab = tab(INACTIVE_TAB);
        assertEquals(1, inactiveTab.getAdapter().getCount());
        assertEquals(inactive, ticketAt(inactiveTab, 0).ticketId);
        ListView expiredTab = tab(EXPIRED_TAB);
        assertEquals(0, expiredTab.getAdapter().getCount());
        // The empty view's text is the format string filled with the lowercased title of the
        // expired tab.
        assertEquals(main.getString(R.string.you_have_no_tickets, main.getString(R.string.tickets_tab_expired).toLowerCase()),
                ((TextView) expiredTab.getEmptyView()).getText().toString());
    }

    @Test
    public void anActiveTicketPastItsEndMovesToTheExpiredTabInsteadOfActivatingAgain() throws Exception {
        int id = buyOnServer();
        activateOnServer(id);
        openTickets();
        assertEquals(1, tab(ACTIVE_TAB).getAdapter().getCount());

        // Two hours on, the ticket's 90 active minutes have run out (and its activation is synced).
        ContentValues twoHoursAgo = new ContentValues();
        // The update has no selection, so it rewrites every local ticket row; only one exists
        // here.
        twoHoursAgo.put(MobileTicketContent.DBticket.Columns.TICKET_IS_ONLINE.getColumnName(), 1);
        twoHoursAgo.put(MobileTicketContent.DBticket.Columns.ACTIVATION.getColumnName(),
                RRTimeUtil.formatMillis(System.currentTimeMillis() - 2 * 3600 * 1000));
        main.getContentResolver().update(MobileTicketContent.DBticket.CONTENT_URI, twoHoursAgo, null, null);
        // Pausing and resuming, then settling, makes the main screen read the changed times into
        // its lists.
        mainController.pause().resume();
        AppStart.settle(main);

        assertEquals(0, tab(ACTIVE_TAB).getAdapter().getCount());
        ListView expiredTab = tab(EXPIRED_TAB);
        assertEquals(1, expiredTab.getAdapter().getCount());
        assertEquals(id, ticketAt(expiredTab, 0).ticketId);

        // Opened, the expired ticket shows its "Utløpt" label.
        shadowOf(expiredTab).performItemClick(0);
        // Robolectric records the started activity instead of starting it, so the ticket screen is
        // built from the recorded intent.
        Activity_Ticket ticketScreen = Robolectric.buildActivity(Activity_Ticket.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        AppStart.settle(ticketScreen);
        // isShown is true only if the label and all of its ancestors are visible.
        assertTrue(ticketScreen.findViewById(R.id.textview_expired).isShown());
    }

    @Test
    public void activatingMovesTheTicketToTheActiveTabAndTellsTheServer() throws Exception {
        int id = buyOnServer();
        openTickets();
        ListView inactiveTab = tab(INACTIVE_TAB);
        assertEquals(1, inactiveTab.getAdapter().getCount());

        shadowOf(inactiveTab).performItemClick(0);
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Activity_Ticket_Inactive.class.getName(), open.getComponent().getClassName());
        // The main screen is paused while the dialog activity is in front and resumed only after
        // the result is delivered, as it would be on a device.
        mainController.pause();
        Activity_Ticket_Inactive dialogHost = Robolectric.buildActivity(Activity_Ticket_Inactive.class, open).setup().get();
        // Showing a dialog fragment commits its transaction later on the main looper; idling lets
        // it appear under the "dialog" tag before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment_Ticket_Inactive dialog = (Fragment_Ticket_Inactive) dialogHost.getSupportFragmentManager().findFragmentByTag("dialog");
        dialog.getDialog().findViewById(R.id.button_activate).performClick();
        assertTrue(dialogHost.isFinishing());
        // This result code is handed to the main screen below. Robolectric does not route results
        // between separately built activities, so receiveResult delivers it by hand.
        assertEquals(3002, shadowOf(dialogHost).getResultCode());

        shadowOf(main).receiveResult(open, 3002, shadowOf(dialogHost).getResultIntent());
        mainController.resume();
        AppStart.settle(main);

        // Handling the result makes the main screen start the ticket screen for the ticket just
        // activated, with that ticket in the "intent_ticket_object" extra.
        Intent shown = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Activity_Ticket.class.getName(), shown.getComponent().getClassName());
        assertEquals(id, ((Ticket) shown.getParcelableExtra("intent_ticket_object")).ticketId);
        assertEquals(1, tab(ACTIVE_TAB).getAdapter().getCount());
        assertEquals(id, ticketAt(tab(ACTIVE_TAB), 0).ticketId);
        assertEquals(0, tab(INACTIVE_TAB).getAdapter().getCount());
        // serverStates reads the server's own list, so this checks that the activation reached the
        // server and not only the local table.
        assertEquals(Integer.valueOf(1), serverStates().get(id));
    }

    @Test
    public void aTicketActivatedElsewhereGetsTheAlreadyActivatedMessageWhenTheListActivatesIt() throws Exception {
        int id = buyOnServer();
        openTickets();
        assertEquals(1, tab(INACTIVE_TAB).getAdapter().getCount());

        // Meanwhile activated on the server, not here; 31 days on, past its 30 days to activate, the
        // list activates it itself and tells the server (request 9, not the background sync), which refuses.
        activateOnServer(id);
        // The long literal keeps the product from overflowing int: 31 × 24 × 3600 × 1000 =
        // 2,678,400,000, above Integer.MAX_VALUE (2,147,483,647).
        ContentValues monthAgo = new ContentValues();
        monthAgo.put(MobileTicketContent.DBticket.Columns.CREATION.getColumnName(),
                RRTimeUtil.formatMillis(System.currentTimeMillis() - 31L * 24 * 3600 * 1000));
        main.getContentResolver().update(MobileTicketContent.DBticket.CONTENT_URI, monthAgo, null, null);
        mainController.pause().resume();
        AppStart.settle(main);

        // Throws NullPointerException if no fragment is tagged "errorDialog", that is, if the
        // refusal showed no error dialog.
        Dialog error = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("errorDialog")).getDialog();
        assertEquals(main.getString(R.string.ticket_already_activated),
                ((TextView) error.findViewById(R.id.textView_custom_dialog_content)).getText().toString());
    }

    @Test
    public void anActiveTicketShowsTheQrCodeOfItsOwnContentAndCountsDown() throws Exception {
        int id = buyOnServer();
        activateOnServer(id);
        openTickets();

        shadowOf(tab(ACTIVE_TAB)).performItemClick(0);
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity_Ticket ticketScreen = Robolectric.buildActivity(Activity_Ticket.class, open).setup().get();
        ImageButton qr = (ImageButton) ticketScreen.findViewById(R.id.image_qr_code);
        // Up to 1000 rounds of 20 ms, about 20 s, each idling the main looper so the QR bitmap can
        // be posted to the button. If it still isn't a BitmapDrawable, the cast below fails.
        for (int i = 0; i < 1000 && !(qr.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Bitmap code = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        // Copies the bitmap as ARGB ints, row by row, with the width as stride.
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            // Light modules are transparent on the ticket; the reader wants them white.
            if (pixels[i] >>> 24 == 0) pixels[i] = 0xFFFFFFFF;
        }
        // The bitmap is the bare code: read it as such (finding it as in a photo fails for some codes).
        String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        // The decrypted text must be the ticket id and the user id joined by a comma, for example
        // "7,3" for ticket 7 and user 3.
        assertEquals(id + "," + new SharedPrefsConfig(ticketScreen).getUser().id, RRCryptoUtil.decrypt(read, 0));

        TextView minutes = (TextView) ticketScreen.findViewById(R.id.text_countdown_valid_value_minute);
        TextView seconds = (TextView) ticketScreen.findViewById(R.id.text_countdown_valid_value_seconds);
        // The countdown is read as minutes:seconds before and after 3 s of main-looper time. It
        // must have changed, and its minutes must still be above zero for a ticket activated
        // moments ago.
        String before = minutes.getText() + ":" + seconds.getText();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        String after = minutes.getText() + ":" + seconds.getText();
        assertTrue(before + " then " + after, !before.equals(after) && Integer.parseInt(minutes.getText().toString()) > 0);

        // The live ticket shows the colour its payload gives for today.
        Payload payload = ((Ticket) open.getParcelableExtra("intent_ticket_object")).verifyPayload(ticketScreen, "test");
        // Long.decode accepts "0x", "0X" and "#" prefixes. intValue keeps the low 32 bits, so
        // "0xFF112233" becomes the negative ARGB int that ColorDrawable.getColor returns.
        assertEquals(Long.decode(Payload.currentColor(payload)).intValue(),
                ((ColorDrawable) ticketScreen.findViewById(R.id.animation_container).getBackground()).getColor());
    }
}
