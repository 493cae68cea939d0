/*
 * Registers a user, logs in, opens the profile from the main screen menu and edits it against the
 * shared TicketServer, then reads the user back from the server with fetchUser. Edits go through
 * the PIN dialog, which confirmPin fills from the pin field set by openProfile, so openProfile has
 * to run first in every test. addCard runs the card payment activity to its callback URL and
 * returns the result to the profile. The After method puts billing back to UNPAID, since one test
 * switches the shared server to PaidBilling.
 */
package no.dalletro.mobileticket.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.foxykeep.datadroid.requestmanager.Request;

import no.dalletro.dialogs.ErrorDialogFragment;
import no.dalletro.mobileticket.config.SharedPrefsConfig;
import no.dalletro.mobileticket.data.model.User;
import no.dalletro.testsupport.AppStart;
import no.dalletro.testsupport.PaidBilling;
import no.dalletro.testsupport.ServerRequests;
import no.dalletro.togital.app.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.server.Billing;
import standin.server.TicketServer;

/** The user profile (Activity_UserProfile from the main screen's menu): view, edit after PIN, the card. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * Set by openProfile and read by confirmPin, so it holds the PIN of the user opened in the
     * current test.
     */
    private String pin;

    @After
    public void unpaid() {
        TicketServer.shared().setBilling(Billing.UNPAID);
    }

    @Test
    public void receiptEmailIsEditedAfterThePinAndSavedOnTheServer() throws Exception {
        Activity_UserProfile profile = openProfile("90000021", "profile@example.com");
        EditText receipt = (EditText) profile.findViewById(R.id.EditText_ReceiptEmail);
        assertEquals("90000021", profile.getSupportActionBar().getSubtitle());
        assertEquals("profile@example.com", receipt.getText().toString());
        // A newly registered user starts with SMS payment selected.
        assertTrue(((RadioButton) profile.findViewById(R.id.radio_sms)).isChecked());

        shadowOf(profile).clickMenuItem(R.id.action_edit);
        // The first press of done must be refused with the field error; only the valid address
        // goes on to the PIN dialog.
        receipt.setText("not an address");
        View done = profile.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done);
        done.performClick();
        assertEquals(profile.getString(R.string.invalid_emailaddress_error_msg), receipt.getError().toString());

        // Mixed case is kept as typed, both in the field and on the server.
        receipt.setText("Receipts@Example.com");
        done.performClick();
        confirmPin(profile);

        assertEquals("Receipts@Example.com", receipt.getText().toString());
        assertEquals("Receipts@Example.com", fetchUser("90000021").receiptEmail);
    }

    @Test
    public void anUpdateTheServerRefusesShowsItsError() throws Exception {
        Activity_UserProfile profile = openProfile("90000024", "nocard@example.com");

        shadowOf(profile).clickMenuItem(R.id.action_edit);
        ((RadioButton) profile.findViewById(R.id.radio_card)).setChecked(true);
        profile.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
        confirmPin(profile);

        assertTrue(profile.getSupportFragmentManager().findFragmentByTag("errorDialog") instanceof ErrorDialogFragment);
        assertEquals("sms", fetchUser("90000024").payment);
    }

    /** Types the user's PIN into the PIN dialog the edit form opened and confirms it. */
    private void confirmPin(Activity_UserProfile profile) {
        // settle runs first so the dialog fragment opened by the done press exists before it is
        // looked up by tag.
        AppStart.settle(profile);
        Dialog pinDialog = ((DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("confirm_pin_form")).getDialog();
        EditText pinField = (EditText) pinDialog.findViewById(R.id.editText_NewValue);
        pinField.setText(pin);
        pinField.requestFocus();
        pinDialog.findViewById(R.id.button_positive).performClick();
        AppStart.settle(profile);
    }

    @Test
    public void addingACardEndsUnpaidWithTheCardNotRegisteredMessage() throws Exception {
        Activity_UserProfile profile = openProfile("90000022", "card@example.com");

        addCard(profile);

        // The message is read from the latest toast's custom view, in its text_value field.
        TextView message = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text_value);
        assertEquals(profile.getString(R.string.register_card_response_card_not_accepted), message.getText().toString());
        // Without PaidBilling the card is not registered, so the server's card number stays empty.
        assertEquals("", fetchUser("90000022").cardNumber);
    }

    @Test
    public void aRegisteredCardIsDeleted() throws Exception {
        Activity_UserProfile profile = openProfile("90000023", "delete@example.com");
        // PaidBilling is set after the profile is open and before addCard, so this card
        // registration succeeds.
        TicketServer.shared().setBilling(new PaidBilling());
        addCard(profile);
        TextView card = (TextView) profile.findViewById(R.id.EditText_Card);
        assertTrue(card.getText().length() > 0);

        shadowOf(profile).clickMenuItem(R.id.action_edit);
        profile.findViewById(R.id.button_delete_card).performClick();
        AppStart.settle(profile);
        // The confirmation is a DialogFragment tagged delete_card that holds an AlertDialog; its
        // positive button confirms the deletion.
        AlertDialog confirm = (AlertDialog) ((DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("delete_card")).getDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.settle(profile);

        // The deletion must show in three places: on the server, in the profile field and in
        // SharedPrefsConfig's stored card number.
        assertEquals("", fetchUser("90000023").cardNumber);
        assertEquals("", card.getText().toString());
        assertEquals("", new SharedPrefsConfig(profile).getPaymentCardNumber().toString());
    }

    private Activity_UserProfile openProfile(String phone, String email) throws Exception {
        // registerUser returns the PIN, which is kept in the field for confirmPin.
        pin = AppStart.registerUser(phone, email);
        Activity_Main main = AppStart.logIn(AppStart.toWelcomeScreen(), phone, pin);
        shadowOf(main).clickMenuItem(R.id.action_user_profile);
        return AppStart.next(main, Activity_UserProfile.class);
    }

    /** The profile menu's add card: the payment screen fetches the card page, which ends at its callback. */
    private static void addCard(Activity_UserProfile profile) {
        // The payment activity is built from the intent the menu item started, and its result is
        // passed back with receiveResult because the two activities are driven separately.
        shadowOf(profile).clickMenuItem(R.id.action_add_card);
        ShadowActivity.IntentForResult started = shadowOf(profile).getNextStartedActivityForResult();
        Activity_Payment_Payex payment = Robolectric.buildActivity(Activity_Payment_Payex.class, started.intent).setup().get();
        AppStart.settle(payment);
        WebView page = (WebView) payment.findViewById(R.id.webView_payex);
        // The last URL the WebView loaded must start with the server's base URL. Handing it to the
        // WebViewClient's shouldOverrideUrlLoading plays the page's callback, after which the
        // payment activity must be finishing.
        String callback = shadowOf(page).getLastLoadedUrl();
        assertTrue(callback.startsWith(TicketServer.shared().getBaseUrl()));
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, callback);
        AppStart.settle(payment);
        assertTrue(payment.isFinishing());
        shadowOf(profile).receiveResult(started.intent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        AppStart.settle(profile);
    }

    /** The user as the server now holds it (request 0 with the stored credentials). */
    private static User fetchUser(String phone) throws Exception {
        Request request = new Request(0);
        request.put("no.dalletro.mobileticket.extras.userName", phone);
        // The password comes from the app's SharedPrefsConfig rather than from the phone argument,
        // so it is the stored hash of whichever user is logged in.
        request.put("no.dalletro.mobileticket.extras.userPwd", new SharedPrefsConfig(org.robolectric.RuntimeEnvironment.getApplication()).getPassword());
        return ServerRequests.run(request).data.getParcelable("no.dalletro.mobileticket.extras.userAddEditData");
    }
}
