/*
 * Shows a themed, non-interactive progress dialog with a title and a message that gets "..."
 * appended. It can also finish the host activity when the back key is pressed. newInstance stores
 * the title, the message and the finish flag in the arguments, and onCreateDialog reads them,
 * inflates the layout and installs a key listener that acts on the flag.
 */
package no.dalletro.mobileticket.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import no.dalletro.togital.app.R;

public class ProgressDialogFragment extends DialogFragment {

    public static ProgressDialogFragment newInstance(String title, String message, boolean finishOnCancel) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putBoolean("finishOnCancel", finishOnCancel);
        fragment.setArguments(args);

        return fragment;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog  = new Dialog(getActivity(), R.style.MobileTicketDialogTheme);
        // These defaults survive only when there are no arguments: the title "Info", finishing on
        // back, and the message that the else branch below sets.
        boolean finishOnCancel = true;
        String message = "";
        String title = "Info";

        Bundle args = getArguments();
        if(args != null) {
            // With arguments present, a missing string key gives null and a missing flag gives
            // false.
            message = args.getString("message");
            title = args.getString("title");
            finishOnCancel = args.getBoolean("finishOnCancel");
        }
        else {
            message = "Loading...";
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_custom_progress, null);
        TextView titleView = (TextView) layout.findViewById(R.id.textView_custom_dialog_title);
        TextView messageView = (TextView) layout.findViewById(R.id.textView_custom_dialog_content);
        titleView.setText(title);
        // The ellipsis is always appended, so a message of "Saving" is shown as "Saving...".
        messageView.setText(message + "...");
        dialog.setContentView(layout);
        // Copied into a final local because the anonymous key listener can only capture final
        // variables.
        final boolean finalFinishOnCancel = finishOnCancel;
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // When the flag is set, the back key finishes the host activity. Returning false
                // leaves the key unconsumed, so the dialog's own back handling still runs.
                if (keyCode == KeyEvent.KEYCODE_BACK && finalFinishOnCancel) {
                    getActivity().finish();
                }
                return false;
            }
        });
        return dialog;


    }


}
