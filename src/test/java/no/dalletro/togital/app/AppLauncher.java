/*
 * Runs the app from its launcher screen to its main screen as a single Robolectric test and
 * reports what each screen holds. launch waits through AppStart until the Splash is ready, counts
 * the catalogue rows through the app's content provider, then clicks Preview and builds the
 * Activity_Main that the Splash started. main runs that test in-process with JUnitCore and turns
 * its result into the process exit code.
 */
package no.dalletro.togital.app;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import no.dalletro.mobileticket.data.provider.MobileTicketContent;
import no.dalletro.mobileticket.ui.Activity_Main;
import no.dalletro.mobileticket.ui.Activity_Splash;
import no.dalletro.testsupport.AppStart;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README "Start"): launches Activity_Splash under Robolectric against the
 * stand-in ticket server, lets the catalogue download finish, prints the welcome screen, presses
 * Preview, prints the main screen's product list and writes screenshots of both screens.
 *   mvn -q test-compile exec:java@run     (-Dscreenshot=DIR/NAME.png to choose the file)
 * Not a test: Surefire's default includes do not match its name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Activity_Splash splash = AppStart.toWelcomeScreen();
        System.out.println("Welcome screen (" + splash.getClass().getSimpleName() + "):");
        // toWelcomeScreen returns after its time limit even when the buttons never became visible,
        // so a hidden view is printed with a mark here instead of failing the run.
        for (int id : new int[]{R.id.button_new_user, R.id.button_login, R.id.textView_forgotten_password, R.id.textView_Preview}) {
            TextView view = (TextView) splash.findViewById(id);
            System.out.println("  [" + view.getText() + "]" + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        }
        // Each count is a query of the whole table through the content provider; a null cursor
        // counts as 0.
        System.out.println("Catalogue stored: " + count(splash, MobileTicketContent.DBzone.CONTENT_URI) + " zones, "
                + count(splash, MobileTicketContent.DBbus_stop.CONTENT_URI) + " stops, "
                + count(splash, MobileTicketContent.DBproduct.CONTENT_URI) + " products, "
                + count(splash, MobileTicketContent.DBline.CONTENT_URI) + " lines");
        screenshot(splash, "welcome");

        splash.findViewById(R.id.textView_Preview).performClick();
        Activity_Main main = AppStart.next(splash, Activity_Main.class);
        ListView products = (ListView) main.findViewById(android.R.id.list);
        ListAdapter adapter = products.getAdapter();
        System.out.println("Main screen (" + main.getClass().getSimpleName() + "), products:");
        // When a ListView has footer views, getAdapter returns a wrapper that also counts them, so
        // they are left out; with 5 products and 1 footer, getCount is 6 and rows 0 to 4 are
        // printed.
        for (int i = 0; i < adapter.getCount() - products.getFooterViewsCount(); i++) {
            // With no view to recycle, each call inflates a fresh row, which is enough for reading
            // its title.
            View row = adapter.getView(i, null, products);
            System.out.println("  " + ((TextView) row.findViewById(R.id.textView_ProductTitle)).getText());
        }
        // The screenshot is written before the check below, so an empty product list still leaves
        // an image to look at.
        screenshot(main, "main");
        if (adapter.getCount() <= products.getFooterViewsCount()) {
            throw new AssertionError("the main screen lists no products");
        }
    }

    private static int count(Activity activity, Uri uri) {
        Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
        try {
            return cursor == null ? 0 : cursor.getCount();
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    private static void screenshot(Activity activity, String screen) throws Exception {
        // With the xhdpi qualifier's density of 2, a decor view filling the 360 by 640 dp screen
        // is 720 by 1280 pixels; NATIVE graphics mode is what makes draw put real pixels into the
        // bitmap.
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The screen name goes in front of .png: the default gives target/screenshot-welcome.png,
        // and -Dscreenshot=out/app.png gives out/app-welcome.png; getAbsoluteFile gives a bare
        // file name a parent directory.
        File out = new File(System.getProperty("screenshot", "target/screenshot.png").replace(".png", "-" + screen + ".png")).getAbsoluteFile();
        // The directory is created first, so a path into a new folder can be opened.
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so Android ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screenshot " + bitmap.getWidth() + "x" + bitmap.getHeight() + " -> " + out);
    }

    public static void main(String[] args) {
        // Runs launch outside Surefire, for the exec:java start command.
        Result result = new JUnitCore().run(AppLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric leaves non-daemon looper threads running: exit, or exec:java never returns.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
