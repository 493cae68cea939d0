/*
 * Checks how server errors reach the screen. A minimum app version of "99" on the shared
 * TicketServer makes the update dialog tagged "updateApplication" appear for the start-up
 * catalogue, the forgotten-PIN request and the login. A profile update that sets another user's
 * email ends in the "errorDialog" with the existing-user text. The @After method puts the minimum
 * version back after each test.
 */
package no.dalletro.mobileticket.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.foxykeep.datadroid.requestmanager.Request;

import no.dalletro.mobileticket.config.SharedPrefsConfig;
import no.dalletro.mobileticket.data.model.User;
import no.dalletro.testsupport.AppStart;
import no.dalletro.togital.app.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.TicketServer;

/** How a screen shows a request's server error (BaseActivity's listener, ErrorDialogFragment's mapping). */
@RunWith(RobolectricTestRunner.class)
public class RequestErrorTest {

    /**
     * TicketServer.shared() is one object that outlives a single test, so the "99" set below has
     * to be undone here or later tests would start against it.
     */
    @After
    public void everyVersionAllowed() {
        TicketServer.shared().setMinimumAppVersion("");
    }

    @Test
    public void aRequestAnswered301ShowsTheUpdatePrompt() throws Exception {
        // The catalogue at start-up (GETs), the forgotten PIN (a POST) and logging in (a GET).
        TicketServer.shared().setMinimumAppVersion("99");
        // With "99" set before start-up, the splash's own catalogue requests get the answer that
        // raises the dialog.
        assertUpdatePrompt(AppStart.toWelcomeScreen());

        // The minimum is cleared again so that registration and reaching the login screen work
        // normally; only the requests after "99" is set again should be refused.
        TicketServer.shared().setMinimumAppVersion("");
        String pin = AppStart.registerUser("90000031", "old@example.com");
        Activity_Splash splash = AppStart.toWelcomeScreen();
        // Submitting an empty PIN leaves the user on LoginActivity, whose forgotten-PIN action is
        // then used.
        LoginActivity login = AppStart.submitLogin(splash, "90000031", "");
        TicketServer.shared().setMinimumAppVersion("99");
        login.onSend("90000031");
        AppStart.settle(login);
        assertUpdatePrompt(login);
        // The real PIN sent from the splash is the login GET, and the dialog is expected on the
        // splash, not on the login screen.
        AppStart.submitLogin(splash, "90000031", pin);
        assertUpdatePrompt(splash);
    }

    private static void assertUpdatePrompt(BaseActivity activity) {
        // instanceof is false for a null result, so a missing dialog fails here as well as a
        // dialog of the wrong type.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("updateApplication") instanceof BaseActivity.OutdatedDialogFragment);
    }

    @Test
    public void aRequestAnswered409ExistingUserShowsTheExistingUserMessage() throws Exception {
        String pin = AppStart.registerUser("90000032", "first@example.com");
        // The second user holds the email the first user then tries to take, so the update must
        // collide on the server.
        AppStart.registerUser("90000033", "taken@example.com");
        Activity_Main main = AppStart.logIn(AppStart.toWelcomeScreen(), "90000032", pin);
        User update = new User();
        update.email = "taken@example.com";
        Request request = new Request(1);
        request.put("no.dalletro.mobileticket.extras.userName", "90000032");
        // The stored password comes from the logged-in main screen's SharedPrefsConfig, so the
        // request is authenticated as user 90000032.
        request.put("no.dalletro.mobileticket.extras.userPwd", new SharedPrefsConfig(main).getPassword());
        request.put("no.dalletro.mobileticket.extras.getUserData", update);

        main.sendRequest(request);
        AppStart.settle(main);

        // A missing "errorDialog" gives null here and the next line fails with a
        // NullPointerException instead of an assertion.
        DialogFragment error = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("errorDialog");
        assertEquals(main.getString(R.string.dialog_error_user_exist_error_message),
                ((TextView) error.getDialog().findViewById(R.id.textView_custom_dialog_content)).getText().toString());
    }
}
