/*
 * Builds and drives a wizard page that collects an e-mail address and a terms checkbox, or shows
 * only a title and message when the page model is in message mode. onCreate gets the page model
 * from the host activity by key. onCreateView fills the views from the model's data Bundle.
 * onViewCreated wires listeners that write each edit back under "email" and "terms" and then call
 * notifyDataChanged. validate() and setUserVisibleHint read the same fields, so they depend on the
 * view having been built in input mode, and showProgress cross-fades between the form and a
 * progress view.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.Set;

import no.dalletro.android.toolbox.RR_StringUtil;
import no.dalletro.android.toolbox.RR_UIUtils;
import no.dalletro.android.wizardpager.R;
import no.dalletro.android.wizardpager.wizard.model.UserRegistrationEmailPage;

/**
 * Wizard page where the user enters an e-mail address and accepts the terms.
 */
public class UserRegisterEmailFragment extends Fragment {
    /**
     * Argument key under which newInstance stores the page key; onCreate reads it back from the
     * arguments.
     */
    private static final String ARG_KEY = "key";

    /**
     * Set in onAttach and cleared in onDetach; onCreate can use it because the fragment lifecycle
     * runs onAttach before onCreate.
     */
    private PageFragmentCallbacks callbacks;
    private String pageKey;
    /**
     * Page model whose data Bundle holds "email" and "terms"; the listeners read and write that
     * Bundle directly instead of keeping their own copy.
     */
    private UserRegistrationEmailPage page;

    private FormAutoCompleteTextView emailField;
    private TextView termsText;
    private CheckBox termsCheckBox;
    /**
     * Looked up only so that a phone input, when the layout has one, can be hidden on this
     * e-mail-only page.
     */
    private FormAutoCompleteTextView phoneField;

    /**
     * contentView and progressView are the pair that showProgress cross-fades.
     */
    private View contentView;
    private View progressView;
    private ViewGroup termsLayout;

    /**
     * Puts the page key in the arguments Bundle, which the framework keeps when it recreates the
     * fragment, so onCreate can find the page again.
     */
    public static UserRegisterEmailFragment newInstance(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        UserRegisterEmailFragment fragment = new UserRegisterEmailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this no-argument constructor, so all setup data
     * has to come from the arguments.
     */
    public UserRegisterEmailFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        pageKey = args.getString(ARG_KEY);
        // Resolves the model through the activity; if the key maps to a page of another type, the
        // cast throws here.
        page = (UserRegistrationEmailPage) callbacks.getPage(pageKey);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.wizard_fragment_page_email_register, container, false);


        // Save a reference to the views for animation purposes
        contentView = rootView.findViewById(android.R.id.content);
        progressView = rootView.findViewById(R.id.progress_ref);

        // Input mode hides the title and message and fills the form; message mode, in the else
        // branch, does the reverse.
        if (!page.showsMessage()) {
            rootView.findViewById(android.R.id.title).setVisibility(View.GONE);
            rootView.findViewById(android.R.id.message).setVisibility(View.GONE);

            // text1 and text2 are optional in the layout, so each is touched only when present,
            // and it is hidden when the page has no text for it.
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
                phoneField.setVisibility(View.GONE);
            }
            emailField = ((FormAutoCompleteTextView) rootView.findViewById(R.id.your_email));
            // Prefills from the stored address; when nothing is stored the Bundle returns null and
            // the field shows empty text.
            String email = page.getData().getString("email");

            emailField.setText(email);

            termsText = ((TextView) rootView.findViewById(R.id.textView_terms));
            // The terms label comes from an HTML string resource rendered through RR_UIUtils.
            RR_UIUtils.setHtmlText(termsText, getString(R.string.accept_eula));

            termsCheckBox = (CheckBox) rootView.findViewById(R.id.checkBox_terms);
            // Restored from the stored "terms" value each time the view is built; unchecked when
            // no value is stored.
            termsCheckBox.setChecked(page.getData().getBoolean("terms", false));

