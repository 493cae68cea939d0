/*
 * Profile screen fragment that shows the stored user's payment type, receipt email, password
 * fields and payment card, and switches between a read-only view and an edit mode. Edit mode is
 * entered from the options menu and swaps in a done/discard action bar through the host activity.
 * On done, the form is validated, a PIN dialog is shown, and an update request is built from the
 * form. Server requests are executed with this fragment as listener, so their answers arrive in
 * onRequestFinished, which saves any returned user and redraws the read-only view. Card
 * registration runs in a separate activity whose result comes back through onActivityResult.
 * findViews must bind the views in onCreateView before any mode method runs, and editMenuItem
 * stays null until the options menu is created.
 */
package no.dalletro.mobileticket.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.foxykeep.datadroid.requestmanager.Request;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import no.dalletro.android.library.config.PaymentProviderConfig;
import no.dalletro.android.toolbox.RR_UIUtils;
import no.dalletro.application.RRLog;
import no.dalletro.dialogs.InputDialog;
import no.dalletro.mobileticket.BaseFragment;
import no.dalletro.mobileticket.config.AppConfig;
import no.dalletro.mobileticket.config.SharedPrefsConfig;
import no.dalletro.mobileticket.data.model.User;
import no.dalletro.mobileticket.dialogs.WrongPasswordDialog;
import no.dalletro.mobileticket.helpers.AppHelper;
import no.dalletro.mobileticket.helpers.UiHelper;
import no.dalletro.mobileticket.network.NetworkDigestConnection;
import no.dalletro.togital.app.R;
import no.dalletro.util.RRConnectionUtil;
import no.dalletro.util.RRCryptoUtil;
import no.dalletro.util.RRMessage;
import no.dalletro.util.RRStringUtil;

public final class Fragment_UserProfileDetails extends BaseFragment implements View.OnClickListener, InputDialog.OnInputDialogFailedListener, InputDialog.OnInputDialogOkListener {
    /**
     * Edit button in the options menu; null until onCreateOptionsMenu runs, so every use checks
     * for null. It is hidden while editing, while offline and while a user fetch is pending.
     */
    MenuItem editMenuItem;
    private static final String logTag = "UserProfileUserDetailsFragment";
    /**
     * callbacks
     */
    private static final int requestCodePin = 0;
    private static final int requestCodeWrongPassword = 2;
    private static final int requestCodeUnused = 3;
    /**
     * Host activity cast in onAttach; it swaps between the normal action bar and the done/discard
     * bar.
     */
    private initContextualActionBar actionBarHost;
    private LayoutInflater layoutInflater;
    /**
     * hash of the newly entered password
     */
    String encryptedPassword = "";
    /**
     * the user's stored settings
     */

    private SharedPrefsConfig prefsConfig;
    /**
     * Stored user loaded once in onCreate. The payment radio listener writes "payex" or "sms" into
     * this copy, but buildUserFromForm reads the radio buttons directly.
     */
    private User user;
    /**
     * When true, showReadOnlyProfile ends by calling showCardStatus to flag a missing or locked
     * card.
     */
    boolean cardStatusPending = false;


    /**
     * Binds every view field from the inflated layout and returns the same view. It must run
     * before onViewCreated and the mode methods, because they all use these fields without null
     * checks.
     */
    private View findViews(View view) {
        paymentTypeGroup = (RadioGroup) view.findViewById(R.id.radioGroup_payment_type);
        cardRadio = (RadioButton) view.findViewById(R.id.radio_card);
        smsRadio = (RadioButton) view.findViewById(R.id.radio_sms);

        receiptEmailField = (EditText) view.findViewById(R.id.EditText_ReceiptEmail);
        newPasswordField = (EditText) view.findViewById(R.id.EditText_New_Password);
        repeatPasswordField = (EditText) view.findViewById(R.id.EditText_Repeat_New_Password);
        cardView = (TextView) view.findViewById(R.id.EditText_Card);
        addCardButton = (Button) view.findViewById(R.id.button_add_card);
        deleteCardButton = view.findViewById(R.id.button_delete_card);
        return view;
    }

    private RadioGroup paymentTypeGroup;
    private RadioButton cardRadio;
    private RadioButton smsRadio;

