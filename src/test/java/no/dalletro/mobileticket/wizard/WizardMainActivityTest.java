/*
 * Walks the registration wizard page by page in Robolectric against the shared TicketServer. The
 * welcome screen's new-user button starts the wizard for a result, and the test builds it from the
 * recorded intent. It then fills the fields of the page the pager shows and presses the shared
 * next button, checking the button's label and enabled state and the croutons that appear. The
 * main path goes on through a PIN change, payment and review until the wizard hands the user back
 * to the welcome screen. The other tests cover field and terms refusals, an already registered
 * phone, and the card page with unpaid and then paid billing.
 */
package no.dalletro.mobileticket.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.foxykeep.datadroid.requestmanager.Request;

import java.time.Duration;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import no.dalletro.mobileticket.config.SharedPrefsConfig;
import no.dalletro.mobileticket.data.model.User;
import no.dalletro.mobileticket.ui.Activity_Main;
import no.dalletro.mobileticket.ui.Activity_Payment_Payex;
import no.dalletro.mobileticket.ui.Activity_Splash;
import no.dalletro.testsupport.AppStart;
import no.dalletro.testsupport.PaidBilling;
import no.dalletro.testsupport.ServerRequests;
import no.dalletro.togital.app.R;
import no.dalletro.util.RRCryptoUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.server.Billing;
import standin.server.TicketServer;

