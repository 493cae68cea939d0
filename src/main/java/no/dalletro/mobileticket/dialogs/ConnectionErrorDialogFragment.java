/*
 * Shows a connection error alert for a failed DataDroid Request and reports the user's choice to a
 * ConnectionErrorDialogListener. Retry calls onRetry; the Cancel button, and any cancel by Back or
 * an outside touch, calls onCancelled, each time with the same request. The static showDialog
 * replaces any fragment under the tag and shows a new instance, and dismissDialog removes it.
 * After the fragment is recreated, onCreateDialog rebuilds the listener and the request from the
 * target fragment and the arguments.
 */
package no.dalletro.mobileticket.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.foxykeep.datadroid.requestmanager.Request;

import no.dalletro.togital.app.R;

public final class ConnectionErrorDialogFragment extends DialogFragment {

    public interface ConnectionErrorDialogListener {
        void onRetry(Request request);
        void onCancelled(Request request);
    }

    private static final String TAG_CONNECTION_ERROR_DIALOG = "no.dalletro.app.mobilbillett.dialogs.connectionErrorDialog";

    /**
     * The request is also kept in the arguments, and a listener fragment as the target fragment,
     * so that both are found again after the fragment is recreated.
     */
    private ConnectionErrorDialogListener listener;
    private Request request;

    /**
     * The fields are set directly for the first showing, while the arguments and the target
     * fragment are what survive recreation. A listener that is not a Fragment is kept only in the
     * field.
     */
    private static ConnectionErrorDialogFragment newInstance(Request r, ConnectionErrorDialogListener listener) {
        ConnectionErrorDialogFragment fragment = new ConnectionErrorDialogFragment();
        fragment.listener = listener;
        fragment.request = r;
        Bundle args = new Bundle();
        args.putParcelable("request", r);
        fragment.setArguments(args);
        if (listener instanceof Fragment) {
            fragment.setTargetFragment((Fragment) listener, 0);
        }

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The listener field is null only when the fragment was built without newInstance, as on
        // recreation. If the target does not implement the interface, both fields stay null, and
        // the buttons just close the dialog because each callback checks for null.
        if (listener == null && getTargetFragment() instanceof ConnectionErrorDialogListener) {
            listener = (ConnectionErrorDialogListener) getTargetFragment();
            request = getArguments().getParcelable("request");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.dialog_error_title_connection_error);
        builder.setMessage(R.string.dialog_error_connection_error_message);
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        this.setCancelable(true);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onCancelled(request);
                }
            }
        });
        builder.setPositiveButton("Retry",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onRetry(request);
                        }
                    }
                }
        );
        return builder.create();
    }

    /**
     * A cancel by Back or an outside touch arrives here rather than in the button listeners, which
     * is why onCancelled is called from both places.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancelled(request);
        }
    }

    public static void showDialog(FragmentActivity fragmentActivity, Request r,
            ConnectionErrorDialogListener listener) {
        // Create the fragment and show it as a dialog.
        FragmentManager fm = fragmentActivity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment prev = fm.findFragmentByTag(TAG_CONNECTION_ERROR_DIALOG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // newInstance is private, so this method is the only place the class creates a dialog and
        // sets its listener.
        DialogFragment newFragment = ConnectionErrorDialogFragment.newInstance(r, listener);
        newFragment.show(ft, TAG_CONNECTION_ERROR_DIALOG);

    }

    public static void dismissDialog(FragmentActivity fragmentActivity) {
        FragmentManager fm = fragmentActivity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment prev = fm.findFragmentByTag(TAG_CONNECTION_ERROR_DIALOG);
        if (prev != null) {
            ft.remove(prev);
        }
        // Only the removal is committed, with no back stack entry.
        ft.commit();
    }

}