    private EditText receiptEmailField;
    private EditText newPasswordField;
    private EditText repeatPasswordField;
    private TextView cardView;
    private Button addCardButton;
    private View deleteCardButton;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Make sure the containing activity implements the callback
        try {
            // A host that does not implement initContextualActionBar fails here at attach time
            // rather than later, when an action bar swap is first needed.
            actionBarHost = (initContextualActionBar) activity;
        } catch (ClassCastException e) {
            RRLog.logErrorWithException(logTag, "Bad class", e);
            throw new ClassCastException(activity.toString() + " must implement _initContextualActionBar");
        }
    }

    public void clearPasswordFields() {
        newPasswordField.setText("");
        repeatPasswordField.setText("");
    }

    public void enterEditMode() {
        // Reads the stored user from prefsConfig rather than the user field, so the card buttons
        // follow the latest saved state.
        User user = prefsConfig.getUser();
        // Show the done/discard action bar
        showEditActionBar();

        paymentTypeGroup.setEnabled(true);
        cardRadio.setEnabled(true);
        smsRadio.setEnabled(true);

        receiptEmailField.setBackgroundResource(R.drawable.edit_text_holo_light);
        newPasswordField.setBackgroundResource(R.drawable.edit_text_holo_light);
        repeatPasswordField.setBackgroundResource(R.drawable.edit_text_holo_light);

        newPasswordField.setEnabled(true);
        repeatPasswordField.setEnabled(true);
        receiptEmailField.setEnabled(true);
        cardView.setError(null);

        repeatPasswordField.setVisibility(View.VISIBLE);
        newPasswordField.setHint(getString(R.string.password_hint, getString(R.string.password_explain)));
        repeatPasswordField.setHint(getString(R.string.password_repeat_hint, getString(R.string.password_explain)));
        // Only two card states change the buttons: canCard 1 with a card number shows delete, and
        // canCard 0 with no number shows add. Other combinations, such as canCard 1 with an empty
        // number, keep the state showReadOnlyProfile left, where both buttons are gone.
        if (1 == user.canCard && !RRStringUtil.isEmpty(user.cardNumber)) {
            addCardButton.setVisibility(View.GONE);
            deleteCardButton.setVisibility(View.VISIBLE);
            cardView.setEnabled(false);
            cardView.setVisibility(View.VISIBLE);
        } else if (user.canCard == 0 && RRStringUtil.isEmpty(user.cardNumber)) {
            addCardButton.setVisibility(View.VISIBLE);
            deleteCardButton.setVisibility(View.GONE);
            cardView.setEnabled(false);
            cardView.setVisibility(View.GONE);
        }
        try {
            // Showing the keyboard is best effort; any failure, for example with no activity
            // attached, is swallowed.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(this.receiptEmailField, 0);
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the stored profile read-only
     */
    @SuppressLint("NewApi")
    public void showReadOnlyProfile() {
        // Restore the normal action bar and hide the keyboard
        restoreViewActionBar();
        // Any payment value other than "sms" checks the card radio, so both "payex" and any other
        // string count as card payment.
        User user = prefsConfig.getUser();
        if (!user.payment.equals("sms")) {
            cardRadio.setChecked(true);
        } else {
            smsRadio.setChecked(true);
        }

        cardRadio.setEnabled(false);
        smsRadio.setEnabled(false);

        //Hides the background of all edittexts.
        if (RR_UIUtils.isJellyBeanOrLater()) {
            newPasswordField.setBackground(null);
            repeatPasswordField.setBackground(null);
            receiptEmailField.setBackground(null);
        } else {
            newPasswordField.setBackgroundDrawable(null);
            receiptEmailField.setBackgroundDrawable(null);
            repeatPasswordField.setBackgroundDrawable(null);
        }
        //set every editText to uneditable
        newPasswordField.setEnabled(false);
        repeatPasswordField.setEnabled(false);
        receiptEmailField.setEnabled(false);
        receiptEmailField.setText(user.receiptEmail);

        addCardButton.setVisibility(View.GONE);
        deleteCardButton.setVisibility(View.GONE);
        cardView.setEnabled(false);

        cardView.setVisibility(View.VISIBLE);
        cardView.setClickable(false);


        // The receipt email set above is shown only if it is a valid address; otherwise the field
        // is emptied so the hint shows.
        if (RRStringUtil.isValidEmail(prefsConfig.getUser().receiptEmail)) {
            receiptEmailField.setText(prefsConfig.getUser().receiptEmail);
        } else {
            receiptEmailField.setHint(R.string.hint_receipt_email);
            receiptEmailField.setText("");
        }

        if (RRStringUtil.isEmpty(user.cardNumber)) {
            cardView.setHint(R.string.hint_card);
            cardView.setText("");
        } else {
            cardView.setText(user.cardNumber);
        }

        // A card number with canCard 0 gets the can_card_text hint; every other case gets the
        // plain card hint.
        if (user.canCard == 0 && !RRStringUtil.isEmpty(user.cardNumber)) {
            cardView.setVisibility(View.VISIBLE);
            cardView.setHint(R.string.can_card_text);
        } else {
            cardView.setHint(R.string.hint_card);
        }
        // Read-only mode has a single password field, and its hint replaces the edit-mode hint.
        repeatPasswordField.setVisibility(View.GONE);
        newPasswordField.setHint(getString(R.string.hint_password));
        if (cardStatusPending) {
            showCardStatus();
        }
    }

    /**
     * Passes when both fields are empty or both are equal. For example, "abc" and "" set an error
     * on both fields and return false, while "" and "" return true with no password change. Old
     * errors are cleared first.
     */
    public boolean validatePasswords() {
        String password = newPasswordField.getText().toString();
        String passwordRepeat = repeatPasswordField.getText().toString();

        newPasswordField.setError(null);
        repeatPasswordField.setError(null);
        boolean result = true;
        if ((!password.isEmpty() || !passwordRepeat.isEmpty()) && !passwordRepeat.equals(password)) {
            newPasswordField.setError(getString(R.string.password_field_error_message));
            repeatPasswordField.setError(getString(R.string.password_field_error_message));
            result = false;
        }
        return result;
    }

    /**
     * An empty receipt email is allowed and passes; only a non-empty, invalid address sets an
     * error and returns false.
     */
    public boolean validateEmail() {
        String receipt = receiptEmailField.getText().toString();
        boolean result = true;
        if (!RRStringUtil.isEmpty( receipt)) {
            if(! RRStringUtil.isValidEmail(receipt)) {
                receiptEmailField.setError(getString(R.string.invalid_emailaddress_error_msg));
                result = false;
            }
        }
        return result;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Discard drops typed passwords and goes back to the stored values without sending
            // anything.
            case R.id.actionbar_discard:
                clearPasswordFields();
                setEditMode(false);
                break;
            case R.id.actionbar_done:
                submitForm();
                break;
            case R.id.button_delete_card:
                // The dialog gets this fragment as target so its OK button can call
                // deleteCardRequest on it.
                DialogFragment deleteCardDialog = new DeleteCardDialogFragment();
                deleteCardDialog.setTargetFragment(this, 0);
                deleteCardDialog.show(getActivity().getSupportFragmentManager(), "delete_card");
                break;
            case R.id.button_add_card:
                // Opens card registration; whatever result it returns is handled by
                // onActivityResult.
                startActivityForResult(new Intent(getActivity(), Activity_Payment_Payex.class), 4096);
                break;
            default:
                break;
        }
    }

    public boolean startPinConfirmation() {
        boolean result = false;
        // When offline, it shows an error and closes the whole activity, and returns false.
        if (!RRConnectionUtil.isNetworkConnected(getActivity())) {
            RRMessage.show(getActivity(), getString(R.string.header_title_error), getString(R.string.connection_failed), null);
            getActivity().finish();
        } else if (validatePasswords() && validateEmail()) {
            // handle password change
            DialogFragment dialog = InputDialog.create(InputDialog.enumDialogType.PINCODE, "", prefsConfig.getPassword());
            dialog.setCancelable(true);
            dialog.setTargetFragment(this, requestCodePin);
            dialog.show(getActivity().getSupportFragmentManager(), "confirm_pin_form");

            // True only when the PIN dialog was actually shown.
            result = true;
        }
        return result;
    }

    @Override
    public void onInputConfirmed(int inputType, String input) {
        // Dialog types are compared by enum ordinal, because the callback passes the type as an
        // int.
        if (InputDialog.enumDialogType.PINCODE.ordinal() == inputType) {
            // user is OK with the pin the user entered.
            try {
                // If hashing throws, the exception is swallowed before the update is sent, so
                // nothing is submitted and the screen stays in edit mode.
                encryptedPassword = RRCryptoUtil.hash(newPasswordField.getText().toString(), 0);
                // Pin user entered is correct, proceed with the change
                submitUserUpdate(prefsConfig.getUsername(), prefsConfig.getPassword());
                setEditMode(false);
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException ignored) {
            }
        } else if (InputDialog.enumDialogType.INPUT.ordinal() == inputType) {
            // An INPUT-type confirmation restarts the whole validate-then-PIN sequence.
            startPinConfirmation();
        }
    }

    @Override
    public void onInputFailed() {
        WrongPasswordDialog dialog = WrongPasswordDialog.newInstance();
        dialog.setCancelable(true);
        dialog.setTargetFragment(this, requestCodeWrongPassword);
        dialog.show(getActivity().getSupportFragmentManager(), "wrong_password");
        // Re-entering edit mode keeps the typed form values so the user can try the PIN again.
        setEditMode(true);
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        // Check that the context is still valid
        if (this.isAdded()) {
            UiHelper.dismissProgressDialog();
            int requestType = request.getRequestType();
            // Type 0 is the user fetch from fetchUserInfo. The edit button it hid is shown again
            // whether or not a user came back.
            if (requestType == 0) {
                if (editMenuItem != null) {
                    editMenuItem.setVisible(true);
                }
                User retreivedUser = resultData.getParcelable("no.dalletro.mobileticket.extras.userAddEditData");
                // A fetch that returns no user shows an error and closes the activity.
                if (retreivedUser == null) {
                    RRMessage.show(getActivity(), getString(R.string.dialog_error_message), getString(R.string.dialog_user_error), null);
                    getActivity().finish();
                } else {
                    User.saveUser(getActivity(), retreivedUser);
                    // Display the ReadOnly information
                    clearPasswordFields();
                    showReadOnlyProfile();
                }

            } else if (requestType == 1) {
                Log.d(logTag, "onRequestFinished");
                // resultData is checked for null before these logs read it.
                if (resultData != null) {
                    Log.d("onRequestFinished", "bundle data not null");
                    Log.d("onRequestFinished", "code = " + resultData.get("no.dalletro.mobileticket.extras.code"));
                    Log.d("onRequestFinished", "data = " + resultData.get("no.dalletro.mobileticket.extras.data"));
                }

                // The change was sent to the web service
                UiHelper.dismissProgressDialog();
                if (resultData != null) {
                    boolean userDataExists = false;
                    // Success needs a returned user plus a missing code or data entry. For
                    // example, with code and data both present, userDataExists stays false and the
                    // error message shows even if a user was also returned.
                    if (resultData.get("no.dalletro.mobileticket.extras.code") == null || resultData.get("no.dalletro.mobileticket.extras.data") == null) {
                        userDataExists = resultData.get("no.dalletro.mobileticket.extras.userAddEditData") != null;
                    }
                    if (userDataExists) {
                        // Store the updated user
                        User.saveUser(getActivity(), (User) resultData.get("no.dalletro.mobileticket.extras.userAddEditData"));
                        RRMessage.show(getActivity(), getString(R.string.update_user_success_message_title), getString(R.string.update_user_success_message_msg), null);
                        setEditMode(false);
                    } else {
                        RRMessage.show(getActivity(), getString(R.string.update_user_error_message_title), getString(R.string.update_user_error_message_msg), null);
                    }
                }
            } else if (requestType == 18) {
                // Only handle the DELETE response
                if (resultData.getInt("no.dalletro.mobileticket.extras.http.method") == NetworkDigestConnection.METHOD_DIGEST_DELETE) {
                    String cardDeleteStatus = resultData.getString("no.dalletro.mobileticket.extras.response");
                    // The response may come as a JSON string. Replacing the quotes with spaces and
                    // trimming turns "\"deleted\"" into "deleted" before the case-insensitive
                    // compare.
                    cardDeleteStatus = cardDeleteStatus.replace('"', ' ').trim();
                    boolean cardDeleted = cardDeleteStatus.equalsIgnoreCase("deleted");
                    if (cardDeleted) {
                        prefs.setPaymentCardNumber("");
                    } else {
                        RRMessage.show(getActivity(), getActivity().getString(R.string.dialog_error_title), getActivity().getString(R.string.an_error_occured_during_card_delete), null);
                    }
                    // The user is fetched again whether or not the delete succeeded, so the view
                    // shows the server's card state.
                    fetchUserInfo(false);
                    setEditMode(false);
                }
            } else if (request.getRequestType() == 12) {

                RRMessage.show(getActivity(), null, getString(R.string.dialog_password_has_been_reset_logout_mail), null);
                AppHelper.logout(getActivity());
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The default message is "canceled", which covers the failed code: that case leaves the
        // message unchanged.
        String message = getActivity().getString(R.string.register_card_response_register_card_canceled);

        // Pick the message for the card registration result
        switch (resultCode) {
            case PaymentProviderConfig.resultCodeOk:
                message = getActivity().getString(R.string.register_card_response_new_card_registered);
                // On success the payment type is stored as "payex" with a card, then the server
                // user is fetched again without a progress dialog.
                prefsConfig.setPaymentType("payex");
                prefsConfig.setPaymentCard(true);
                fetchUserInfo(false);
                setEditMode(false);
                break;
            case PaymentProviderConfig.resultCodeFailed:
                break;
            case PaymentProviderConfig.resultCodeNotOk:
                message = getActivity().getString(R.string.register_card_response_card_not_accepted);
                break;
            case PaymentProviderConfig.resultCodePending:
                message = getActivity().getString(R.string.register_card_response_register_card_denied);
                break;
            case PaymentProviderConfig.resultCodeError:
                message = getActivity().getString(R.string.register_card_response_server_error);
                break;
            case PaymentProviderConfig.resultCodeCanceled:
                message = getActivity().getString(R.string.register_card_response_register_card_canceled);
                break;
            // 0 is Activity.RESULT_CANCELED, returned when the payment activity is closed without
            // setting a result.
            case 0:
                message = getActivity().getString(R.string.register_card_response_register_card_canceled);
                break;
            default:
                message = getActivity().getString(R.string.register_card_response_unknown);
                break;
        }


        UiHelper.dismissProgressDialog();
        RRMessage.show(getActivity(), getString(R.string.toast_title_card), message, null);
    }

    /**
     * Builds a partial user holding only changed fields. Receipt email is set only if entered, the
     * password only if a new one was typed (stored as a hash), and payment always follows the
     * radio: card means "payex", otherwise "sms".
     */
    private User buildUserFromForm() throws NoSuchAlgorithmException, UnsupportedEncodingException {
        User user = new User();

        String receiptEmail = receiptEmailField.getText().toString();
        if (!RRStringUtil.isEmpty( receiptEmail)) {
            user.receiptEmail = receiptEmail;
        }
        if (cardRadio.isChecked()) {
            user.payment = "payex";
        } else {
            user.payment = "sms";
        }
        // In debug builds the chosen payment is also logged and shown as a toast.
        if (AppConfig.isDebug()) {
            Log.d(logTag, "USER PAYMENT: " + user.payment);
            Toast.makeText(getActivity(), "USER PAYMENT: " + user.payment, Toast.LENGTH_SHORT).show();
        }
        if (!RRStringUtil.isEmpty(newPasswordField.getText().toString())) {
            user.password = RRCryptoUtil.hash(newPasswordField.getText().toString(), 0);
        }

        return user;
    }

    private void deleteCardRequest() {

        Log.d("profile", "callDeleteCardWS");
        // Type 18 with the digest DELETE method. onRequestFinished checks the same method value to
        // tell a delete answer from other type 18 answers.
        Request r = new Request(18);
        r.put("no.dalletro.mobileticket.extras.userName", prefsConfig.getUsername());
        r.put("no.dalletro.mobileticket.extras.userPwd", prefsConfig.getPassword());
        r.put("no.dalletro.mobileticket.extras.http.method", NetworkDigestConnection.METHOD_DIGEST_DELETE);
        requestManager.execute(r, this);
        // The request is recorded in pendingRequests as well as executed, like every request this
        // fragment sends.
        pendingRequests.add(r);
        UiHelper.showProgressDialog(getActivity(), null, 0, null, getActivity().getString(R.string.dialog_removing_card), false);
    }

    /**
     * first=true shows a blocking progress dialog while loading. Otherwise any open progress
     * dialog is dismissed at once, and the fetch runs in the background.
     */
    private void fetchUserInfo(boolean first) {

        Log.d("profile", "callUserInfoWS");

        // The edit button stays hidden until the type 0 answer arrives, so editing can't start
        // from stale data.
        if (editMenuItem != null) {
            editMenuItem.setVisible(false);
        }

        Request r = new Request(0);
        r.put("no.dalletro.mobileticket.extras.userName", prefsConfig.getUsername());
        r.put("no.dalletro.mobileticket.extras.userPwd", prefsConfig.getPassword());
        requestManager.execute(r, this);
        pendingRequests.add(r);

        if (first) {
            UiHelper.showProgressDialog(getActivity(), null, 0, getActivity().getString(R.string.my_profile), getActivity().getString(R.string.retreiving_user_data), false);
        } else {
            UiHelper.dismissProgressDialog();
        }
    }

    /**
     * username and password are the stored credentials used for authentication; the form changes
     * go as the getUserData extra.
     */
    private void submitUserUpdate(String username, String password) {
        User userFromForm = null;
        try {
            userFromForm = buildUserFromForm();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Do nothing
        }
        // A null user means hashing failed, so a generic user error is shown and nothing is sent.
        if (userFromForm != null) {
            Request r = new Request(1);
            r.put("no.dalletro.mobileticket.extras.userName", username);
            r.put("no.dalletro.mobileticket.extras.userPwd", password);
            r.put("no.dalletro.mobileticket.extras.getUserData", userFromForm);
            requestManager.execute(r, this);
            pendingRequests.add(r);
            UiHelper.showProgressDialog(getActivity(), this, 0, getString(R.string.please_wait), getActivity().getString(R.string.dialog_message_updating), false);
        } else {
            RRMessage.show(getActivity(), getString(R.string.dialog_error_message), getString(R.string.dialog_user_error), null);
        }
    }

    /**
     * Handles the 'edit' action button click
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_edit:
                setEditMode(true);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public void showEditActionBar() {
        // Null until the options menu has been created
        if (editMenuItem != null) {
            // true asks the host to swap in the done/discard bar; the returned view holds both
            // buttons, whose clicks route to onClick.
            View customNav = actionBarHost.getActionBarView(true);
            FrameLayout done = (FrameLayout) customNav.findViewById(R.id.actionbar_done);
            FrameLayout discard = (FrameLayout) customNav.findViewById(R.id.actionbar_discard);
            done.setOnClickListener(this);
            discard.setOnClickListener(this);
            // Hide the edit button while editing
            editMenuItem.setVisible(false);
        }
    }

    public void restoreViewActionBar() {
        if (editMenuItem != null) {
            editMenuItem.setVisible(true);
            // false asks the host to restore the normal action bar; the returned view is not
            // needed.
            actionBarHost.getActionBarView(false);
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            // getCurrentFocus returns null when nothing has focus; the resulting exception is
            // swallowed, so hiding the keyboard is best effort.
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ignored) {
        }

    }

    /**
     * true enters edit mode, false shows the stored profile read-only. Leaving edit mode never
     * saves anything by itself; saving happens only through submitUserUpdate.
     */
    private void setEditMode(boolean newState) {
        if (newState) {
            enterEditMode();
            showEditActionBar();
        } else {
            showReadOnlyProfile();
        }
    }

    private boolean submitForm() {
        return startPinConfirmation();
    }

    /**
     * Contract the host activity must meet, checked in onAttach.
     */
    public interface initContextualActionBar {
        public View getActionBarView(boolean swapActionBars);
    }

    @SuppressLint("ValidFragment")
    public class DeleteEurobonusDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.delete_eurobonus_card)
                    .setMessage(R.string.are_you_sure_you_want_to_delete_eurobonus_card)
                    .setPositiveButton(R.string.button_label_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            startPinConfirmation();
                        }
                    }
                    )
                    .setNegativeButton(R.string.button_label_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            DeleteEurobonusDialogFragment.this.dismiss();

                        }
                    }
                    )
                    .create();
        }
    }

    // Static, as the fragment manager requires of a fragment it shows; it reaches this page as its target.
    public static class DeleteCardDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // getTargetFragment is cast to this fragment class, so the dialog must be shown with
            // setTargetFragment pointing here, as onClick does.
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.delete_card)
                    .setMessage(R.string.dialog_message_are_you_sure_you_want_to_delete_card)
                    .setPositiveButton(R.string.button_label_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ((Fragment_UserProfileDetails) getTargetFragment()).deleteCardRequest();
                        }
                    }
                    )
                    .setNegativeButton(R.string.button_label_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            DeleteCardDialogFragment.this.dismiss();

                        }
                    }
                    )
                    .create();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hasOptionsMenu();
        // Loads the stored user. With no stored user, it shows an error and finishes the activity.
        prefsConfig = new SharedPrefsConfig(getActivity());
        user = prefsConfig.getUser();
        if (user == null) {
            RRMessage.show(getActivity(), getString(R.string.dialog_error_message), getString(R.string.dialog_user_error), null);
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        layoutInflater = inflater;
        View v = layoutInflater.inflate(R.layout.fragment_userprofile_user_detail, container, false);
        findViews(v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sets the initial radio from the stored payment; as in showReadOnlyProfile, anything but
        // "sms" selects card.
        if (!user.payment.equals("sms")) {
            cardRadio.setChecked(true);
        } else {
            smsRadio.setChecked(true);
        }
        paymentTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radio_card:
                        user.payment = "payex";
                        break;
                    case R.id.radio_sms:
                        user.payment = "sms";
                        break;
                    default:
                        break;
                }
            }
        });
        deleteCardButton.setOnClickListener(this);
        addCardButton.setOnClickListener(this);

    }


    /**
     * The first visible state is always read-only; edit mode starts only from the menu.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showReadOnlyProfile();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.user_profile_fragment_menu, menu);
        editMenuItem = menu.findItem(R.id.action_edit);
        // When offline, the edit button is hidden, since edits need the server.
        if (!RRConnectionUtil.isNetworkConnected(getActivity())) {
            editMenuItem.setVisible(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume fetches the user again without a progress dialog. The edit button shows
        // only while online, though the fetch itself hides it until the answer arrives.
        if (RRConnectionUtil.isNetworkConnected(getActivity())) {

            fetchUserInfo(false);
            if (editMenuItem != null) {
                editMenuItem.setVisible(true);
            }
        } else {
            if (editMenuItem != null) {
                editMenuItem.setVisible(false);
            }
        }

    }

    /**
     * Chooses from canCard and the card number: canCard 0 with no number asks the user to register
     * a card, canCard 0 with a number reports it locked, and any other canCard clears the card
     * error.
     */
    private void showCardStatus() {
        if (prefsConfig.getUser().canCard == 0 && RRStringUtil.isEmpty(prefsConfig.getUser().cardNumber)) {
            RRMessage.show(getActivity(), getActivity().getString(R.string.register_payment_card), getString(R.string.no_paytype_found_register_new), null, RRMessage.STYLE_ERROR);
            cardView.setError(getActivity().getString(R.string.no_paytype_found_register_new));
        } else if (prefsConfig.getUser().canCard == 0) {
            RRMessage.show(getActivity(), getActivity().getString(R.string.dialog_error_title_card_data), getString(R.string.CARD_LOCKED), null, RRMessage.STYLE_ERROR);
            cardView.setError(getActivity().getString(R.string.CARD_LOCKED));
        } else {
            cardView.setError(null);
        }

    }
}
