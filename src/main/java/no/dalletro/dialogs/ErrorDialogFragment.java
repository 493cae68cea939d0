/*
 * Shows error feedback for the app's activities, either as a dialog fragment with a single OK
 * button or as a Crouton banner. handleRequestError turns a failed request into a title and a
 * message. getServerErrorMessage maps the server text from the result Bundle to a localized
 * string, and the status code and request type then choose the title, may replace the message, and
 * decide between dialog and banner. The dialog keeps its title, message and finish and logout
 * flags in its arguments, while the OK and cancel listeners live in fields. Every dialog is shown
 * under one fragment tag, so dismissErrorDialog and the builder can find and remove the current
 * one.
 */
package no.dalletro.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.foxykeep.datadroid.requestmanager.Request;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import no.dalletro.android.toolbox.RR_UIUtils;
import no.dalletro.mobileticket.config.SharedPrefsConfig;
import no.dalletro.mobileticket.data.requestmanager.MobileTicketRequestManager;
import no.dalletro.mobileticket.helpers.AppHelper;
import no.dalletro.mobileticket.toolbox.CrashlyticsManager;
import no.dalletro.mobileticket.ui.Activity_Splash;
import no.dalletro.mobileticket.ui.BaseActivity;
import no.dalletro.togital.app.R;
import no.dalletro.util.RRStringUtil;

public class ErrorDialogFragment extends DialogFragment {

    /**
     * All error dialogs are shown under this tag, so dismissErrorDialog and the builder find them.
     */
    private static final String		FRAGMENT_TAG		= "errorDialog";

    /**
     * Argument keys written by newInstance and read back in onCreateDialog.
     */
    private static final String		KEY_TITLE			= "title";
    private static final String		KEY_MESSAGE			= "message";
    private static final String		KEY_SHOULD_FINISH	= "should_finish";
    private static final String		KEY_LOGOUT_USER		= "logout_user";

    /**
     * The listeners are held in fields, not in the arguments Bundle, so a fragment recreated by
     * the framework has them null; onClick and onCancel check for null before calling them.
     */
    private DialogInterface.OnClickListener okListener;
    private OnCancelListener		        cancelListener;

    // error keywords from server
    public static final String 				INVALID_ACTIVATION		= "invalid activation";
    public static final String				PAYMENT_TYPE_NOT_AVAILABLE  = "Payment type not available";
    public static final String 				EXISTING_USER = "Existing user";
    public static final String 				AUTH_FAILED_INVALID_RESPONSE = "Authentication failed. Not a valid responce.";
    public static final String				AUTH_FAILED_NO_MATCH = "Authentication failed. No match on user:";
    public static final String				NO_SPECIAL_FEE_FOUND = "no valid special fee found";
    public static final String				NO_USER_FOUND = "No user found";
    public static final String				FEE_LIST_PARSE_FAILED = "fee list could not parse json";
    public static final String 				TRANSACTION_REGISTER_FAILED = "Error: Unable to register transaction";
    public static final String 				UNABLE_TO_UPDATE_USER = "unable to update user";
    public static final String 				SALE_PROCESS_FAILED = "Error: Sale process did not succeed";
    public static final String 				UPDATE_NEEDED = "update needed";
    public static final String 				ALREADY_ACTIVATED = "already activated";
    public static final String 				INVALID_ACTIVATION_CODE = "invalid activation";
    public static final String 				UNKNOWN_DEVICE = "unknown device";
    public static final String 				PSWC_BARRED = "pswc_barred";
    public static final String 				PSWC_FAILED = "pswc_failed";
    public static final String 				PSWC_TEMP = "pswc_temp";
    public static final String				PAYMENT_LOCKED = "payment_locked";
    public static final String				SMS_LOCKED = "sms_locked";
    public static final String				CARD_LOCKED = "card_locked";
    public static final String				PX_AGREEMENT = "px_agreement";
    public static final String				PX_AUTOPAY = "px_autopay";