/**
 * Registration of a new user through the wizard's own pages, from the welcome screen and back,
 * against the stand-in server; and the refusals on the way.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardMainActivityTest {

    /**
     * Set by open(), and set again after a recreate, because the rebuilt activity has new views.
     */
    private ActivityController<WizardMainActivity> controller;
    private WizardMainActivity wizard;
    private ViewPager pager;
    private Button next;

    private void idle() {
        // Runs everything already queued on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Croutons queue in one static manager, which may still hold those of an earlier test. */
    @Before
    public void clearCroutons() {
        Crouton.cancelAllCroutons();
    }

    private void open(ShadowActivity.IntentForResult started) {
        // The wizard is built from the intent the welcome screen recorded; setup() takes it
        // through resume, and idle runs what its pages posted.
        controller = Robolectric.buildActivity(WizardMainActivity.class, started.intent).setup();
        wizard = controller.get();
        pager = (ViewPager) wizard.findViewById(R.id.pager);
        next = (Button) wizard.findViewById(R.id.next_button);
        idle();
    }

    /** The view of the page the pager shows. */
    private View page() {
        // Asks the adapter for the fragment at the current position and returns that fragment's
        // view.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    private void type(int id, String text) {
        ((EditText) page().findViewById(id)).setText(text);
        // Idling after the edit runs the work the change posts, so the next button's label and
        // enabled state are up to date before they are checked.
        idle();
    }

    /** Whether a view under root shows this text (croutons sit on the activity's content). */
    private static boolean shows(View root, String text) {
        // A depth-first search that matches only the exact text of a TextView.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the crouton with this message shows within 10 s (croutons queue up). */
    private boolean croutonShows(int message) {
        // 40 rounds of 250 ms make 10 s of looper time. The check comes before each step, so a
        // crouton already on screen counts at once.
        for (int i = 0; i < 40; i++) {
            if (shows(wizard.getWindow().getDecorView(), wizard.getString(message))) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        return false;
    }

    /** From the welcome screen into the wizard, through registration and the texted PIN. */
    private ShadowActivity.IntentForResult registerAndValidate(Activity_Splash splash, String phone, String email) {
        splash.findViewById(R.id.button_new_user).performClick();
        ShadowActivity.IntentForResult started = shadowOf(splash).getNextStartedActivityForResult();
        // The welcome screen started the wizard with this request code; the same intent is later
        // used to hand the wizard's result back to it.
        assertEquals(128, started.requestCode);
        open(started);

        // Phone and e-mail, terms accepted: "register" sends them (request 14).
        assertFalse(next.isEnabled());
        type(R.id.your_phone, phone);
        type(R.id.your_email, email);
        // The terms box starts ticked, so phone and e-mail alone enable the button.
        assertTrue(((CheckBox) page().findViewById(R.id.checkBox_terms)).isChecked());
        assertEquals(wizard.getString(R.string.register), next.getText().toString());
        assertTrue(next.isEnabled());
        next.performClick();
        AppStart.settle(wizard);
        assertTrue(croutonShows(R.string.registration_succesfull_msg));
        assertEquals(1, pager.getCurrentItem());

        // The PIN the server texted (request 13).
        String pin = TicketServer.shared().getSmsPin(phone);
        assertNotNull(pin);
        assertEquals(wizard.getString(R.string.validate), next.getText().toString());
        type(R.id.your_pin_code, pin);
        next.performClick();
        AppStart.settle(wizard);
        assertEquals(2, pager.getCurrentItem());
        return started;
    }

    @Test
    public void registersANewUserWithTheTextedPinAndANewPinThenTheSplashOpensTheMainScreen() throws Exception {
        Activity_Splash splash = AppStart.toWelcomeScreen();
        ShadowActivity.IntentForResult started = registerAndValidate(splash, "48123490", "ny.bruker@example.no");

        // A new PIN (request 1).
        assertFalse(next.isEnabled());
        type(R.id.your_pin_code, "2580");
        assertEquals(wizard.getString(R.string.change), next.getText().toString());
        assertTrue(next.isEnabled());
        // Refused once (the server wants a newer app), the new PIN goes again with the old one.
        TicketServer.shared().setMinimumAppVersion("99");
        next.performClick();
        AppStart.settle(wizard);
        TicketServer.shared().setMinimumAppVersion("");
        assertTrue(croutonShows(R.string.dialog_error_message));
        next.performClick();
        AppStart.settle(wizard);
        assertTrue(croutonShows(R.string.label_change_password));
        assertEquals(3, pager.getCurrentItem());

        // SMS payment, the default, then the review and finish.
        next.performClick();
        idle();
        assertEquals(4, pager.getCurrentItem());
        assertEquals(wizard.getString(R.string.finish), next.getText().toString());
        next.performClick();
        // Finish ends the wizard with RESULT_OK and the registered user in the result intent.
        assertTrue(wizard.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        Intent result = shadowOf(wizard).getResultIntent();
        User user = result.getParcelableExtra("no.dalletro.mobileticket.extras.userAddEditData");
        assertEquals("48123490", user.phone);

        // The new PIN is what the purchase check compares, and the Splash opens the main screen.
        assertEquals(RRCryptoUtil.hash("2580", 0), new SharedPrefsConfig(splash).getPassword());
        // Delivers the wizard's result to the welcome screen as its activity result, which then
        // starts the main screen.
        shadowOf(splash).receiveResult(started.intent, Activity.RESULT_OK, result);
        AppStart.settle(splash);
        assertEquals(Activity_Main.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusesAnEmptyOrInvalidPhoneAndUnacceptedTermsWithItsMessagesAndAnExistingUserWithTheServers() throws Exception {
        AppStart.registerUser("47654321", "eksisterende@example.no");
        Activity_Splash splash = AppStart.toWelcomeScreen();
        splash.findViewById(R.id.button_new_user).performClick();
        open(shadowOf(splash).getNextStartedActivityForResult());
        EditText phone = (EditText) page().findViewById(R.id.your_phone);
        CheckBox terms = (CheckBox) page().findViewById(R.id.checkBox_terms);

        type(R.id.your_email, "eksisterende@example.no");
        // The editor action on the empty phone field raises the required-field error.
        phone.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals(wizard.getString(R.string.error_field_required), String.valueOf(phone.getError()));
        assertFalse(next.isEnabled());

        // Letters make the phone number invalid.
        type(R.id.your_phone, "4765abcd");
        assertEquals(wizard.getString(R.string.error_invalid_phone), String.valueOf(phone.getError()));
        assertFalse(next.isEnabled());

        type(R.id.your_phone, "47654321");
        assertTrue(next.isEnabled());
        // Unticking the terms shows a crouton and disables the button.
        terms.performClick();
        assertTrue(croutonShows(R.string.error_terms_not_accepted));
        assertFalse(next.isEnabled());

        // Turned, the screen keeps the accepted page. The server answers 409 for a phone it knows.
        terms.performClick();
        // Recreation destroys and rebuilds the activity, so the fields are read again. The
        // restored state must keep the terms ticked and the button enabled.
        controller.recreate();
        wizard = controller.get();
        pager = (ViewPager) wizard.findViewById(R.id.pager);
        next = (Button) wizard.findViewById(R.id.next_button);
        idle();
        assertTrue(next.isEnabled());
        next.performClick();
        AppStart.settle(wizard);
        assertTrue(croutonShows(R.string.registration_existing_user));
        // After the server refuses a known phone, the wizard stays on its first page.
        assertEquals(0, pager.getCurrentItem());
    }

    /** The card page opens the payment screen, driven as its web page would end; it returns its answer to the wizard. */
    private void registerCard() {
        // The card page's button starts the payment screen for a result.
        page().findViewById(android.R.id.button1).performClick();
        ShadowActivity.IntentForResult started = shadowOf(wizard).getNextStartedActivityForResult();
        Activity_Payment_Payex payment = Robolectric.buildActivity(Activity_Payment_Payex.class, started.intent).setup().get();
        AppStart.settle(payment);
        WebView web = (WebView) payment.findViewById(R.id.webView_payex);
        // Feeding the web view client the URL it last loaded drives the payment screen as if its
        // page had navigated there, which ends it with a result.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, shadowOf(web).getLastLoadedUrl());
        AppStart.settle(payment);
        // The payment screen's code and intent are delivered back to the wizard by hand, as
        // Robolectric does not route them.
        shadowOf(wizard).receiveResult(started.intent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        AppStart.settle(wizard);
    }

    @Test
    public void theCardPageRefusesAnUnpaidCardAndShowsTheNumberOfAPaidOneThatBecomesThePayment() {
        Activity_Splash splash = AppStart.toWelcomeScreen();
        registerAndValidate(splash, "48123491", "kort@example.no");
        // Going back, picking the second choice and pressing next brings the pager to page 4,
        // where the card is registered.
        wizard.findViewById(R.id.prev_button).performClick();
        idle();
        ListView choices = (ListView) page().findViewById(android.R.id.list);
        // performItemClick needs a row view; the adapter builds one for row 1 without a recycled
        // view, and 1 is passed as both position and id.
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        idle();
        next.performClick();
        idle();
        assertEquals(4, pager.getCurrentItem());

        // The shared server keeps its billing between tests, so finally puts it back to UNPAID
        // even when an assertion fails.
        try {
            registerCard();
            assertTrue(croutonShows(R.string.register_card_response_card_not_accepted));
            assertFalse(next.isEnabled());

            // With paid billing, registering the card again succeeds.
            TicketServer.shared().setBilling(new PaidBilling());
            registerCard();
            String number = ((TextView) page().findViewById(android.R.id.text2)).getText().toString();
            // The card number shows masked, starting with "XXXX".
            assertTrue(number, number.startsWith("XXXX"));
            assertTrue(next.isEnabled());

            // The registered card is the payment the app saved from the server's user, and the server's.
            SharedPrefsConfig prefs = new SharedPrefsConfig(wizard);
            assertEquals("payex", prefs.getUser().payment);
            // A user fetch run directly through ServerRequests with the saved name and hashed PIN
            // reads the server's copy of the user, so both copies are checked for the same
            // payment.
            Request fetch = new Request(0);
            fetch.put("no.dalletro.mobileticket.extras.userName", "48123491");
            fetch.put("no.dalletro.mobileticket.extras.userPwd", prefs.getPassword());
            assertEquals("payex", ((User) ServerRequests.run(fetch).data.getParcelable("no.dalletro.mobileticket.extras.userAddEditData")).payment);
        } finally {
            TicketServer.shared().setBilling(Billing.UNPAID);
        }
    }
}