            termsLayout = (ViewGroup) rootView.findViewById(R.id.terms_layout);


        } else {
            ((TextView) rootView.findViewById(android.R.id.title)).setText(page.getMessageTitle());
            ((TextView) rootView.findViewById(android.R.id.message)).setText(page.getMessageText());

            // In message mode the form and the progress view are both hidden, leaving only the
            // title and message.
            rootView.findViewById(android.R.id.content).setVisibility(View.GONE);
            rootView.findViewById(R.id.progress_ref).setVisibility(View.GONE);

        }


        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement PageFragmentCallbacks fails at attach time, before
        // onCreate would need the callbacks.
        if (!(context instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }

        callbacks = (PageFragmentCallbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the host activity once the fragment is detached from it.
        callbacks = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // Listeners are attached only in input mode, the only mode where onCreateView assigned the
        // fields.
        if (!page.showsMessage()) {
            // A set, so an address used by several accounts is suggested once; suggestion order
            // follows set iteration, not account order.
            Set<String> availableEmails = new HashSet<String>();

            // Reads the emails from existing accounts
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
                // Without the GET_ACCOUNTS permission the set stays empty, and the field offers no
                // suggestions but still accepts typing.
                AccountManager accountManager = AccountManager.get(getActivity());
                for (Account account: accountManager.getAccounts()) {
                    // Only account names that match the e-mail pattern become suggestions.
                    if (RR_StringUtil.matchesEmailPattern(account.name)) {
                        availableEmails.add(account.name);
                    }
                }
            }


            emailField.setAdapter(new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_dropdown_item_1line, new ArrayList<String>(availableEmails)));


            emailField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Choosing a suggestion clears any validation error already shown on the
                    // field.
                    emailField.setError(null);
                }
            });


            emailField.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                    // Copies the text into the model after each edit; setText in onCreateView ran
                    // before this watcher existed, so prefilling does not trigger it.
                    page.getData().putString("email", s != null ? s.toString() : null);
                    Bundle data = page.getData();
                    // Re-applies the stored "terms" flag, treating a missing value as checked. If
                    // that changes the box, the checkbox listener below stores the new value and
                    // notifies again. Example: on a fresh page with the box unchecked, the first
                    // keystroke finds no "terms" entry, checks the box, and "terms" becomes true.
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
                    // Mirrors the box into the model and notifies the page's listeners of the
                    // change.
                    page.getData().putBoolean("terms", isChecked);
                    page.notifyDataChanged();
                }
            });

        }


    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Forwards to the superclass. emailField is null before the view is built or in message
        // mode, so the keyboard handling is skipped then.
        super.setUserVisibleHint(isVisibleToUser);
        if (emailField != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            // The keyboard is hidden when the page is left or the input is valid; otherwise it is
            // shown. validate() may post a terms notice as a side effect.
            if (!isVisibleToUser || validate()) {
                imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
            } else {
                imm.showSoftInput(emailField, 0);
            }
        }
    }


    public boolean validate() {
        if (!page.showsMessage()) {
            // Terms are tested first. When the box is unchecked a Crouton alert is shown and false
            // is returned without running the e-mail validators, so a bad address gets no field
            // error in that case.
            if (!termsCheckBox.isChecked()) {
                Crouton.makeText(getActivity(), getString(R.string.error_terms_not_accepted), Style.ALERT).show();
                return false;
            }
            // testValidity runs the field's configured validators; on success any earlier error
            // text is cleared.
            if (emailField.testValidity()) {
                emailField.setError(null);
                return true;
            } else {
                return false;
            }
        }
        // A message-mode page has nothing to enter, so it always passes.
        return true;
    }


    /**
     * Passes the flag together with contentView and progressView to RR_UIUtils.crossFade; both
     * references come from onCreateView.
     */
    public void showProgress(final boolean show) {
        RR_UIUtils.crossFade(getActivity(), show, contentView, progressView);
    }
}
