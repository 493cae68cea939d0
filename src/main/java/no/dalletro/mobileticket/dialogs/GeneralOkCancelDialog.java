/*
 * Shows a themed dialog with a title, an HTML-rendered message, an OK button and an optional
 * cancel button, and reports which button was pressed. The two factories store the title, the
 * message and the show-cancel flag in the arguments bundle. onCreate reads these values back and
 * resolves both listeners: it tries the target fragment first and falls back to the host activity.
 * onCreateDialog relies on the activity and the values that onCreate sets, then inflates the
 * layout, fills it and wires each button to notify its listener before dismissing.
 */
package no.dalletro.mobileticket.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import no.dalletro.android.toolbox.RR_UIUtils;
import no.dalletro.application.RRLog;
import no.dalletro.togital.app.R;

public class GeneralOkCancelDialog  extends DialogFragment {


    /**
     * Log tag for the error reports in onCreate, set once in the constructor to the simple class
     * name.
     */
    private String tag;

    private Activity activity;

    private OnGeneralDialogOk okListener;

    private OnGeneralDialogCancel cancelListener;
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_SHOW_CANCEL_BUTTON = "show_cancel_button";

    /**
     * Starts as true, but onCreate overwrites it whenever arguments exist, and Bundle.getBoolean
     * returns false for a missing key, so arguments that lack the flag hide the cancel button.
     */
    boolean showCancelButton = true;
    private String title;
    private String message;
    TextView messageView;
    TextView titleView;
    Button okButton;
    Button cancelButton;

    public GeneralOkCancelDialog() {
        tag = GeneralOkCancelDialog.class.getSimpleName();
    }

    /**
     * Creates a new instance of this class
     * @param title the title of the dialog
     * @param message the message contained in the dialog
     *
     * @return an instance of this dialog
     */
    public static GeneralOkCancelDialog newInstance(String title, String message) {
        GeneralOkCancelDialog generalDialog = new GeneralOkCancelDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        // The two-argument factory always stores true, which makes it the same as the
        // three-argument form called with showCancelButton set to true.
        args.putBoolean(ARG_SHOW_CANCEL_BUTTON, true);
        // The values travel in the arguments bundle rather than in fields so they are restored
        // when the framework recreates the fragment.
        generalDialog.setArguments(args);
        return generalDialog;
    }

    /**
     * Creates a new in instance of this class
     * @param title the dialog title
     * @param message the message content of the dialog
     * @param showCancelButton true to display a cancel button
     *                         false to hide the cancel button
     * @return an instance of this class
     */
    public static GeneralOkCancelDialog newInstance(String title, String message, boolean showCancelButton) {
        GeneralOkCancelDialog generalDialog = new GeneralOkCancelDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putBoolean(ARG_SHOW_CANCEL_BUTTON, showCancelButton);
        generalDialog.setArguments(args);
        return generalDialog;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The cached activity is used later for the inflater, as the fallback listener and in the
        // exception messages.
        activity = getActivity();

        if(args != null) {
            title = args.getString(ARG_TITLE);
            message = args.getString(ARG_MESSAGE);
            showCancelButton =args.getBoolean(ARG_SHOW_CANCEL_BUTTON);
        }

        try {
            // Casting a null target fragment yields null without throwing, so a dialog shown
            // without a target falls through to the activity check below; a non-null target that
            // lacks either interface throws here.
            okListener = (OnGeneralDialogOk) getTargetFragment();
            cancelListener = (OnGeneralDialogCancel) getTargetFragment();
        }
        catch (ClassCastException e) {
            RRLog.logErrorWithException(tag, "Bad class", e);
            throw new ClassCastException(activity.toString() + " must implement OnGeneralDialogOk AND OnGeneralDialogCancel");
        }

        // If either listener is still null, both are taken from the host activity, so the activity
        // must implement both interfaces or creation fails with a ClassCastException instead of
        // failing at click time.
        if(!(okListener != null && cancelListener != null)) {
            try {
                okListener = (OnGeneralDialogOk) activity;
                cancelListener = (OnGeneralDialogCancel) activity;
            }
            catch (ClassCastException e) {
                RRLog.logErrorWithException(tag, "Bad class", e);
                throw new ClassCastException(activity.toString() + " must implement OnGeneralDialogOk AND OnGeneralDialogCancel");
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = activity.getLayoutInflater();
        final Dialog dialog = new Dialog(getActivity(), R.style.MobileTicketDialogTheme);
        // Inflated with no parent and attached as the dialog's content only at the end of the
        // method.
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.dialog_custom_ok_cancel, null);

        titleView = (TextView) layout.findViewById(R.id.textView_custom_dialog_title);
        messageView = (TextView) layout.findViewById(R.id.textView_custom_dialog_content);
        okButton = (Button) layout.findViewById(R.id.button_ok);
        cancelButton = (Button) layout.findViewById(R.id.button_cancel);

        titleView.setText(title);
        // The message goes through the HTML helper, while the title is set as plain text.
        RR_UIUtils.setHtmlText(messageView, message);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs before dismiss, so any work it starts happens while the dialog
                // is still showing.
                okListener.onOk();
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelListener.onCancel();
                dismiss();
            }
        });

        // GONE removes the cancel button from the layout entirely, not just from view.
        if(!showCancelButton)
            cancelButton.setVisibility(View.GONE);

        dialog.setContentView(layout);
        return dialog;
    }

    /**
     * Interface to establish a connection when the OK button is clicked
     */
    public interface OnGeneralDialogOk {
        public void onOk();
    }
    /**
     * Interface to establish a connection when the cancel button is clicked
     */
    public interface OnGeneralDialogCancel {
        public void onCancel();
    }




}
