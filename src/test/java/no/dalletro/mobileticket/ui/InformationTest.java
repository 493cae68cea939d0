package no.dalletro.mobileticket.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import no.dalletro.testsupport.AppStart;
import no.dalletro.togital.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The information the setup fetches (request 21) shown on the main screen's product list. */
@RunWith(RobolectricTestRunner.class)
public class InformationTest {

    @Test
    public void theCurrentInformationItemIsShownUnderTheProducts() {
        Activity_Splash splash = AppStart.toWelcomeScreen();
        splash.findViewById(R.id.textView_Preview).performClick();
        Activity_Main main = AppStart.next(splash, Activity_Main.class);

        assertEquals(View.VISIBLE, main.findViewById(R.id.information_content_container).getVisibility());
        assertEquals("Velkommen", ((TextView) main.findViewById(R.id.textView_InformationTitle)).getText().toString());
        assertEquals("Kjøp billett i appen og vis den til sjåføren.", ((TextView) main.findViewById(R.id.textView_InformationText)).getText().toString());
    }
}
