/*
 * Presents a login form that collects a username (email or phone number) and either a password or
 * a PIN, configured from the launching intent's extras. onCreate sets up the form from those
 * extras and fills the username dropdown from the device's own number and accounts when
 * permissions allow. Both the sign-in button and the editor action call attemptLogin,
 * which validates the fields. When EXTRA_SET_ON_RESULT is set, valid input is returned to the
 * caller through setResult. Otherwise UserLoginTask runs in the background behind a progress view
 * until onLoginFinished, and the shared authTask field keeps at most one such task running.
 */
package no.dalletro.mobileticket.ui;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import no.dalletro.android.toolbox.RR_AccountUtil;
import no.dalletro.android.toolbox.RR_StringUtil;
import no.dalletro.togital.app.R;

/**
 * Activity which displays a login screen to the user.
 */
public class LoginActivity extends BaseActivity {

    /**
     * Request code callers can use when starting this activity for a result.
     */
    public static final int REQUEST_CODE = 0x30;

    /**
     * Extra keys shared with callers: createIntent writes the username, username-type and
     * authentication-type keys, and the result intent carries email or phone, password and the
     * remember flag back.
     */
    public static final String EXTRA_EMAIL = "no.dalletro.android.authenticator.extra.EMAIL";
    public static final String EXTRA_PHONE = "no.dalletro.android.authenticator.extra.PHONE";
    public static final String EXTRA_PASSWORD = "no.dalletro.android.authenticator.extra.EXTRA_PASSWORD";
    public static final String EXTRA_URL = "no.dalletro.android.authenticator.extra.URL";
    public static final String EXTRA_SET_ON_RESULT = "no.dalletro.android.authenticator.extra.SET_ON_RESULT";
    public static final String EXTRA_REMEMBER = "no.dalletro.android.authenticator.extra.EXTRA_REMEMBER";
    public static final String EXTRA_USERNAME_TYPE = "no.dalletro.android.authenticator.extra.EXTRA_USERNAME_TYPE";
    public static final String EXTRA_AUTHENTICATION_TYPE = "no.dalletro.android.authenticator.extra.EXTRA_AUTHENTICATION_TYPE";
    /**
     * Read in onCreate into useLogo, keeping false when the caller omits it.
     */
    private static final String EXTRA_USE_LOGO = "no.dalletro.android.authenticator.extra.USE_LOGO";

    /**
     * Values of EXTRA_AUTHENTICATION_TYPE; PIN selects the PIN field and turns on the PIN length
     * and digit checks in attemptLogin.
     */
    private static final int AUTH_TYPE_PASSWORD = 0;
    private static final int AUTH_TYPE_PIN = 1;

    /**
     * Values of EXTRA_USERNAME_TYPE; EMAIL gives the field email input with a 40-character cap,
     * and any other value only changes the hint to the mobile prompt.
     */
    private static final int USERNAME_TYPE_EMAIL = 2;
    private static final int USERNAME_TYPE_PHONE = 3;

    // UI references.
    private AutoCompleteTextView phoneOrEmailView;
    private EditText passwordView;
    private View loginFormView;
    private View loginStatusView;
    private TextInputLayout phoneOrEmailLayout;
    private TextInputLayout passwordLayout;

    private TextView loginStatusMessageView;
    private CheckBox rememberCheckBox;
    /**
     * Holds the username whether it is an email or a phone number; every submit overwrites it from
     * the field, and it is what gets saved to sharedPrefs.
     */
    private String email;
    private String password;
    /**
     * When true, a valid submit hands the credentials back to the caller instead of starting
     * UserLoginTask.
     */
    private boolean setOnResult;
    private String url;
    private boolean useLogo;
    private int usernameType = USERNAME_TYPE_EMAIL;
    private int authenticationType = AUTH_TYPE_PASSWORD;
    /**
     * Non-null while a login task is pending; attemptLogin returns early then, and the
     * task clears it when it finishes or is cancelled.
     */
    private UserLoginTask authTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Intent intent = getIntent();
        email = intent.getStringExtra(EXTRA_EMAIL);

