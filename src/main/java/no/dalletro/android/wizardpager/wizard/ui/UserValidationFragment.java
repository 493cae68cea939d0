/*
 * Builds and drives a wizard page where the user types a secret into either a PIN-code input or a
 * password input, or shows only a title and message when the page model is in message mode.
 * newInstance stores the page key and an authentication type in the arguments, and onCreate reads
 * both and gets the page model from the host activity. onCreateView shows the input matching the
 * type and prefills it, and onViewCreated stores each edit under "password" in the model's data
 * Bundle for either type. validate() delegates to the field's own validators, and
 * setUserVisibleHint uses the result to show or hide the keyboard.
 */
package no.dalletro.android.wizardpager.wizard.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.andreabaccega.widget.FormEditText;

import no.dalletro.android.wizardpager.R;
import no.dalletro.android.wizardpager.wizard.model.UserValidationPage;

/**
 * UserValidationFragment lets the user enter a password or a PIN code.
 */
public class UserValidationFragment extends Fragment {
    /**
     * Argument key for the page key; the authentication type uses AUTHENTICATION_TYPE_KEY.
     */
    private static final String ARG_KEY = "key";
    public static final String AUTHENTICATION_TYPE_KEY = "authentication_type";
    /**
     * Values accepted for the authentication type; onCreateView picks the PIN-code or password
     * input from them.
     */
    public static final int AUTH_TYPE_PASSWORD = 0;
    public static final int AUTH_TYPE_PIN_CODE = 1;

    /**
     * Defaults to PIN code; onCreate replaces it with the argument, which also falls back to PIN
     * code when absent.
     */
    private int authenticationType = AUTH_TYPE_PIN_CODE;

    /**
     * Assigned in onAttach, which runs before onCreate, and cleared in onDetach.
     */
    private PageFragmentCallbacks callbacks;
    private String pageKey;
    private UserValidationPage page;

    /**
     * The visible input, either the PIN-code or the password field depending on
     * authenticationType.
     */
    private FormEditText inputField;

    /**
     * Both values go into the arguments Bundle, which the framework keeps when it recreates the
     * fragment.
     */
    public static UserValidationFragment newInstance(String key, int authenticationType) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);
        args.putInt(AUTHENTICATION_TYPE_KEY, authenticationType);

        UserValidationFragment fragment = new UserValidationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Required by the framework to recreate the fragment; setup data comes from the arguments.
     */
    public UserValidationFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        pageKey = args.getString(ARG_KEY);
        authenticationType = args.getInt(AUTHENTICATION_TYPE_KEY, AUTH_TYPE_PIN_CODE);
        // If the key maps to a page of another type, this cast throws.
        page = (UserValidationPage) callbacks.getPage(pageKey);



    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.wizard_fragment_page_user_validation2, container, false);
        // Input mode hides the title and message and shows the chosen input; message mode, in the
        // else branch, hides the content instead.
        if (!page.showsMessage()) {
            rootView.findViewById(android.R.id.title).setVisibility(View.GONE);
            rootView.findViewById(android.R.id.message).setVisibility(View.GONE);

            // text1 and text2 are optional in the layout; each is hidden when the page has no text
            // for it.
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

            // Makes visible the layout for the chosen type and keeps its field as inputField.
            switch (authenticationType) {
                case AUTH_TYPE_PIN_CODE:
                    rootView.findViewById(R.id.input_layout_pincode).setVisibility(View.VISIBLE);
                    inputField = ((FormEditText) rootView.findViewById(R.id.your_pin_code));
                    break;
                case AUTH_TYPE_PASSWORD:
                    rootView.findViewById(R.id.input_layout_password).setVisibility(View.VISIBLE);
                    inputField = ((FormEditText) rootView.findViewById(R.id.your_password));
                    break;
                default:
                    break;
            }

            inputField.setVisibility((View.VISIBLE));

            // Both input types prefill from the same "password" entry; when nothing is stored the
            // field shows empty text.
            String password = page.getData().getString("password");
            inputField.setText(password);
        }
        else {
            ((TextView) rootView.findViewById(android.R.id.title)).setText(page.getMessageTitle());
            ((TextView) rootView.findViewById(android.R.id.message)).setText(page.getMessageText());

            rootView.findViewById(android.R.id.content).setVisibility(View.GONE);

        }

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement PageFragmentCallbacks fails at attach time.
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


        // The watcher is added only in input mode, where onCreateView assigned inputField.
        if (!page.showsMessage()) {
            inputField.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                    // Stores the text after each edit and notifies the page's listeners; the
                    // prefill ran before this watcher was added, so it is not stored again.
                    page.getData().putString("password", s != null ? s.toString() : null);
                    page.notifyDataChanged();
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        }

    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Forwards to the superclass; the guards skip this before attach or view creation and
        // in message mode.
        super.setUserVisibleHint(isVisibleToUser);
        if (inputField != null && getActivity() != null && getView() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            // Hides the keyboard when the page is left or the input passes validation; otherwise
            // it opens the keyboard for the input.
            if (!isVisibleToUser || validate()) {
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            } else {
                imm.showSoftInput(inputField, 0);
            }
        }
    }




    public boolean validate() {
        // The result comes entirely from the validators configured on the field; there is no terms
        // check on this page.
        return inputField.testValidity();
    }



}
