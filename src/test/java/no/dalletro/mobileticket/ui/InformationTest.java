package no.dalletro.mobileticket.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import no.dalletro.testsupport.AppStart;
import no.dalletro.togital.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The information the setup fetches (request 21) shown on the main screen's product list, and the
 * timetable page its tools open.
 */
@RunWith(RobolectricTestRunner.class)
public class InformationTest {

    @Test
    public void theCurrentInformationItemIsShownUnderTheProducts() {
        Activity_Splash splash = AppStart.toWelcomeScreen();
        // The preview click reaches the main screen with no login step, which both tests rely on.
        splash.findViewById(R.id.textView_Preview).performClick();
        Activity_Main main = AppStart.next(splash, Activity_Main.class);

        assertEquals(View.VISIBLE, main.findViewById(R.id.information_content_container).getVisibility());
        assertEquals("Velkommen", ((TextView) main.findViewById(R.id.textView_InformationTitle)).getText().toString());
        assertEquals("Kjøp billett i appen og vis den til sjåføren.", ((TextView) main.findViewById(R.id.textView_InformationText)).getText().toString());
    }

    @Test
    public void theTimetableToolLoadsThePageOfTheLinesAndTheirStops() throws Exception {
        Activity_Splash splash = AppStart.toWelcomeScreen();
        splash.findViewById(R.id.textView_Preview).performClick();
        Activity_Main main = AppStart.next(splash, Activity_Main.class);
        ListView tools = (ListView) main.findViewById(R.id.listview_tools);
        // Position 1 is the second tool; the item view is built from the adapter so the click
        // carries a real row view.
        tools.performItemClick(tools.getAdapter().getView(1, null, tools), 1, 1);
        Activity_Custom_TimeTable timetable = AppStart.next(main, Activity_Custom_TimeTable.class);

        WebView web = (WebView) timetable.findViewById(R.id.webview);
        // The page is fetched with a real HTTP connection to the URL the WebView loaded, so the
        // server behind it must answer with 200.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        assertEquals(200, page.getResponseCode());
        String html = new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("<h2>Linje 10</h2>") && html.contains("<li>Torget</li>"));
    }
}
