/*
 * Shows a fixed wrong-password notice with a forgot-password button and a cancel button, reusing
 * the PIN confirmation layout. onCreate resolves the listener from the target fragment and then
 * from the host activity. onCreateDialog fills the layout with fixed strings and turns its edit
 * field into a multi-line, background-less area that carries the notice text. The forgot-password
 * button notifies the listener and then dismisses, while cancel only dismisses.
 */
package no.dalletro.mobileticket.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import no.dalletro.application.RRLog;
import no.dalletro.togital.app.R;

public class WrongPasswordDialog extends DialogFragment {

    private String tag;

    Button cancelButton;
    Button forgotPasswordButton;
    EditText input;

    private Activity activity;

    private OnForgotPasswordListener listener;

    /**
     * Creates a new in instance of this class
     *
     * @return an instance of this dialog
     */
    public static WrongPasswordDialog newInstance() {
        WrongPasswordDialog inputDialog = new WrongPasswordDialog();
        Bundle args = new Bundle();

        // The arguments bundle stays empty because the dialog takes no parameters.
        inputDialog.setArguments(args);
        return inputDialog;
    }



    public WrongPasswordDialog() {
        // Log tag for the error reports in onCreate.
        tag = "InputDialog";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();

        Bundle args = getArguments();

        try {
            // A target fragment of the wrong type is only logged here, not rethrown, so the
            // listener stays null and the activity is tried next.
            listener = (OnForgotPasswordListener) getTargetFragment();
        }
        catch (ClassCastException e) {
            RRLog.logErrorWithException(tag, "Bad class", e);
        }

        if(listener == null) {
            try {
                listener = (OnForgotPasswordListener) activity;
            }
            catch (ClassCastException e) {
                RRLog.logErrorWithException(tag, "Bad class", e);
                // Only the activity fallback is fatal, so at least one of the target fragment or
                // the activity must implement the interface.
                throw new ClassCastException(activity.toString() + " must implement OnForgotPasswordListener");
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = activity.getLayoutInflater();
        final Dialog dialog = new Dialog(activity, R.style.MobileTicketDialogTheme);

        // This cast requires the layout's root to be a LinearLayout; ResetPasswordDialog inflates
        // the same layout as a plain View.
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_fragment_confirm_pin, null);
        input = (EditText) layout.findViewById(R.id.editText_NewValue);

        TextView title = (TextView) layout.findViewById(R.id.textView_PinConfirmationTitle);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // With a multi-line setting and a transparent background, the edit field displays the
        // notice as plain message text.
        input.setSingleLine(false);
        input.setBackgroundResource(android.R.color.transparent);

        title.setText(R.string.invalid_pin_confirmation_error_msg);
        // The title gets the invalid-PIN message string, and the edit field holds the
        // wrong-password body text.
        input.setText(R.string.you_have_entered_wrong_password);

        forgotPasswordButton = (Button) layout.findViewById(R.id.button_positive);
        // The layout's positive button is relabelled to act as the forgot-password action.
        forgotPasswordButton.setText(R.string.dialog_forgot_password);
        cancelButton = (Button) layout.findViewById(R.id.button_negative);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called before dismiss, so it runs while the dialog is still
                // showing.
                listener.onForgotPassword();
                dialog.dismiss();
            }
        });


        dialog.setContentView(layout);
        return dialog;
    }

    public interface OnForgotPasswordListener {
        public void onForgotPassword();
    }

    public enum enumDialogType {
        PINCODE,
        INPUT
    }
}
