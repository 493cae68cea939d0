/*
 * Shows a title and a block of conditions text in a cancelable alert dialog with one OK button.
 * Callers use only the static showDialog and dismissDialog methods. showDialog removes any
 * fragment under the dialog tag, puts the transaction on the back stack and shows a new instance;
 * dismissDialog removes that fragment again. Title and text travel in the fragment arguments, so a
 * recreated dialog shows the same content.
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

import no.dalletro.togital.app.R;

public final class ConditionsFragment extends DialogFragment {

    private static final String ARG_TITLE = "contitionsTitle";
    private static final String ARG_CONDITIONS = "conditions";

    /**
     * This tag has the same text as the one in ConnectionErrorDialogFragment, so each showDialog
     * call also removes a shown dialog of that other kind.
     */
    private static final String TAG_CONNECTION_ERROR_DIALOG = "no.dalletro.app.mobilbillett.dialogs.connectionErrorDialog";

    private static ConditionsFragment newInstance(String title, String conditions) {
        ConditionsFragment fragment = new ConditionsFragment();

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CONDITIONS, conditions);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = this.getArguments();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(args.getString(ARG_TITLE));
        builder.setMessage(args.getString(ARG_CONDITIONS));
        builder.setIcon(R.drawable.ic_launcher);

        // Back or a touch outside also closes the dialog; the OK button needs no work of its own
        // because an alert dialog closes itself after a button click.
        this.setCancelable(true);
        builder.setPositiveButton(
                getString(R.string.ok_caption),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {/*ignore; just cancel*/}
                }
        );

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    public static void showDialog(FragmentActivity fragmentActivity, String title, String conditions) {
        FragmentManager fm = fragmentActivity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment prev = fm.findFragmentByTag(TAG_CONNECTION_ERROR_DIALOG);
        if (prev != null) {
            ft.remove(prev);
        }

        // With the transaction on the back stack, Back pops it and the dialog goes away.
        ft.addToBackStack(null);

        DialogFragment newFragment = newInstance(title, conditions);
        newFragment.show(ft, TAG_CONNECTION_ERROR_DIALOG);
    }

    public static void dismissDialog(FragmentActivity fragmentActivity) {
        FragmentManager fm = fragmentActivity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment prev = fm.findFragmentByTag(TAG_CONNECTION_ERROR_DIALOG);
        if (prev != null) {
            ft.remove(prev);
        }
        // Unlike showDialog, this commits without a back stack entry; when no dialog is present,
        // the commit changes nothing.
        ft.commit();
    }

}
