/*
 * Runs the welcome screen, which at startup either goes straight to the main screen or shows the
 * new-user, login and preview actions. When the app isn't ready, two polling runnables share the
 * main-thread handler and the counters: retryRunnable waits for the
 * data to load, and readyCheckRunnable waits for checkAppReady to pass after a login or the setup
 * wizard. Login comes back as an activity result under request code 48, which sends a type-13
 * request whose answer arrives in onRequestFinished. cancelPendingChecks stops the loops, onPause
 * calls it for both runnables.
 */
package no.dalletro.mobileticket.ui;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;

import de.keyboardsurfer.android.widget.crouton.Style;

import io.fabric.sdk.android.Fabric;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import no.dalletro.application.RRLog;
import no.dalletro.mobileticket.config.AppConfig;
import no.dalletro.mobileticket.data.model.User;
import no.dalletro.mobileticket.data.provider.MobileTicketContent;
import no.dalletro.mobileticket.data.requestmanager.MobileTicketRequestFactory;
import no.dalletro.mobileticket.toolbox.CrashlyticsManager;
import no.dalletro.mobileticket.wizard.WizardMainActivity;
import no.dalletro.togital.app.R;
import no.dalletro.util.RRAppData;
import no.dalletro.util.RRConnectionUtil;
import no.dalletro.util.RRCryptoUtil;
import no.dalletro.util.RRDeviceData;
import no.dalletro.util.RRUUIDManager;

/**
 * Handles its own button clicks, permission results and request-manager callbacks; the request
 * callbacks act only on requests held in the inherited pendingRequests.
 */
