/*
 * Asks for an e-mail address or phone number, prefilled with a given value, and hands the accepted
 * entry to a listener. newInstance stores the reset type and the prefill in the arguments.
 * onCreate picks the title from the type and resolves the listener, taking the target fragment
 * first and then the host activity. onCreateDialog chooses the hint and keyboard by whether the
 * prefill looks like an e-mail address, and it validates the text when the positive button is
 * pressed. The negative button only hides the keyboard and closes the dialog.
 */
package no.dalletro.mobileticket.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import no.dalletro.android.toolbox.RR_StringUtil;
import no.dalletro.application.RRLog;
import no.dalletro.togital.app.R;
import no.dalletro.util.RRStringUtil;

public class ResetPasswordDialog extends DialogFragment {

    /**
     * Log tag for the error reports in onCreate.
     */
    private String tag;

    Button resetButtonUnused;
    Button confirmButton;
    EditText pinEditText;
    TextView titleView;

    private Activity activity;

    private OnSendResetPassword listener;
    private static final String ARG_USERNAME = "username";
    private static final String ARG_TYPE = "type";
    private String username;
    private String title;

    // 8201 is the reset password type, anything else resets the PIN code
    private int type = 8201;

    public ResetPasswordDialog() {
        tag = ResetPasswordDialog.class.getSimpleName();
    }

    /**
     * Creates a new in instance of this class
     * @param type the kind of reset this dialog asks for
     * @param value the username to prefill
     *
     * @return an instance of this dialog
     */
    public static ResetPasswordDialog newInstance(int type, String value) {
        ResetPasswordDialog confirmPinDialog = new ResetPasswordDialog();
        Bundle args = new Bundle();
        args.putString(ARG_USERNAME, value);
        args.putInt(ARG_TYPE, type);
        confirmPinDialog.setArguments(args);
        return confirmPinDialog;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();

        Bundle args = getArguments();
        if(args != null) {
            username = args.getString(ARG_USERNAME);
            // getInt returns 0 for a missing key, so arguments without a type select the PIN code
            // title.
            type = args.getInt(ARG_TYPE);
        }

        if(type == 8201) {
            title = getString(R.string.dialog_title_reset_passord);
        }
        else {
            title = getString(R.string.dialog_title_reset_pin_code);
        }

        try {
            // A null target fragment casts to null without throwing and is caught by the null
            // check below; a target of the wrong type throws here.
            listener = (OnSendResetPassword) getTargetFragment();
        }
        catch (ClassCastException e) {
            RRLog.logErrorWithException(tag, "Bad class", e);
            throw new ClassCastException(activity.toString() + " must implement OnSendResetPassword");
        }

        // The host activity is the fallback listener and must implement the interface, or creation
        // fails.
        if(listener == null) {
            try {
                listener = (OnSendResetPassword) activity;
            }
            catch (ClassCastException e) {
                RRLog.logErrorWithException(tag, "Bad class", e);
                throw new ClassCastException(activity.toString() + " must implement OnSendResetPassword");
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = activity.getLayoutInflater();
        final Dialog dialog = new Dialog(activity, R.style.MobileTicketDialogTheme);

        View layout = inflater.inflate(R.layout.dialog_fragment_confirm_pin, null);

        titleView = (TextView) layout.findViewById(R.id.textView_PinConfirmationTitle);
        titleView.setText(title);
        pinEditText = ((EditText) layout.findViewById(R.id.editText_NewValue));
        pinEditText.setText(username);
        // The prefill decides the keyboard. A value matching the e-mail pattern gets the e-mail
        // hint and input type, and anything else, such as a phone number or an empty value, gets
        // the phone keyboard.
        if(!RR_StringUtil.matchesEmailPattern((CharSequence) username)) {
            // result is not used, anything that is not an e-mail gets the phone hint
            RR_StringUtil.isPhoneNumber((CharSequence) username);
            pinEditText.setHint(R.string.dialog_reset_pwd_pin_username_hint_phone);
            pinEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        else {
            pinEditText.setHint(R.string.dialog_reset_pwd_pin_username_hint);
            // Text class with the email address variation.
            pinEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }

        confirmButton = (Button) layout.findViewById(R.id.button_positive);
        resetButtonUnused = (Button) layout.findViewById(R.id.button_negative);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Checks run in order: empty first, then format. Each failure is shown inline
                // through setError, and the dialog stays open.
                if(RRStringUtil.isEmpty(pinEditText.getText().toString())) {
                    pinEditText.setError(getString(R.string.error_field_must_not_be_empty));
                }
                else {
                    // A valid e-mail address or phone number is accepted
                    if(!RRStringUtil.isValidEmail(pinEditText.getText().toString()) && !RRStringUtil.isPhoneNumber(pinEditText.getText().toString())) {

                        // The invalid-mobile message is formatted with the phone hint in
                        // parentheses as its argument.
                        String e = getString(R.string.error_invalid_mobile_number, "(" + getString(R.string.hint_your_phone) + ")");
                        pinEditText.setError(e);
                    }
                    else {


                        // The keyboard is hidden through the focused view's window token, which
                        // needs the dialog to have a focused view at this point.
                        imm.hideSoftInputFromWindow(getDialog().getCurrentFocus().getWindowToken(),
                                0);
                        // Sends the current field text, so edits to the prefilled value are what
                        // the listener receives.
                        listener.onSend(pinEditText.getText().toString());
                        dialog.dismiss();
                    }
                }
            }
        });

        // Closes without calling the listener.
        resetButtonUnused.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getDialog().getCurrentFocus().getWindowToken(),
                    0);
                dialog.dismiss();
            }
        });


        dialog.setContentView(layout);
        return dialog;
    }

    /**
     * Implemented by the target fragment or the host activity, and called once with the text that
     * passed validation.
     */
    public interface OnSendResetPassword {

        void onSend(String data);
    }

}