    /**
     * Set by a 401 outside the splash screen: the dialog of that error logs the user out on OK.
     */
    static boolean logoutRequired = false;
    TextView titleView;
    TextView contentView;
    Button okButton;
    Button cancelButton;
    SharedPrefsConfig sharedPrefsConfig;

    /**
     * An interface to notify when dialog was cancelled by the user.
     */
    public interface OnCancelListener {
        void onCancelled();
    }

    /**
     * Static factory method to instantiate a new error dialog.
     */
    public static ErrorDialogFragment newInstance (String title, String message, DialogInterface.OnClickListener clickListener,
                                                   OnCancelListener cancelListener, boolean shouldFinish, boolean logoutUser ) {

        ErrorDialogFragment fragment = new ErrorDialogFragment();
        // okListener is called by the OK button; cancelListener is called from onCancel.
        fragment.okListener = clickListener;
        fragment.cancelListener = cancelListener;

        // Title, message and flags go into the arguments Bundle, which the framework restores with
        // the fragment, so onCreateDialog reads them from there rather than from fields.
        Bundle args = new Bundle();
        args.putString( KEY_TITLE, title );
        args.putString( KEY_MESSAGE, message );
        args.putBoolean(KEY_SHOULD_FINISH, shouldFinish);
        args.putBoolean( KEY_LOGOUT_USER, logoutUser );
        fragment.setArguments( args );

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // A plain Dialog with the app's dialog theme and a custom layout is used instead of an
        // AlertDialog, so the title, message and buttons come from dialog_custom_ok_cancel.
        final Dialog dialog = new Dialog( getActivity(), R.style.MobileTicketDialogTheme );

        RelativeLayout mainLayout = (RelativeLayout) inflater.inflate( R.layout.dialog_custom_ok_cancel, null );

        titleView = (TextView) mainLayout.findViewById( R.id.textView_custom_dialog_title);
        contentView = (TextView) mainLayout.findViewById( R.id.textView_custom_dialog_content);

        okButton = (Button) mainLayout.findViewById( R.id.button_ok );
        cancelButton = (Button) mainLayout.findViewById( R.id.button_cancel );

        // The shared layout also has a cancel button; it is hidden, leaving OK as the only button.
        cancelButton.setVisibility( View.GONE );

        RR_UIUtils.setHtmlText(titleView, args.getString(KEY_TITLE));
        RR_UIUtils.setHtmlText(contentView, args.getString(KEY_MESSAGE));

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed first, then okListener runs with BUTTON_POSITIVE, and
                // only after that is the activity finished or the user logged out.
                dialog.dismiss();
                if (okListener != null) {
                    okListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
                // shouldFinish takes precedence: with both flags set, the activity finishes and no
                // logout happens.
                if (args.getBoolean( KEY_SHOULD_FINISH )) {
                    getActivity().finish();
                } else if (args.getBoolean( KEY_LOGOUT_USER )){
                    AppHelper.logout(getActivity());
                }
            }
        });

        dialog.setContentView( mainLayout );

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs only when the dialog is cancelled, for example by a back press on a cancelable
        // dialog such as the builder's; dialogs from showErrorDialog and handleRequestError are
        // set non-cancelable.
        if ( cancelListener != null ) {
            cancelListener.onCancelled();
        }
    }

    /**
     * Dismisses the error dialog if it exists
     */
    public static void dismissErrorDialog(final FragmentActivity fragmentActivity) {
        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment previousErrorDialog = fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (previousErrorDialog != null) {
            transaction.remove(previousErrorDialog);
        }
        // The transaction is committed even when no dialog was found, in which case it holds no
        // operations.
        transaction.commit();
    }

    /**
     * Shows an error dialog with the specified title and message.
     */
    public static void showErrorDialog(FragmentActivity activity, String title, String message) {
        // With no listeners and shouldFinish false, OK only closes the dialog.
        showErrorDialog (activity, title, message, null, null, false);
    }


    /**
     * Shows an error dialog.
     */
    public static void showErrorDialog (FragmentActivity activity, String title, String message, boolean shouldFinish) {
        showErrorDialog (activity, title, message, null, null, shouldFinish);
    }

    /**
     * Shows an error dialog.
     */
    public static void showErrorDialog (FragmentActivity activity, String title, String message, DialogInterface.OnClickListener clickListener, OnCancelListener cancelListener, boolean shouldFinish) {

        // logoutUser is always false on this path; only handleRequestError passes a logout flag.
        DialogFragment newFragment = newInstance( title, message, clickListener, cancelListener, shouldFinish, false);
        // Non-cancelable, so back presses and outside touches do not close it; the user has to
        // press OK.
        newFragment.setCancelable( false );

        if ( activity != null ) {
            // With a null activity nothing is shown and no error is raised.
            newFragment.show( activity.getSupportFragmentManager(), FRAGMENT_TAG );
        }
    }

    /**
     * Shows an error dialog based on a Request and an http status.
     */
    public static void showRequestError (FragmentActivity activity, MobileTicketRequestManager requestManager, DialogInterface.OnClickListener clickListener, ErrorDialogFragment.OnCancelListener cancelListener, Request request, int httpStatus, boolean shouldFinish) {

        // The Bundle is passed as null, so the server message and error type stay unset and the
        // status code alone drives the result.
        handleRequestError( activity, requestManager, clickListener, cancelListener, request, null, httpStatus, shouldFinish );
    }

    /**
     * Shows an error dialog based on a Request and the returned data.
     */
    public static void showRequestError (FragmentActivity activity, MobileTicketRequestManager requestManager, DialogInterface.OnClickListener clickListener, ErrorDialogFragment.OnCancelListener cancelListener, Request request, Bundle data, boolean shouldFinish) {

        // -999 marks an unset http status
        handleRequestError(activity, requestManager, clickListener, cancelListener, request, data, -999, shouldFinish);
    }

    /**
     * Shows an error dialog based on a Request and Data.
     */
    private static void handleRequestError (FragmentActivity activity, MobileTicketRequestManager requestManager, DialogInterface.OnClickListener clickListener, ErrorDialogFragment.OnCancelListener cancelListener, Request request, Bundle data, int httpStatus, boolean shouldFinish) {

        // showDialog chooses between a dialog and a Crouton banner; a case that turns it off still
        // shows a banner when the title or message is non-empty.
        boolean showDialog = true;
        String title = "";
        String message = "";
        // The static flag is cleared at the start of every call, so a logout requested by an
        // earlier 401 does not carry over to this dialog.
        logoutRequired = false;

        // With a null activity the method does nothing: no dialog, no banner and no Crashlytics
        // log.
        if (activity != null) {

            if (clickListener == null) {
                // The default OK listener finishes the activity when shouldFinish is set; the
                // fragment's own OK handler also finishes in that case, reading the flag from its
                // arguments.
                clickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (shouldFinish) {
                            activity.finish();
                        }
                    }
                };
            }

            if (cancelListener == null) {
                // A no-op listener, so the fragment always gets a non-null cancel listener from
                // this path.
                cancelListener = new ErrorDialogFragment.OnCancelListener() {

                    @Override
                    public void onCancelled() {
                        // Do nothing
                    }
                };
            }

            SharedPrefsConfig prefsConfig = new SharedPrefsConfig(activity);

            int errorType = -1;
            // Only 301 is taken from httpStatus into the switch; any other status becomes -1 and
            // reaches the default case, where httpStatus itself chooses the message. For example,
            // httpStatus 404 for request type 3 gives statusCode -1; in default, errorType is -1
            // and 404 >= -1, so the message is httpstatus_404 under the data error title, shown as
            // a dialog.
            int statusCode = httpStatus == 301 ? httpStatus : -1;
            String serverData = "";

            // In the Bundle path the status code and error type come from the result extras, each
            // -1 when absent, and the server text is mapped to a message before the switch, so
            // most cases only change the title.
            if (data != null) {
                errorType = data.getInt( "com.foxykeep.datadroid.extra.error", -1 );
                statusCode = data.getInt( "no.dalletro.mobileticket.extras.code", -1 );
                // getServerErrorMessage calls replace on this value, so a missing data string
                // falls back to an empty string.
                serverData = data.getString( "no.dalletro.mobileticket.extras.data", "" );
                message = getServerErrorMessage(activity, prefsConfig, serverData);
            }

            // Default title for every case; the cases below override it where needed.
            title = activity.getString(R.string.dialog_error_title_data_error);

            int requestType = request.getRequestType();

            // statusCode holds the Bundle's code in the Bundle path, and 301 or -1 in the http
            // status path.
            switch (statusCode) {

                // Server maintenance
                case 301:
                    // Shows the update prompt instead of an error and returns, so no ErrorDialog
                    // log is written and neither a dialog nor a banner appears.
                    new BaseActivity.OutdatedDialogFragment().show( activity.getSupportFragmentManager(), "updateApplication");
                    return;

                case 400:
                    // BAD REQUEST


                    title = activity.getString(R.string.dialog_error_message);

                    // Only the title depends on the request type; the mapped server message is
                    // kept for all of them.
                    if (requestType == 12) {
                        // Reset password
                        title = activity.getString(R.string.dialog_error_title_user_reset_password_error);

                    } else if (requestType == 8) {
                        // Post ticket
                        title = activity.getString(R.string.dialog_error_title_ticket_purchase_error);

                    } else if (requestType == 9) {
                        // keeps the generic title
                    } else {
                        // Unknown
                        title = activity.getString(R.string.dialog_error_title_ticket_purchase_error);
                    }

                    CrashlyticsManager.logTaggedSafely(1, "BAD_REQUEST 400", message);
                    break;

                case 401:
                    // UNAUTHORIZED


                    title = activity.getString(R.string.dialog_error_title_authentication_error);

                    // Only log out user if not splash screen
                    if (activity instanceof Activity_Splash) {
                        // On the splash screen no dialog is shown, but the title is set, so a
                        // banner with the title and the server message appears and the user is not
                        // logged out.
                        showDialog = false;
                    } else {
                        // The flag is passed to the dialog as logoutUser, so OK logs the user out
                        // unless shouldFinish is also set.
                        logoutRequired = true;
                    }

                    CrashlyticsManager.logTaggedSafely(1, "UNAUTHORIZED 401", "log out user = " + logoutRequired);
                    break;

                case 402:
                    // PAYMENT REQUIRED


                    title = activity.getString(R.string.dialog_error_message);

                    // Only request type 8 replaces the server message with the fixed purchase
                    // error text; other types keep it under the generic title.
                    if (requestType == 8) {
                        // Post ticket
                        title = activity.getString(R.string.dialog_error_title_ticket_purchase_error);
                        message = activity.getString(R.string.dialog_error_ticket_purchase_error_message);
                    }

                    CrashlyticsManager.logTaggedSafely(1, "PAYMENT_REQUIRED 402", message);
                    break;

                case 404:
                    // NOT FOUND



                    if (requestType == 8) {
                        // Post ticket
                        title = activity.getString(R.string.dialog_error_title_ticket_purchase_error);
                        message = activity.getString(R.string.dialog_error_ticket_purchase_error_message);

                    } else if (requestType == 9) {
                        // Of the 404 branches only request type 8 leaves showDialog on; types 9, 1
                        // and all others end as a banner made of their title and the server
                        // message.
                        title = activity.getString(R.string.title_activation);
                        showDialog = false;

                    } else if (requestType == 1) {
                        title = activity.getString(R.string.dialog_error_title);
                        showDialog = false;
                    } else {
                        title = activity.getString(R.string.title_general_error);
                        showDialog = false;
                    }

                    CrashlyticsManager.logTaggedSafely(1, "NOT_FOUND 404", message);
                    break;

                case 406:

                    title = activity.getString(R.string.dialog_error_message);


                    // The fixed purchase error text, used for every request type except 8, which
                    // keeps the server message.
                    String defaultMessage = activity.getString(R.string.dialog_error_ticket_purchase_error_message);

                    if (requestType == 8) {
                        // Post ticket

                        title = activity.getString(R.string.dialog_error_title_ticket_purchase_error);

                        if (!prefsConfig.getPaymentType().equalsIgnoreCase("sms")) {
                        }

                        // message is not null here, so the server message wins over the
                        // default.
                        if (message == null) {
                            message = defaultMessage;
                        }
                    } else {
                        message = defaultMessage;
                    }

                    CrashlyticsManager.logTaggedSafely(1, "NOT_ACCEPTABLE 406", message);
                    break;


                // 409 and 500 keep the data error title and the server message and show a dialog.
                case 409:
                    // CONFLICT
                    CrashlyticsManager.logTaggedSafely(1, "CONFLICT 409", message);
                    break;



                // Server error
                case 500:
                    // INTERNAL SERVER ERROR


                    CrashlyticsManager.logTaggedSafely(1, "INTERNAL_SERVER_ERROR 500", message);

                    break;


                // Server error
                case 501:
                    // NOT IMPLEMENTED


                    // Show crouton
                    showCroutonError(activity, activity.getString(R.string.dialog_error_server_error_message), Style.ALERT);


                    // A 501 shows the server error banner above and, since showDialog stays true,
                    // the error dialog as well.
                    CrashlyticsManager.logTaggedSafely(1, "NOT_IMPLEMENTED 501", message);
                    break;

                // Server error
                case 504:
                    // Gateway timeout



                    if (requestType == 8) {
                        CrashlyticsManager.logTaggedSafely(1, "GATEWAY_TIMEOUT 504", message);
                        // For request type 8, a 504 stops here and shows a dialog with the data
                        // error title and the server message.
                        break;
                    }
                    // other requests fall through to the default handling

                default:
                    // Default error is showed to user based on request
                    if (requestType == 8) {
                        // Post ticket

                        if (requestType == 8) {
                            title = activity.getString(R.string.dialog_error_title_ticket_purchase_error);
                        }

                    } else if (errorType == 2) {
                        // Connection error
                        title = "";
                        message = activity.getString(R.string.dialog_error_connection_error_message);
                        // A connection error becomes a banner; the title is empty, so the banner
                        // text starts with ":" and a line break before the connection message.
                        showDialog = false;

                    } else if (httpStatus >= -1) {
                        // Data not correct
                        message = getHttpErrorMessage(activity, httpStatus);
                        title = activity.getString(R.string.dialog_error_title_data_error);
                    }
                    // In the Bundle path httpStatus is -999, so the last branch never runs, and an
                    // unlisted code keeps the data error title and the server message.
                    break;

            }

            // Written for every handled error that reaches this point, which is every status
            // except 301.
            CrashlyticsManager.logWithoutThrow("ErrorDialog");

            if (showDialog) {

                // logoutRequired can only be true here after a 401 outside the splash screen
                // during this call.
                DialogFragment newFragment = newInstance(title, message, clickListener, cancelListener, shouldFinish, logoutRequired);
                newFragment.setCancelable( false );

                if ( activity != null ) {
                    newFragment.show( activity.getSupportFragmentManager(), FRAGMENT_TAG );
                }

            } else if ((!TextUtils.isEmpty(message) || !TextUtils.isEmpty(title)) && activity != null) {
                // Reached when showDialog is off; if both title and message are empty, nothing is
                // shown. For example, title "X" and message "Y" give the banner text "X:\nY".
                showCroutonError(activity, title + ":\n" + message, Style.ALERT);
            }
        }
    }

    /**
     * Gets the generic error message based on http status code.
     */
    private static String getHttpErrorMessage(Context context, int statusCode) {
        String message = "";

        // Only -1 and 404 have their own texts; any other status, for example 500, gets
        // http_status_default_error_message.
        switch (statusCode) {

            case -1:

                message = context.getString(R.string.dialog_error_connection_error_message);
                break;

            case 404:

                message = context.getString(R.string.httpstatus_404);
                break;

            default:
                message = context.getString(R.string.http_status_default_error_message);

        }

        return message;
    }

    /**
     * Gets the error message based on data returned from server.
     */
    private static String getServerErrorMessage(Context context, SharedPrefsConfig prefsConfig, String serverData) {
        String message = "";

        // Quotes become spaces and the ends are trimmed, so a quoted value matches the keywords:
        // "\"No user found\"" becomes "No user found". Matching ignores case except for the
        // contains check on AUTH_FAILED_NO_MATCH. handleRequestError passes "" when the extra is
        // missing, since a null here would throw.
        serverData = serverData.replace('"', ' ').trim();

        if (INVALID_ACTIVATION.equalsIgnoreCase(serverData)) {
            // Server reported invalid activation.

            message = context.getString(R.string.server_invalid_activation);

        } else if (serverData.equalsIgnoreCase(PAYMENT_TYPE_NOT_AVAILABLE)) {
            // PSWC card

            if (prefsConfig.getUser().canCard == 0 && RRStringUtil.isEmpty(prefsConfig.getUser().cardNumber)) {
                // register new card
                return context.getString(R.string.no_paytype_found_register_new);

            } if (prefsConfig.getUser().canCard == 0 && !RRStringUtil.isEmpty(prefsConfig.getUser().cardNumber)) {
                // card has not been validated
                return context.getString(R.string.CARD_LOCKED);
            }

            // Both checks above return when canCard is 0: without a card number the register text,
            // with one the card locked text; any other canCard falls through to the unknown text.
            message = context.getString(R.string.unknown, "");

        } else if (serverData.equalsIgnoreCase(PSWC_BARRED)) {
            return context.getString(R.string.PSWC_BARRED);

        } else if (serverData.equalsIgnoreCase(PSWC_FAILED)) {
            return context.getString(R.string.PSWC_FAILED);

        } else if (serverData.equalsIgnoreCase(PSWC_TEMP)) {
            return context.getString(R.string.PSWC_TEMP);

        } else if (PAYMENT_LOCKED.equalsIgnoreCase(serverData)) {
            // Payment account locked
            return context.getString(R.string.PAYMENT_LOCKED);

        } else if (SMS_LOCKED.equalsIgnoreCase(serverData)) {
            return context.getString(R.string.SMS_LOCKED);

        } else if (CARD_LOCKED.equalsIgnoreCase(serverData)) {
            return context.getString(R.string.CARD_LOCKED);

        } else if (PX_AGREEMENT.equalsIgnoreCase(serverData)) {
            return context.getString(R.string.PX_AGREEMENT);

        } else if (PX_AUTOPAY.equalsIgnoreCase(serverData)) {
            return context.getString(R.string.PX_AUTOPAY);

        } else if ( EXISTING_USER.equalsIgnoreCase(serverData) ) {
            // user already exists

            return context.getString(R.string.dialog_error_user_exist_error_message);

        } else {

            if ( AUTH_FAILED_INVALID_RESPONSE.equalsIgnoreCase(serverData)) {
                return context.getString(R.string.dialog_error_user_wrong_username_and_or_password);
            } else if ( NO_SPECIAL_FEE_FOUND.equalsIgnoreCase(serverData)) {
                return context.getString(R.string.dialog_error_user_update_discount_code_fail);
            } else if ( NO_USER_FOUND.equalsIgnoreCase(serverData)) {
                return context.getString(R.string.dialog_error_could_not_find_user);
            } else if ( serverData.contains(AUTH_FAILED_NO_MATCH)) {
                // Matched with contains rather than equalsIgnoreCase, so text after the keyword
                // still matches; this check is case-sensitive.
                return context.getString(R.string.dialog_error_wrong_username_password);
            } else if ( FEE_LIST_PARSE_FAILED.equalsIgnoreCase(serverData)) {
                return context.getString(R.string.dialog_error_could_not_get_fees_remove_discount_code);
            } else if ( TRANSACTION_REGISTER_FAILED.equalsIgnoreCase(serverData)) {
                return context.getString(R.string.dialog_error_with_transaction);
            } else if ( UNABLE_TO_UPDATE_USER.equalsIgnoreCase(serverData)) {
                return context.getString(R.string.unable_to_update_user);
            } else if ( SALE_PROCESS_FAILED.equalsIgnoreCase(serverData)) {
                return context.getString(R.string.error_sale_process_did_not_succeed);
            } else if ( UPDATE_NEEDED.equalsIgnoreCase(serverData)) {
                return context.getString(R.string.update_is_necessary);
            } else if ( ALREADY_ACTIVATED.equalsIgnoreCase(serverData)) {
                return context.getString(R.string.ticket_already_activated);
            } else if ( INVALID_ACTIVATION_CODE.equalsIgnoreCase(serverData)) {
                return context.getString(R.string.error_invalid_activation);
            } else if ( UNKNOWN_DEVICE.equalsIgnoreCase(serverData)) {
                return context.getString(R.string.unknown_device);
            }

            // Any text that no branch recognises, including an empty string, yields the unknown
            // text formatted with an empty argument.
            message = context.getString(R.string.unknown, "");
        }

        return message;
    }

    /**
     * Shows an error crouton with the specified message and Style.
     */
    protected static void showCroutonError (Activity activity, String message, Style croutonStyle) {
        // Uses the Crouton library's default configuration; the banner is attached to the given
        // activity.
        Crouton.makeText( activity, message, croutonStyle ).setConfiguration( Configuration.DEFAULT ).show();
    }

    /**
     * Builder that shows an ErrorDialogFragment.
     */
    public static class ErrorDialogFragmentBuilder {
        private FragmentActivity activity;
        private String title;
        private String message;
        private DialogInterface.OnClickListener positiveListener;
        private OnCancelListener cancelListener;

        /**
         * The title defaults to dialog_error_title; the message stays null unless a setMessage
         * call sets it.
         */
        public ErrorDialogFragmentBuilder(FragmentActivity activity) {
            this.activity = activity;
            title = this.activity.getString( R.string.dialog_error_title );
        }

        public ErrorDialogFragmentBuilder setTitle(int titleId) {
            title = this.activity.getString( titleId );
            return this;
        }

        public ErrorDialogFragmentBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public ErrorDialogFragmentBuilder setMessage(int messageId) {
            message = this.activity.getString( messageId );
            return this;
        }

        public ErrorDialogFragmentBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public ErrorDialogFragmentBuilder setPositiveListener(DialogInterface.OnClickListener positiveListener) {
            this.positiveListener = positiveListener;
            return this;
        }

        public ErrorDialogFragmentBuilder setCancelListener(OnCancelListener cancelListener) {
            this.cancelListener = cancelListener;
            return this;
        }

        public void show(boolean shouldFinish) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // The lookup runs before the new dialog is added, so it finds only an earlier one, and
            // that removal goes on the back stack; show commits its own add transaction first, and
            // the removal is committed after it.
            Fragment previousErrorDialog = fragmentManager.findFragmentByTag( FRAGMENT_TAG );
            if (previousErrorDialog != null) {
                transaction.remove( previousErrorDialog );
            }
            transaction.addToBackStack( null );

            // logoutUser is false and setCancelable is not called, so this dialog stays cancelable
            // and a back press reaches cancelListener through onCancel.
            DialogFragment newFragment = newInstance(title, message, positiveListener, cancelListener, shouldFinish, false);
            newFragment.show( fragmentManager, FRAGMENT_TAG );
            transaction.commit();
        }
    }

}