        // Falls back to the phone extra, so email holds whichever identifier the caller supplied,
        // or null if neither was given.
        if (TextUtils.isEmpty(email)) {
            email = intent.getStringExtra(EXTRA_PHONE);
        }

        url = intent.getStringExtra(EXTRA_URL);
        setOnResult = intent.getBooleanExtra(EXTRA_SET_ON_RESULT, false);
        useLogo = intent.getBooleanExtra(
                EXTRA_USE_LOGO,
                useLogo);
        authenticationType = intent.getIntExtra(
                EXTRA_AUTHENTICATION_TYPE,
                AUTH_TYPE_PASSWORD);
        usernameType = intent.getIntExtra(
                EXTRA_USERNAME_TYPE,
                USERNAME_TYPE_EMAIL);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        rememberCheckBox = (CheckBox) findViewById(R.id.checkBox_remember_user);
        // The remember box starts checked unless the caller explicitly passes false.
        rememberCheckBox.setChecked(intent.getBooleanExtra(EXTRA_REMEMBER, true));
        phoneOrEmailLayout = (TextInputLayout) findViewById(R.id.input_layout_phone_or_email);
        phoneOrEmailView = (AutoCompleteTextView) findViewById(R.id.phone_or_email);

        if (usernameType == USERNAME_TYPE_EMAIL) {
            phoneOrEmailLayout.setHint(getString(R.string.prompt_username_email));
            phoneOrEmailView.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

            // setFilters replaces any filters already on the view with this single 40-character
            // cap.
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(40);
            phoneOrEmailView.setFilters(FilterArray);
        } else {
            phoneOrEmailLayout.setHint(getString(R.string.prompt_username_mobile));
        }

        phoneOrEmailView.setText(email);
        // A set, so an address or number found through several sources appears only once in the
        // dropdown; its order is not defined.
        Set<String> emailSet = new HashSet<String>();

