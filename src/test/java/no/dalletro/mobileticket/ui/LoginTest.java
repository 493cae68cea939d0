/*
 * Drives the login, PIN reset and logout flows through AppStart helpers against the shared
 * TicketServer, then checks SharedPrefsConfig and the visible screens. Each test registers its own
 * phone number, so no two tests share a user. showsText polls the window's view tree while
 * advancing the main looper, because the error message appears only after queued messages run.
 * hasText walks that tree recursively.
 */
package no.dalletro.mobileticket.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import no.dalletro.mobileticket.config.SharedPrefsConfig;
import no.dalletro.testsupport.AppStart;
import no.dalletro.togital.app.R;
import no.dalletro.util.RRCryptoUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.TicketServer;

/** Log in, reset a forgotten PIN and log out, as a user does them against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void registeredPhoneAndPinLogInAndOpenTheMainScreen() throws Exception {
        String pin = AppStart.registerUser("90000011", "login@example.com");
        Activity_Splash splash = AppStart.toWelcomeScreen();

        Activity_Main main = AppStart.logIn(splash, "90000011", pin);

        SharedPrefsConfig prefs = new SharedPrefsConfig(main);
        assertTrue(prefs.isLoggedIn());
        assertEquals("90000011", prefs.getUsername());
        // The stored password is RRCryptoUtil.hash of the PIN with 0, not the PIN itself.
        assertEquals(RRCryptoUtil.hash(pin, 0), prefs.getPassword());
    }

    @Test
    public void wrongPinShowsTheWrongPasswordMessage() throws Exception {
        String pin = AppStart.registerUser("90000012", "wrongpin@example.com");
        Activity_Splash splash = AppStart.toWelcomeScreen();

        // Submits 2222 when the registered PIN is 1111 and 1111 otherwise, so the submitted PIN
        // always differs from the real one.
        AppStart.submitLogin(splash, "90000012", pin.equals("1111") ? "2222" : "1111");

        assertTrue(showsText(splash, splash.getString(R.string.dialog_error_user_wrong_username_and_or_password)));
        assertFalse(new SharedPrefsConfig(splash).isLoggedIn());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.button_login).getVisibility());
    }

    @Test
    public void emptyPhoneOrPinIsRefusedInTheForm() {
        Activity_Splash splash = AppStart.toWelcomeScreen();

        LoginActivity login = AppStart.submitLogin(splash, "", "");

        // The login activity stays open, showing the form refused the empty fields itself.
        assertFalse(login.isFinishing());
        String required = login.getString(R.string.error_field_required);
        assertEquals(required, ((EditText) login.findViewById(R.id.EditText_pin)).getError().toString());
        assertEquals(required, ((TextView) login.findViewById(R.id.phone_or_email)).getError().toString());
    }

    @Test
    public void forgotPinResetsItOnTheServerAndLogsOut() throws Exception {
        String pin = AppStart.registerUser("90000013", "reset@example.com");
        Activity_Splash splash = AppStart.toWelcomeScreen();
        // An empty PIN keeps the login screen open with the phone number typed, which the reset
        // dialog's field is then checked against.
        LoginActivity login = AppStart.submitLogin(splash, "90000013", "");

        shadowOf(login).clickMenuItem(R.id.action_forgot_password);
        AppStart.settle(login);
        // The dialog fragment is found by its tag reset_password once settle has let the menu
        // click show it.
        Dialog reset = ((DialogFragment) login.getSupportFragmentManager().findFragmentByTag("reset_password")).getDialog();
        EditText phone = (EditText) reset.findViewById(R.id.editText_NewValue);
        assertEquals("90000013", phone.getText().toString());
        phone.requestFocus();
        reset.findViewById(R.id.button_positive).performClick();
        AppStart.settle(login);

        // The server's SMS PIN for the number no longer equals the registered one, showing the
        // reset reached the server.
        assertNotEquals(pin, TicketServer.shared().getSmsPin("90000013"));
        // The reset ends by starting the welcome screen, and the stored credentials are gone.
        AppStart.next(login, Activity_Splash.class);
        assertFalse(new SharedPrefsConfig(login).hasCredentials());
    }

    @Test
    public void logOutReturnsToTheWelcomeScreenWithTheUserCleared() throws Exception {
        String pin = AppStart.registerUser("90000014", "logout@example.com");
        Activity_Main main = AppStart.logIn(AppStart.toWelcomeScreen(), "90000014", pin);

        shadowOf(main).clickMenuItem(R.id.action_main_logout);

        Activity_Splash splash = AppStart.next(main, Activity_Splash.class);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.button_login).getVisibility());
        SharedPrefsConfig prefs = new SharedPrefsConfig(splash);
        assertFalse(prefs.isLoggedIn());
        // After logout the username reads as an empty string, not null.
        assertEquals("", prefs.getUsername());
    }

    /** Whether the activity's window shows the text within 10 s (croutons queue behind earlier ones). */
    static boolean showsText(Activity activity, String text) {
        // Checks up to 20 times with 500 ms of looper time between checks, giving the 10 s limit;
        // the check after the loop covers the last idle period.
        for (int i = 0; i < 20 && !hasText(activity.getWindow().getDecorView(), text); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        return hasText(activity.getWindow().getDecorView(), text);
    }

    private static boolean hasText(View view, String text) {
        // A TextView matches when its text contains the wanted text, not only when the two are
        // equal.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        // Children are searched depth first, and the search stops at the first subtree that
        // matches.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
