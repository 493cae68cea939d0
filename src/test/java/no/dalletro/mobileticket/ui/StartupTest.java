/*
 * Checks Activity_Splash at start-up. A normal start through AppStart.toWelcomeScreen must leave
 * the welcome buttons visible and the progress bar hidden. It must also store rows in the zone,
 * bus stop, product and line tables and set all five SharedPrefsConfig flags. The second test
 * points the base URL at a local port where nothing listens. It expects the connection error
 * dialog, no flag set, and the login button back once the retries run out.
 */
package no.dalletro.mobileticket.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.net.ServerSocket;
import java.time.Duration;

import no.dalletro.dialogs.ErrorDialogFragment;
import no.dalletro.mobileticket.config.SharedPrefsConfig;
import no.dalletro.mobileticket.config.WebServiceConfig;
import no.dalletro.mobileticket.data.provider.MobileTicketContent;
import no.dalletro.testsupport.AppStart;
import no.dalletro.togital.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Start-up (Activity_Splash): the catalogue download to the welcome screen, and its error path. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void startUpStoresTheCatalogueAndShowsTheWelcomeScreen() {
        Activity_Splash splash = AppStart.toWelcomeScreen();

        // Each of the three welcome views must be visible once the catalogue is stored.
        for (int id : new int[]{R.id.button_new_user, R.id.button_login, R.id.textView_Preview}) {
            assertEquals(View.VISIBLE, splash.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, splash.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.textView_forgotten_password).getVisibility());
        // Only that each table has rows is checked, not how many.
        assertTrue(count(splash, MobileTicketContent.DBzone.CONTENT_URI) > 0);
        assertTrue(count(splash, MobileTicketContent.DBbus_stop.CONTENT_URI) > 0);
        assertTrue(count(splash, MobileTicketContent.DBproduct.CONTENT_URI) > 0);
        assertTrue(count(splash, MobileTicketContent.DBline.CONTENT_URI) > 0);
        SharedPrefsConfig prefs = new SharedPrefsConfig(splash);
        // All five flags must be true; any one that is false fails the test.
        assertTrue(prefs.getZones() && prefs.getBusStops() && prefs.getProducts() && prefs.getLines() && prefs.isDataSaved());
    }

    @Test
    // Its own sandbox (an extra instrumented package), so WebServiceConfig loads again and reads the
    // address set below, where nothing listens.
    @Config(instrumentedPackages = "no.dalletro.unreachable")
    public void unreachableServerShowsTheConnectionErrorAndMarksNothingLoaded() throws Exception {
        // The previous value is kept so the finally block can restore it.
        String serverUrl = System.getProperty("mobileticket.base_url");
        // Port 0 asks the system for a free port; the socket closes when the try ends, so nothing
        // listens there afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("mobileticket.base_url", "http://127.0.0.1:" + socket.getLocalPort() + "/");
        }
        try {
            // This confirms that WebServiceConfig was loaded fresh in this sandbox and built its
            // URLs from the new property, so the splash really calls the closed port.
            assertTrue(WebServiceConfig.ZONE_API_URL.startsWith(System.getProperty("mobileticket.base_url")));
            ActivityController<Activity_Splash> controller = Robolectric.buildActivity(Activity_Splash.class).setup();
            Activity_Splash splash = controller.get();
            // Settling lets the failed catalogue requests finish, so the error dialog is shown
            // before the lookups below.
            AppStart.settle(splash);

            ErrorDialogFragment error = (ErrorDialogFragment) splash.getSupportFragmentManager().findFragmentByTag("errorDialog");
            assertNotNull(error);
            assertEquals(splash.getString(R.string.dialog_error_connection_error_message),
                    ((TextView) error.getDialog().findViewById(R.id.textView_custom_dialog_content)).getText().toString());
            // The progress bar stays visible after the failure and the welcome buttons have not
            // yet appeared.
            assertEquals(View.VISIBLE, splash.findViewById(R.id.progressBar).getVisibility());
            SharedPrefsConfig prefs = new SharedPrefsConfig(splash);
            // No flag may be set after the failed download; any one that is true fails the test.
            assertFalse(prefs.getZones() || prefs.getBusStops() || prefs.getProducts() || prefs.getLines() || prefs.isDataSaved());

            // Left and resumed, the splash waits on; after its last retry it shows its buttons again.
            controller.pause().resume();
            // 100 seconds of main-looper time run the delayed retries, and the login button is
            // expected visible after them.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
            assertEquals(View.VISIBLE, splash.findViewById(R.id.button_login).getVisibility());
        } finally {
            // The old value is put back, or the property is cleared, because System.setProperty
            // does not accept a null value.
            if (serverUrl != null) System.setProperty("mobileticket.base_url", serverUrl);
            else System.clearProperty("mobileticket.base_url");
        }
    }

    private static int count(Activity activity, Uri uri) {
        // Counts all rows at the URI, and the cursor is closed by try-with-resources.
        try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }
}