        // The device's own number is offered only with READ_SMS granted and only if it passes the
        // phone check.
        if ((ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED)) {
            TelephonyManager tMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            // getLine1Number can return null or an empty string; isEmpty rejects both before the
            // phone check runs.
            String mPhoneNumber = tMgr.getLine1Number();
            if (!TextUtils.isEmpty(mPhoneNumber) && RR_StringUtil.isPhoneNumber(mPhoneNumber)) {
                emailSet.add(mPhoneNumber);
            }
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) ==
                PackageManager.PERMISSION_GRANTED) {
            Account[] accs = AccountManager.get(this).getAccounts();

            // Only accounts whose names look like email addresses are added, each together with
            // the numbers RR_AccountUtil links to that address that also pass the phone check.
            for (Account acc : accs) {
                if (RR_StringUtil.matchesEmailPattern(acc.name)) {
                    emailSet.add(acc.name);

                    for (String userPhone : RR_AccountUtil.getPhoneNumbersByEmail(this, acc.name)) {
                        if (RR_StringUtil.isPhoneNumber(userPhone)) {
                            emailSet.add(userPhone);
                        }
                    }
                }
            }
        }

        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(LoginActivity.this,
                        android.R.layout.simple_dropdown_item_1line, new ArrayList<>(emailSet));

        phoneOrEmailView.setAdapter(adapter);
        // Picking a suggestion moves focus to the secret field so the user can type it next.
        phoneOrEmailView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                passwordView.requestFocus();
            }
        });

        // Of the two input layouts, only the selected one is made visible and bound to
        // passwordView, which every later step reads.
        if (authenticationType == AUTH_TYPE_PASSWORD) {
            passwordLayout = (TextInputLayout) findViewById(R.id.input_layout_password);
            passwordLayout.setHint(getString(R.string.prompt_password));
            passwordLayout.setVisibility(View.VISIBLE);
            passwordView = (EditText) findViewById(R.id.EditText_password);
        } else {
            passwordLayout = (TextInputLayout) findViewById(R.id.input_layout_pin);
            passwordLayout.setVisibility(View.VISIBLE);
            passwordLayout.setHint(getString(R.string.prompt_PIN_Code));
            passwordView = (EditText) findViewById(R.id.EditText_pin);
        }

        // With a prefilled username, the cursor starts in the secret field.
        if (!TextUtils.isEmpty(email)) {
            passwordView.requestFocus();
        }

        passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Submits on the custom login action id or on IME_NULL, which a hardware Enter key
                // produces; returning true consumes the event.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        loginFormView = findViewById(R.id.login_form);
        loginStatusView = findViewById(R.id.login_status);
        loginStatusMessageView = (TextView) findViewById(R.id.login_status_message);
        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }

    /**
     * Always sets EXTRA_SET_ON_RESULT, so the activity returns credentials rather than running its
     * own task. For example, isEmail false with usePassword false yields USERNAME_TYPE_PHONE, the
     * username under EXTRA_PHONE and AUTH_TYPE_PIN.
     */
    public static Intent createIntent(Context context, boolean autocancel,
            boolean isEmail, boolean usePassword, String username) {
        Intent i = new Intent(context, LoginActivity.class);
        i.putExtra(EXTRA_SET_ON_RESULT, true);
        i.putExtra(EXTRA_REMEMBER, autocancel);
        if (isEmail) {
            i.putExtra(EXTRA_USERNAME_TYPE, USERNAME_TYPE_EMAIL);
            i.putExtra(EXTRA_EMAIL, username);
        } else {
            i.putExtra(EXTRA_USERNAME_TYPE, USERNAME_TYPE_PHONE);
            i.putExtra(EXTRA_PHONE, username);
        }
        if (usePassword) {
            i.putExtra(EXTRA_AUTHENTICATION_TYPE, AUTH_TYPE_PASSWORD);
        } else {
            i.putExtra(EXTRA_AUTHENTICATION_TYPE, AUTH_TYPE_PIN);
        }
        return i;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_forgot_password:

                // Uses the field text when no username came from the intent, and stores it in
                // sharedPrefs only if non-empty before showing the dialog.
                if (TextUtils.isEmpty(email)) {
                    email = phoneOrEmailView.getText().toString();
                }

                if (!TextUtils.isEmpty(email)) {
                    sharedPrefs.setAuthName(email);
                }

                showAuthDialog(8199);
                break;
        }

        // The superclass still receives every item, including the forgot-password one.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Attempts to sign in with the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    public void attemptLogin() {
        // Ignores repeated submits while a task is pending.
        if (authTask != null) {
            return;
        }

        // Reset errors.
        phoneOrEmailView.setError(null);
        passwordView.setError(null);
        email = phoneOrEmailView.getText().toString();
        password = passwordView.getText().toString();
        boolean cancel = false;
        View focusView = null;

        // Password mode only requires a non-empty value. In PIN mode, fewer than four characters
        // fails with the invalid-PIN message if a non-digit is present and the invalid-password
        // message otherwise, and exactly four must be all digits. Longer values pass, so "12a"
        // gets the PIN message and "123" the password message.
        if (TextUtils.isEmpty(password)) {
            passwordView.setError(getString(R.string.error_field_required));
            focusView = passwordView;
            cancel = true;
        } else if ((authenticationType == AUTH_TYPE_PIN) &&
                (password.length() < 4)) {
            if (!password.matches("[0-9]+")) {
                passwordView.setError(getString(R.string.error_invalid_pin));
            } else {
                passwordView.setError(getString(R.string.error_invalid_password));
            }
            focusView = passwordView;
            cancel = true;
        } else if ((authenticationType == AUTH_TYPE_PIN) && (
                password.length() == 4)) {
            if (!password.matches("[0-9]+")) {
                passwordView.setError(getString(R.string.error_invalid_pin));
                focusView = passwordView;
                cancel = true;
            }
        }

        // This check runs after the secret check, so its field takes focus when both fail. The
        // outer test is entered unless the value matches both patterns. A digit-only value longer
        // than two characters that fails isPhoneNumber gets the phone error. Anything else
        // matching neither pattern gets the email error, so "12" is too short for the phone branch
        // and, unless isPhoneNumber accepts it, gets the email error.
        if (TextUtils.isEmpty(email)) {
            phoneOrEmailView.setError(getString(R.string.error_field_required));
            focusView = phoneOrEmailView;
            cancel = true;
        } else if (!RR_StringUtil.matchesEmailPattern(email) ||
                !RR_StringUtil.isPhoneNumber(email)) {
            if (email.matches("[0-9]+") && email.length() > 2 &&
                    !RR_StringUtil.isPhoneNumber(email)) {
                phoneOrEmailView.setError(getString(R.string.error_invalid_phone));
                focusView = phoneOrEmailView;
                cancel = true;
            } else if (!RR_StringUtil.matchesEmailPattern(email) &&
                    !RR_StringUtil.isPhoneNumber(email)) {
                phoneOrEmailView.setError(getString(R.string.error_invalid_email));
                focusView = phoneOrEmailView;
                cancel = true;
            }
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
            // Only marks the result as cancelled; the activity stays open for another attempt.
            setResult(RESULT_CANCELED);
        } else if (setOnResult) {
            Intent resultIntent = new Intent();
            // Validation above ensures the username matched at least one pattern, so exactly one
            // of these keys is written, with email preferred when both match.
            if (RR_StringUtil.matchesEmailPattern(email)) {
                resultIntent.putExtra(EXTRA_EMAIL, email);
            } else if (RR_StringUtil.isPhoneNumber(email)) {
                resultIntent.putExtra(EXTRA_PHONE, email);
            }

            resultIntent.putExtra(EXTRA_PASSWORD, password);
            resultIntent.putExtra(EXTRA_REMEMBER, rememberCheckBox.isChecked());
            setResult(RESULT_OK, resultIntent);
            finish();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            loginStatusMessageView.setText(R.string.login_progress_signing_in);
            showProgress(true);
            authTask = new UserLoginTask();
            // AsyncTask delivers onPostExecute on the main thread, so onLoginFinished can update
            // views.
            authTask.execute((Void) null);
        }
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Both views are made visible before fading so the incoming one can fade in. The end
            // listeners then hide whichever faded out, so show=true takes the status view to alpha
            // 1 and leaves the form GONE.
            int shortAnimTime = getResources()
                    .getInteger(android.R.integer.config_shortAnimTime);

            loginStatusView.setVisibility(View.VISIBLE);
            loginStatusView.animate()
                    .setDuration(shortAnimTime)
                    .alpha(show ? 1 : 0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            loginStatusView.setVisibility(show ? View.VISIBLE
                                    : View.GONE);
                        }
                    });

            loginFormView.setVisibility(View.VISIBLE);
            loginFormView.animate()
                    .setDuration(shortAnimTime)
                    .alpha(show ? 0 : 1)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            loginFormView.setVisibility(show ? View.GONE
                                    : View.VISIBLE);
                        }
                    });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            loginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Asynchronous login task; waits briefly and reports success unless
     * interrupted.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Waits two seconds; an interrupt turns into a failed login.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            onLoginFinished(success);
        }

        /**
         * Clears authTask first so another submit is accepted, then restores the form. Success
         * saves the username and finishes without setting a result. Failure marks the secret field
         * with the incorrect-password error and focuses it.
         */
        protected void onLoginFinished(Boolean loginSuccess) {
            authTask = null;
            showProgress(false);

            if (loginSuccess) {
                sharedPrefs.setAuthName(email);
                finish();
            } else {
                passwordView.setError(getString(R.string.error_incorrect_password));
                passwordView.requestFocus();
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation only resets the task and the progress view; no error is shown.
            authTask = null;
            showProgress(false);
        }
    }
}
