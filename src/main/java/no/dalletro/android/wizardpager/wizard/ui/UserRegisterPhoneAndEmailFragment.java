/*
 * Builds and drives a wizard page that collects a phone number, an e-mail address and a terms
 * checkbox, or shows only a title and message when the page model is in message mode. onCreate
 * gets the page model from the host activity by key, and onCreateView prefills the fields from the
 * model's data Bundle. onViewCreated fills suggestion lists from the device's phone line and its
 * accounts. It also wires listeners that store "phone", "email" and "terms" after each change and
 * call notifyDataChanged. validate() combines the terms box, both field validators and a minimum
 * phone length, and setUserVisibleHint uses it to decide whether the keyboard is shown.
 */
package no.dalletro.android.wizardpager.wizard.ui;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.andreabaccega.widget.FormAutoCompleteTextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import no.dalletro.android.toolbox.RR_AccountUtil;
import no.dalletro.android.toolbox.RR_StringUtil;
import no.dalletro.android.toolbox.RR_UIUtils;
import no.dalletro.android.wizardpager.R;
import no.dalletro.android.wizardpager.wizard.model.UserRegistrationPhoneAndEmailPage;

/**
 * Wizard page where the user enters a phone number and an e-mail address and accepts the terms.
 */
public class UserRegisterPhoneAndEmailFragment extends Fragment {
    /**
     * Argument key for the page key; written by newInstance and read in onCreate.
     */
    private static final String ARG_KEY = "key";

    /**
     * Assigned in onAttach, which runs before onCreate, and cleared in onDetach.
     */
    private PageFragmentCallbacks callbacks;
    private String pageKey;
    /**
     * Page model whose data Bundle is the only store for the entered phone, e-mail and terms
     * values.
     */
    private UserRegistrationPhoneAndEmailPage page;

    private FormAutoCompleteTextView emailField;
    private TextView termsText;
    private CheckBox termsCheckBox;
    private FormAutoCompleteTextView phoneField;

    /**
     * contentView and progressView are the pair that showProgress cross-fades.
     */
    private View contentView;
    private View progressView;

    /**
     * The page key travels in the arguments Bundle, which the framework keeps when it recreates
     * the fragment.
     */
    public static UserRegisterPhoneAndEmailFragment newInstance(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        UserRegisterPhoneAndEmailFragment fragment = new UserRegisterPhoneAndEmailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Required by the framework to recreate the fragment; setup data comes from the arguments
     * instead.
     */
    public UserRegisterPhoneAndEmailFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        pageKey = args.getString(ARG_KEY);
        // If the key maps to a page of another type, this cast throws.
        page = (UserRegistrationPhoneAndEmailPage) callbacks.getPage(pageKey);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.wizard_fragment_page_phone_and_email_register, container, false);


        // Save a reference to the views for animation purposes
        contentView = rootView.findViewById(android.R.id.content);
        progressView = rootView.findViewById(R.id.progress_ref);

