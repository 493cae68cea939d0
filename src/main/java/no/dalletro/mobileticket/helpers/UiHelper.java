/*
 * Static UI utilities shared by the app's screens: one progress dialog held in a static field, a
 * delayed soft-keyboard toggle, and action bar setup. The setup* methods are presets that differ
 * only in the flags they pass to configureActionBar. That method installs the layout's toolbar as
 * the support action bar when none exists, optionally inflates a custom view with an up button,
 * and then applies the display flags. Only AppCompatActivity hosts get an action bar; any other
 * activity makes every setup method return null.
 */
package no.dalletro.mobileticket.helpers;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;

import no.dalletro.mobileticket.dialogs.ProgressDialogFragment;
import no.dalletro.togital.app.R;

public class UiHelper {

    /**
     * Shared by all callers: each show replaces the reference, so dismissProgressDialog closes
     * only the dialog shown most recently.
     */
    public static DialogFragment progressDialog;

    public static void showProgressDialog(FragmentActivity activity, Fragment fragment, int id, String tag, String title, boolean cancelable) {
        if (activity != null) {
            // The target fragment and request id let the dialog report back to the fragment that
            // opened it.
            progressDialog = ProgressDialogFragment.newInstance(tag, title, true);
            progressDialog.setTargetFragment(fragment, id);
            progressDialog.setCancelable(cancelable);
            // Does nothing when activity is null, so progressDialog then still points at any
            // earlier dialog.
            progressDialog.show(activity.getSupportFragmentManager(), "progress");
        }
    }

    public static void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception ex) {

        }
    }

    public static void showKeyboard(final Activity activity, int delay) {
        // The Handler binds to the calling thread's Looper, so this must be called from a thread
        // that has one, normally the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                // toggleSoftInput flips the keyboard state, so it hides the keyboard if it is
                // already showing.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

            }
        }, delay);
    }

    public static ActionBar setupActionBar(Activity activity) {
        // Home-as-up and title on, custom view and logo off.
        return configureActionBar(activity, null, false, true, false, true);
    }

    public static ActionBar setupActionBar(Activity activity, boolean homeAsUp, boolean showHome, boolean useLogo, boolean showTitle) {
        ActionBar actionBar = configureActionBar(activity, null, false, homeAsUp, useLogo, showTitle);
        if (actionBar != null) {
            // Overrides the show-home flag that configureActionBar had set to the value of
            // homeAsUp.
            actionBar.setDisplayShowHomeEnabled(showHome);
        }
        return actionBar;
    }

    public static ActionBar setupPlainActionBar(Activity activity) {
        return configureActionBar(activity, null, false, false, false, true);
    }

    public static ActionBar setupActionBarWithHomeUp(Activity activity, boolean customContent) {
        // Passes false for the up arrow and logo; only the custom content flag comes from the
        // caller.
        return configureActionBar(activity, null, customContent, false, false, true);
    }

    public static ActionBar setupActionBarWithOptions(Activity activity, boolean customContent, boolean showHomeUp, boolean showLogo) {
        return configureActionBar(activity, null, customContent, showHomeUp, showLogo, true);
    }

    public static ActionBar setupActionBarWithAllOptions(Activity activity, boolean customContent, boolean showHomeUp, boolean showLogo, boolean showTitle) {
        return configureActionBar(activity, null, customContent, showHomeUp, showLogo, showTitle);
    }

    public static ActionBar configureActionBar(final Activity activity, View customView, boolean customContent, boolean showHomeUp, boolean showLogo, boolean showTitle) {
        ActionBar actionBar = null;
        if (activity instanceof AppCompatActivity) {
            if (((AppCompatActivity) activity).getSupportActionBar() == null) {
                // Falls back to the layout's R.id.toolbar as the action bar when the theme
                // supplies none.
                Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
                if (toolbar != null) {
                    ((AppCompatActivity) activity).setSupportActionBar(toolbar);
                }
            }

            actionBar = ((AppCompatActivity) activity).getSupportActionBar();

            if (actionBar == null) {
                return null;
            }
        } else {
            return null;
        }

        if (actionBar == null) {
            actionBar = null;
        } else {
            // A custom view is inflated only when custom content is requested and no view is
            // passed in; when a view is passed, it is not installed here.
            if ((customContent) && (customView == null)) {
                actionBar.setDisplayShowCustomEnabled(customContent);
                // setDisplayOptions replaces every display flag with DISPLAY_SHOW_CUSTOM alone;
                // the setters at the end turn the others back on as requested.
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

                View view = customView;

                if (customView == null) {
                    view = activity.getLayoutInflater().inflate(R.layout.actionbar_main_logo_up, null);
                    actionBar.setCustomView(view);

                    if (showHomeUp) {
                        ImageButton imageButton = (ImageButton) view.findViewById(R.id.actionbar_up);
                        imageButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Navigates to the parent activity declared for this activity,
                                // finishing the current one.
                                NavUtils.navigateUpFromSameTask(activity);
                            }
                        });
                    }
                }

                if (showLogo) {
                    // Replaces the custom view just inflated with the logo layout, so the up
                    // button's listener no longer applies.
                    actionBar.setCustomView(R.layout.actionbar_main_logo);
                }
            }

            // These flags are applied on every path, so the booleans passed in decide the final
            // state even when no custom view was set up.
            actionBar.setDisplayUseLogoEnabled(showLogo);
            actionBar.setDisplayShowCustomEnabled(customContent);
            actionBar.setDisplayHomeAsUpEnabled(showHomeUp);
            actionBar.setDisplayShowHomeEnabled(showHomeUp);
            actionBar.setDisplayShowTitleEnabled(showTitle);
        }

        return actionBar;
    }

}
