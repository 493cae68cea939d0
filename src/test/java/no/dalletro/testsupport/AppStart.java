package no.dalletro.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import no.dalletro.application.RRMem;
import no.dalletro.mobileticket.data.requestmanager.MobileTicketRequestManager;
import no.dalletro.mobileticket.toolbox.TicketManager;
import no.dalletro.mobileticket.ui.Activity_Main;
import no.dalletro.mobileticket.ui.Activity_Splash;
import no.dalletro.mobileticket.ui.LoginActivity;
import no.dalletro.togital.app.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import standin.server.TicketServer;

/**
 * Test support: starts the app as its launcher does, Activity_Splash against the shared stand-in
 * server, and runs what it starts.
 * <pre>
 *   Activity_Splash splash = AppStart.toWelcomeScreen();     // catalogue downloaded, buttons shown
 *   Activity next = AppStart.next(splash, SomeActivity.class); // the screen splash started, set up
 *   String pin = AppStart.registerUser("91234567", "ola@example.com");  // as the wizard does
 *   Activity_Main main = AppStart.logIn(splash, "91234567", pin);      // through the login screen
 * </pre>
 */
public final class AppStart {

    private AppStart() {
    }

    /**
     * Launches the Splash and lets time pass in 5 s steps, as its polling does, running the requests
     * the app sends, until the welcome screen shows its buttons (at most 3 minutes of app time).
     */
    public static Activity_Splash toWelcomeScreen() {
        TicketServer.shared();
        // Each test has a new application: the request manager of an earlier one would hold its
        // context and the requests it left unrun, the ticket manager its preferences, RRMem its fix.
        ReflectionHelpers.setStaticField(MobileTicketRequestManager.class, "instance", null);
        ReflectionHelpers.setStaticField(TicketManager.class, "instance", null);
        ReflectionHelpers.setStaticField(RRMem.class, "instance", null);
        Activity_Splash splash = Robolectric.buildActivity(Activity_Splash.class).setup().get();
        for (int i = 0; i < 36 && splash.findViewById(R.id.button_login).getVisibility() != View.VISIBLE; i++) {
            settle(splash);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        return splash;
    }

    /** Runs the app's pending requests and lets its background tasks and the main looper finish. */
    public static void settle(Activity activity) {
        for (int i = 0; i < 3; i++) {
            DataDroidHost.runRequests(MobileTicketRequestManager.getInstance(activity));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The activity that {@code from} started last, launched with that intent and set up. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle(activity);
        return activity;
    }

    /** Registers a user on the stand-in server as the wizard does (request 14) and returns the PIN it texted. */
    public static String registerUser(String phone, String email) throws Exception {
        ServerRequests.register(phone, email);
        return TicketServer.shared().getSmsPin(phone);
    }

    /** Opens the login screen from the welcome screen, fills it in and submits it; its result goes back to the Splash. */
    public static LoginActivity submitLogin(Activity_Splash splash, String phone, String pin) {
        splash.findViewById(R.id.button_login).performClick();
        ShadowActivity.IntentForResult started = shadowOf(splash).getNextStartedActivityForResult();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
        ((TextView) login.findViewById(R.id.phone_or_email)).setText(phone);
        ((TextView) login.findViewById(R.id.EditText_pin)).setText(pin);
        login.findViewById(R.id.sign_in_button).performClick();
        if (login.isFinishing()) {
            shadowOf(splash).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        }
        settle(splash);
        return login;
    }

    /** Logs in through the login screen and returns the main screen the Splash opens. */
    public static Activity_Main logIn(Activity_Splash splash, String phone, String pin) {
        submitLogin(splash, phone, pin);
        return next(splash, Activity_Main.class);
    }
}