        // Input mode hides the title and message and fills the form; message mode, in the else
        // branch, does the reverse.
        if (!page.showsMessage()) {
            rootView.findViewById(android.R.id.title).setVisibility(View.GONE);
            rootView.findViewById(android.R.id.message).setVisibility(View.GONE);

            // text1 and text2 are optional in the layout; each is hidden when the page has no text
            // for it and filled otherwise.
            if (rootView.findViewById(android.R.id.text1) != null) {
                if (!page.hasFirstText()) {
                    rootView.findViewById(android.R.id.text1).setVisibility(View.GONE);
                } else {
                    ((TextView) rootView.findViewById(android.R.id.text1)).setText(page.getFirstText());
                }
            }
            if (rootView.findViewById(android.R.id.text2) != null) {
                if (!page.hasSecondText()) {
                    rootView.findViewById(android.R.id.text2).setVisibility(View.GONE);
                } else {
                    ((TextView) rootView.findViewById(android.R.id.text2)).setText(page.getSecondText());
                }
            }


            phoneField = ((FormAutoCompleteTextView) rootView.findViewById(R.id.your_phone));
            if (phoneField != null) {
                // A null from the Bundle, meaning nothing stored yet, leaves the field empty.
                String phone = page.getData().getString("phone");
                phoneField.setText(phone);
            }
            emailField = ((FormAutoCompleteTextView) rootView.findViewById(R.id.your_email));
            String email = page.getData().getString("email");
            emailField.setText(email);

            termsText = ((TextView) rootView.findViewById(R.id.textView_terms));
            // The terms label comes from an HTML string resource rendered through RR_UIUtils.
            RR_UIUtils.setHtmlText(termsText, getString(R.string.accept_eula));

            termsCheckBox = (CheckBox) rootView.findViewById(R.id.checkBox_terms);
            // Restored from the stored "terms" value each time the view is built; unchecked when
            // no value is stored.
            termsCheckBox.setChecked(page.getData().getBoolean("terms", false));

        } else {
            ((TextView) rootView.findViewById(android.R.id.title)).setText(page.getMessageTitle());
            ((TextView) rootView.findViewById(android.R.id.message)).setText(page.getMessageText());

            // In message mode only the title and message stay visible.
            rootView.findViewById(android.R.id.content).setVisibility(View.GONE);
            rootView.findViewById(R.id.progress_ref).setVisibility(View.GONE);

        }


        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement PageFragmentCallbacks; otherwise attaching fails at
        // once.
        if (!(context instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }

        callbacks = (PageFragmentCallbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the host activity once the fragment is detached.
        callbacks = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // Listeners are attached only in input mode, where onCreateView assigned the fields.
        if (!page.showsMessage()) {
            // Sets remove duplicates, for example the same number found both as the line number
            // and on an account; suggestion order follows set iteration.
            Set<String> availablePhones = new HashSet<String>();
            Set<String> availableEmails = new HashSet<String>();

            // Reads the device's own phone number
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                // The line number is read only when READ_SMS is granted; an empty or non-phone
                // value is skipped.
                TelephonyManager tMgr =(TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                String phoneNumber = tMgr.getLine1Number();
                if (!TextUtils.isEmpty(phoneNumber) && RR_StringUtil.isPhoneNumber(phoneNumber)) {
                    availablePhones.add(phoneNumber);
                }
            }


            // Reads the emails from existing accounts and the phone numbers linked to them
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
                // Needs GET_ACCOUNTS; without it neither list gets account-based entries, though
                // both fields still accept typing.
                AccountManager accountManager = AccountManager.get(getActivity());
                for (Account account: accountManager.getAccounts()) {
                    if (RR_StringUtil.matchesEmailPattern(account.name)) {
                        availableEmails.add(account.name);
                        // For each e-mail account, the phone numbers RR_AccountUtil finds for that
                        // address are also offered, after passing the same phone check.
                        Set<String> phones = RR_AccountUtil.getPhoneNumbersByEmail(getActivity(), account.name);
                        for (String phone : phones) {
                            if (RR_StringUtil.isPhoneNumber(phone)) {
                                availablePhones.add(phone);
                            }
                        }

                    }
                }
            }

            // The phone dropdown shows the numbers gathered above; with none found it shows no
            // suggestions.
            phoneField.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, new ArrayList<String>(availablePhones)));
            phoneField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    phoneField.setError(null);
                    // Choosing a phone suggestion clears its error and moves focus on to the
                    // e-mail field.
                    emailField.requestFocus();
                }
            });




            phoneField.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                    // Stores the phone text after each edit; the prefill in onCreateView ran
                    // before this watcher was added, so it does not trigger a store.
                    page.getData().putString("phone", s != null ? s.toString() : null);
                    Bundle data = page.getData();
                    // Re-applies the stored "terms" flag, with a missing value treated as checked.
                    // A change to the box fires the checkbox listener, which stores the value and
                    // notifies again. Example: on a fresh page, the first keystroke in either
                    // field checks the box and sets "terms" to true.
                    termsCheckBox.setChecked(data.getBoolean("terms", true));
                    page.notifyDataChanged();
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            phoneField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                    // Only the Next action on a valid number moves focus and consumes the event;
                    // returning false leaves other actions, and an invalid number, to default
                    // handling.
                    if ((phoneField.testValidity() && id == EditorInfo.IME_ACTION_NEXT) ) {
                        emailField.requestFocus();
                        return true;
                    }
                    return false;
                }
            });


            // The e-mail dropdown offers the account addresses gathered above.
            emailField.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, new ArrayList<String>(availableEmails)));
            emailField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Choosing an e-mail suggestion clears any error shown on that field.
                    emailField.setError(null);
                }
            });


            emailField.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                    // Same pattern as the phone watcher: store "email", re-apply the "terms" flag
                    // with checked as the default, then notify.
                    page.getData().putString("email", s != null ? s.toString() : null);
                    Bundle data = page.getData();
                    termsCheckBox.setChecked(data.getBoolean("terms", true));
                    page.notifyDataChanged();
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            termsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Mirrors the box into the model and notifies the page's listeners.
                    page.getData().putBoolean("terms", isChecked);
                    page.notifyDataChanged();
                }
            });

        }


    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Forwards to the superclass. The null checks skip this before the view exists and in
        // message mode.
        super.setUserVisibleHint(isVisibleToUser);
        // Both fields are set only after onCreateView runs in input mode, so the keyboard handling
        // is skipped before that and in message mode.
        if (phoneField != null && emailField != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (getView() != null) {
                if (!isVisibleToUser || validate()) {
                    // Hides the keyboard when the page is left or its input passes validate(),
                    // which may show a terms notice as a side effect.
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                } else {
                    // On a visible page with input that fails validation, the keyboard opens for
                    // the phone field.
                    imm.showSoftInput(phoneField, 0);
                }
            }
        }
    }


    public boolean validate() {
        // Terms are checked before the fields. When the box is unchecked an alert is shown and
        // false is returned without running either field's validators.
        if (!termsCheckBox.isChecked()) {
            Crouton.makeText(getActivity(), getString(R.string.error_terms_not_accepted), Style.ALERT).show();
            return false;
        }
        if (emailField.testValidity() && phoneField.testValidity()) {
            // Phone numbers need at least 8 characters
            if (phoneField.getText().length() < 8) {
                // Applied only after both validators pass. Example: "1234567" has 7 characters and
                // is rejected here; "12345678" has 8 and is accepted.
                return false;
            }
            return true;
        } else {
            return false;
        }
    }


    public void showProgress(final boolean show) {
        // Passes the flag with contentView and progressView to RR_UIUtils.crossFade.
        RR_UIUtils.crossFade(getActivity(), show, contentView, progressView);
    }
}