public class Activity_Splash extends BaseActivity  implements ActivityCompat.OnRequestPermissionsResultCallback,
        View.OnClickListener,RequestManager.RequestListener{

    /**
     * Request code checked in onRequestPermissionsResult; only a grant under it loads the device
     * data on API 23 and later.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Request code for the setup wizard; onActivityResult tells it apart from the login result,
     * which uses 48.
     */
    private static final int WIZARD_REQUEST_CODE = 128;
    /**
     * Current user, filled from the login response, the wizard result or the stored prefs in
     * checkAppReady; checkAppReady needs it non-null before it reports the app ready.
     */
    private User user;
    private View progressBar;
    /**
     * Login name from the login result, with email first and phone as fallback. After the wizard
     * returns RESULT_FIRST_USER it is prefilled with the contact phone, and it is passed back into
     * the login activity.
     */
    private String loginUser;
    private String loginPassword;
    private String phonePrompt;
    private String forgotPinPrompt;
    private View newUserButton;
    private View loginButton;
    private View previewView;
    private TextView forgotPasswordView;
    final String TAG = Activity_Splash.class.getSimpleName();
    /**
     * Defaults to true; it is overwritten by the login result's remember flag and set to true
     * again after a successful wizard.
     */
    private boolean rememberLogin=true;
    boolean dataLoaded=true;
    /**
     * Built while the activity is constructed on the main thread, so delayed posts from either
     * runnable run on the main looper, where they touch the views.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());
        CrashlyticsManager.flush(this);
        // Below API 23 there is no runtime permission, so the device data loads at once; on newer
        // versions it waits for a granted result in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT < 23){
            loadDeviceData();
        }

        // A ready app skips the welcome layout entirely, and none of the views below are set up.
        if (checkAppReady(sharedPrefs.isDataSaved())) {

            openMain();
        }else

        {

            setContentView(R.layout.activity_welcome_screen);
            if (getSupportActionBar() != null)
                getSupportActionBar().hide();
            newUserButton = findViewById(R.id.button_new_user);
            loginButton =  findViewById(R.id.button_login);
            previewView = findViewById(R.id.textView_Preview);
            previewView.setOnClickListener(this);

            forgotPasswordView = (TextView) findViewById(R.id.textView_forgotten_password);
            forgotPasswordView.setOnClickListener(this);



            phonePrompt = getString(R.string.prompt_phone_number);
            forgotPinPrompt = getString(R.string.action_forgot_pin_code);

            if (forgotPasswordView != null) {
                forgotPasswordView.setText(forgotPinPrompt);
                // The forgot-PIN link is hidden for users who haven't registered.
                if (!sharedPrefs.hasCredentials()) {
                    forgotPasswordView.setVisibility(View.GONE);
                }
            }
            newUserButton.setOnClickListener(this);
            loginButton.setOnClickListener(this);


        // The version label is best-effort: any failure while loading package info or finding the
        // view leaves the label as laid out.
        try {
            RRAppData.loadPackageInfo(this);
            ((TextView) findViewById(R.id.Info_about_message)).setText(RRAppData.appLabel  + " versjon: "+RRAppData.versionName + " (WS.3)");
        }  catch (Exception e) {
            // Skip
        }
            // When ticket data isn't stored and AppConfig.App.appNameKey() is true, every row
            // behind CONTENT_URI is deleted, because a null selection matches all rows.
            dataLoaded = sharedPrefs.getTickets();
            if(!dataLoaded && AppConfig.App.appNameKey()) {
                ContentResolver cr = getContentResolver();
                cr.delete(MobileTicketContent.DBticket.CONTENT_URI, null, null);

            }

            // Data that isn't loaded starts the retry loop, which shows the spinner; loaded data
            // shows the buttons right away.
            if(!sharedPrefs.isDataSaved()) runAndSchedule(retryRunnable);
            else setLoadingState(false);

        }



    }



    /**
     * Counts every call in checkCount. While feedDone is false and fewer than 30 checks have run,
     * it starts AsyncTaskCheckData and reports not ready. Otherwise it loads the stored user if
     * needed and passes in one of two cases: a logged-in user with loaded user data, or a user
     * whose crypto key checks out. Both cases also need a registered user and finished setup. A
     * true result resets checkCount and cancels pending readyCheckRunnable posts.
     */
    private boolean checkAppReady(boolean feedDone) {

        boolean appReady = false;
        checkCount++;
        if(AppConfig.verboseDebug() && !isFinishing()) {
            RRLog.logDebug("APP_READY","Checked app ready Re-tries:- " + checkCount) ;
            Toast.makeText(this,"Re tries:- " + retryCount,Toast.LENGTH_SHORT).show();
        }
        // For example, on the 10th call with data not yet loaded, only the background check starts
        // and appReady stays false. From the 30th call on, the readiness branch runs even without
        // loaded data.
        if( !feedDone && checkCount<30) new AsyncTaskCheckData().execute(checkingData);

        else {
            if (user == null && sharedPrefs.hasCredentials()) {
                user = sharedPrefs.getUser();
            }
            if (sharedPrefs.isLoggedIn() && (user != null) && sharedPrefs.getUserFlag() && sharedPrefs.hasCredentials() && sharedPrefs.isDataSaved()) {
                appReady = true;
            } else if ((user != null) && checkCryptoKey() && sharedPrefs.isDataSaved() && sharedPrefs.hasCredentials()) {
                appReady = true;

            } else {
                appReady = false;
            }
        }


        // On the 31st call since the last reset, the security error shows and appReady is forced
        // to true, so callers open the main screen instead of polling on.
        if(checkCount>30) {
            showSecurityError();
            appReady = true;
        }
        cancelPendingChecks(appReady, readyCheckRunnable);

        return appReady;
    }

    int retryCount=0;
    /** Retries until the data is loaded, giving up after too many attempts. */
    Runnable retryRunnable =new Runnable() {
        @Override
        public void run() {
            // On the 12th retry it logs (unless verboseDebug is on) and calls checkSetupState
            // once, then keeps polling.
            if(retryCount == 12) {
                if(!AppConfig.verboseDebug())
                CrashlyticsManager.logWithoutThrow("Checking data - Do Retry loading data");
                checkSetupState();
            }
            // When retryCount reaches 19, the counter resets, polling stops and the security
            // error shows: after 19 five-second waits in one chain of posts, about 95 seconds.
            if (retryCount > 18) {
                    retryCount = 0;
                // Abort - to many retres
                    cancelPendingChecks(true, this);
                    showSecurityError();
                    setLoadingState(false);
                }
            else if(!sharedPrefs.isDataSaved()) {
                // Each run with data still missing counts one retry, shows the spinner and reposts
                // itself 5 seconds later.
                retryCount++;
                if(AppConfig.verboseDebug()) {
                    RRLog.logDebug("APP_READY","Checked data Re-tries:- " + retryCount) ;
                    Toast.makeText(Activity_Splash.this,"Re tries:- " + retryCount,Toast.LENGTH_SHORT).show();
                }
                    handler.postDelayed(retryRunnable, 5 * 1000);
                    setLoadingState(true);

            } else {
            // OK
                setLoadingState(false);
                // Loaded data ends the loop; passing true also resets checkCount.
                cancelPendingChecks(true, this);
            }
        }
    };

    /**
     * checkCount is shared with checkAppReady and reset on every ready result; waitCount limits
     * readyCheckRunnable only.
     */
    int checkCount=0;
    int waitCount=0;
    /** Polls until the app is ready, then opens the main screen. */
    Runnable readyCheckRunnable =new Runnable() {
        @Override
        public void run() {
                // checkAppReady usually ends the loop first, because it returns true by itself on
                // its 31st call. The waitCount limit of 61 two-second waits, about 122 seconds, is
                // reached only if checkCount is reset meanwhile, for example when retryRunnable
                // ends.
                if (!checkAppReady(sharedPrefs.isDataSaved())) {
                    setLoadingState(true);
                    if (waitCount > 60) {
                        waitCount = 0;
                        cancelPendingChecks(true, this);
                        showSecurityError();
                setLoadingState(false);

                    } else {
                    waitCount++;
                    handler.postDelayed(readyCheckRunnable, 2 * 1000);
                }
            } else {
                setLoadingState(false);
                openMain();
            }


        }
    };

    /**
     * Acts only on requests this screen put into pendingRequests, and always removes them
     * afterwards. Type 13 is the login request sent from onActivityResult: the returned user's
     * credentials are saved, the remember flag is applied and the logged-out flag is cleared. The
     * app then either opens the main screen or polls with readyCheckRunnable. Other request types
     * keep the spinner up while data is still loading, and the base class handles them.
     */
    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        Log.d(TAG, "onRequestFinished");
        if (pendingRequests.contains(request)) {
            if (request.getRequestType() == 13) {
                CrashlyticsManager.logMessage("Welcome Activity - on Request Finished: REQUEST_TYPE_USER_LOGIN");
                user = resultData.getParcelable("no.dalletro.mobileticket.extras.userAddEditData");
                    CrashlyticsManager.setBoolean("Is Data Loaded at Login",sharedPrefs.isDataSaved());

                if (user != null) {
                    // Only a non-null user updates the stored credentials; a null one still
                    // reaches the ready check, which then depends on the stored user.
                    sharedPrefs.saveCredentials(user.password, user.phone, user.contactPhone);
                    //Set user  info for crash logging purposes
                    CrashlyticsManager.setUserInfo(RRUUIDManager.getDeviceIdHash(this),user.email,user.contactPhone);

                    sharedPrefs.setRemember(rememberLogin);
                    sharedPrefs.setLoggedOut(false);
                }

                if(checkAppReady(sharedPrefs.isDataSaved())) {
                    openMain();
                    setLoadingState(false);
                } else {
                    setLoadingState(true);
                    runAndSchedule(readyCheckRunnable);

                }


            } else {

                setLoadingState(!sharedPrefs.isDataSaved());
                CrashlyticsManager.logMessageSafely("Welcome Activity - on Request Finished: CALL TO SUPER");
                super.onRequestFinished(request, resultData);
            }
            pendingRequests.remove(request);
        }
    }

    /**
     * Runs the given check once right away, on the main thread; it posts its follow-up runs to the
     * handler.
     *
     * @param command the runnable task
     */
    void runAndSchedule(Runnable command) {
        command.run();
    }

    /**
     * Cancels the current task and all following attempts..
     *
     * @param appReady         the params to determine whether this is last (succesful) attempt or not
     * @param relevantCallback the relevant callback, that it will cancel.
     */
    void cancelPendingChecks(boolean appReady, Runnable relevantCallback) {
        // A false appReady does nothing and leaves polling and counters untouched.
        if (appReady) {   // last attempt - no more
            checkCount = 0; // re-Init counter

                handler.removeCallbacks(relevantCallback);

        }
    }

    @Override
    public void onRequestConnectionError(Request request, int resultCode) {
        // After a connection error the spinner stays only while setup is unfinished, and the
        // request is dropped from pendingRequests.
        setLoadingState(!sharedPrefs.isDataSaved());

        super.onRequestConnectionError(request, resultCode);
        if (pendingRequests.contains(request)) {
            pendingRequests.remove(request);
        }

    }

    @Override
    public void onRequestCustomError(Request request, Bundle data) {
        setLoadingState(!sharedPrefs.isDataSaved());

        super.onRequestCustomError(request, data);
        if (pendingRequests.contains(request)) {
            pendingRequests.remove((request));
        }


    }

    private void openLogin() {
        // Opens LoginActivity with the remember flag and the last login name; its result comes
        // back in onActivityResult under request code 48.
        startActivityForResult(LoginActivity.createIntent(this, rememberLogin, false, false, loginUser), LoginActivity.REQUEST_CODE);
    }


    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_new_user:
                // New-user and login both need a network connection; without one a crouton reports
                // the failure and nothing starts. Starting either resets retryCount, so later
                // polling gets its full 19 retries.
                if (RRConnectionUtil.isNetworkConnected(this)) {
                    retryCount=0; // reset retries
                    Intent intent = new Intent(this, WizardMainActivity.class);
                    startActivityForResult(intent, WIZARD_REQUEST_CODE);
                } else {
                    this.showCrouton(getString(R.string.connection_failed), Style.ALERT);

                }
                break;
            case R.id.button_login:
                if (RRConnectionUtil.isNetworkConnected(this)) {
                    retryCount=0; // reset retries
                    openLogin();
                } else {
                    this.showCrouton(getString(R.string.connection_failed), Style.ALERT);
                }
                break;
            case R.id.textView_forgotten_password:
                onForgotPassword();
                break;

            case R.id.textView_Preview:
                // With preview enabled, a placeholder user with fixed field values is saved and
                // the main screen opens without any server call.
                if (AppConfig.PREVIEW_ENABLED) {
                    User user = new User();
                    user.email = "test";
                    user.receiptEmail = "test";
                    user.contactPhone = "test";
                    user.phone = "test";
                    user.password = "test";

                    sharedPrefs.saveUser(user);
                    openMain();
                }
        }

    }

    /**
     * Does nothing once the activity is finishing. Loading shows the spinner and hides every
     * action; idle shows the buttons and the forgot-PIN link, and shows the preview link only when
     * PREVIEW_ENABLED is set. It relies on the views found in onCreate's not-ready branch.
     */
    public void setLoadingState(boolean isLoading) {
        if(!isFinishing()) {
        progressBar = findViewById(R.id.progressBar);
        if (isLoading) {
            progressBar.setVisibility(View.VISIBLE);
            newUserButton.setVisibility(View.INVISIBLE);
            loginButton.setVisibility(View.INVISIBLE);
            previewView.setVisibility(View.INVISIBLE);
            forgotPasswordView.setVisibility(View.INVISIBLE);

        } else {

            progressBar.setVisibility(View.GONE);
            newUserButton.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.VISIBLE);
            if (AppConfig.PREVIEW_ENABLED )
                previewView.setVisibility(View.VISIBLE);

            // As in onCreate, only registered users get the forgot-PIN link.
            forgotPasswordView.setVisibility(sharedPrefs.hasCredentials() ? View.VISIBLE : View.GONE);

        }
       }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful login result starts the type-13 request; the answer arrives in
        // onRequestFinished.
        if (requestCode == LoginActivity.REQUEST_CODE && resultCode == RESULT_OK) {
            setLoadingState(true);
            // Email is preferred; the phone extra is used only when no email came back.
            loginUser = data.getStringExtra("no.dalletro.android.authenticator.extra.EMAIL");
            if (loginUser == null) {
                loginUser = data.getStringExtra("no.dalletro.android.authenticator.extra.PHONE");
            }
            // The PIN arrives as typed; its hash is the password the server and the app keep.
            loginPassword = RRCryptoUtil.hashString(data.getStringExtra("no.dalletro.android.authenticator.extra.EXTRA_PASSWORD"));
            rememberLogin = data.getBooleanExtra("no.dalletro.android.authenticator.extra.EXTRA_REMEMBER", true);
         /*
         *
         * Http login request
         */
        RRLog.logDebug(TAG,"callLoginUserWS");
            Request r = MobileTicketRequestFactory.createType13();
            r.put("no.dalletro.mobileticket.extras.userName", loginUser);
            r.put("no.dalletro.mobileticket.extras.userPwd", loginPassword);
            // Only whether the user and password are empty is logged, never their values.
            CrashlyticsManager.logMessage("EXTRAS : USR = " + TextUtils.isEmpty(loginUser) + " - PWD = " + TextUtils.isEmpty(loginPassword) );

            CrashlyticsManager.logWithoutThrow("Welcome Activity - on Request Start - login");
            sendRequest(r);

        }

        // RESULT_OK means a new user was set up, so the app checks readiness. RESULT_FIRST_USER
        // prefills the login name with the contact phone, disables the new-user button and returns
        // without calling the base class.
        if (requestCode == WIZARD_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                user = data.getParcelableExtra("no.dalletro.mobileticket.extras.userAddEditData");
                rememberLogin=true;
                sharedPrefs.setRemember(rememberLogin);

                if(checkAppReady(sharedPrefs.isDataSaved())) {
                    openMain();
                } else {
                    runAndSchedule(readyCheckRunnable);
                }


            } else if (resultCode == RESULT_FIRST_USER) {
                user = data.getParcelableExtra("no.dalletro.mobileticket.extras.userAddEditData");
                if (user != null) {
                    loginUser = user.contactPhone;

                }
                newUserButton.setEnabled(false);
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onPause() {
        // Cancel current pending checks
        cancelPendingChecks(true, readyCheckRunnable);
        // Both loops stop on pause, and each call also resets checkCount.
        cancelPendingChecks(true, retryRunnable);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Picks the data polling and the ready check up again when they were still waiting with the
        // spinner shown.
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            if (!sharedPrefs.isDataSaved()) {
                handler.removeCallbacks(retryRunnable);
                handler.postDelayed(retryRunnable, 5 * 1000);
            }
            if (waitCount > 0) {
                handler.removeCallbacks(readyCheckRunnable);
                handler.postDelayed(readyCheckRunnable, 2 * 1000);
            }
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE : {
                // An empty result array, as when the request is cancelled, counts as denied.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadDeviceData();

                }
                break;
            }
            default: {

            }
        }
    }

    /**
     * Loads package info and device data from the application context; hash or encoding failures
     * are logged to logcat and Crashlytics and otherwise ignored.
     */
    private void loadDeviceData() {
        RRAppData.loadPackageInfo(this.getApplicationContext());
        try {
            RRDeviceData.populateDeviceData(this.getApplicationContext());
        } catch (NoSuchAlgorithmException e) {
            String message =  "onCreate: populateDeviceDataException: " + e.getMessage() + "\n " + Log.getStackTraceString(e);
            Log.d(TAG, message);
            Crashlytics.logException(e);
        } catch (UnsupportedEncodingException e) {
            String message =  "onCreate: populateDeviceDataException: " + e.getMessage() + "\n " + Log.getStackTraceString(e);
            Log.d(TAG, message);
            Crashlytics.logException(e);
        }
    }


}
