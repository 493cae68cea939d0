/*
 * Shows a wizard page whose button opens the page's activity for a result, then writes what comes
 * back into the page data. The host activity, as PageFragmentCallbacks, is captured in onAttach
 * and used in onCreate to look up the page by the key given to newInstance, so attach must come
 * before create. onCreateView hides each title, message and text view that the page leaves empty.
 * When the activity returns, onActivityResult unpacks the bundle under CARD_KEY. handleResult then
 * stores and shows the card number and status, and colours the status red while the page is not
 * complete.
 */
package no.dalletro.android.wizardpager.wizard.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import no.dalletro.android.wizardpager.R;
import no.dalletro.android.wizardpager.wizard.model.ActivityOnResultPage;

/**
 * A page fragment with a button that launches a new activity for gathering input.
 * <p/>
 * The result carries a Bundle under CARD_KEY, holding the strings CARD_STATUS_MESSAGE_KEY and CARD_STRING_KEY.
 */
public class ActivityOnResultFragment extends Fragment {
    /**
     * Passed to startActivityForResult. onActivityResult does not compare it, so any result
     * carrying a CARD_KEY bundle is handled.
     */
    public static final int REQUEST_CODE = 4096;

    public static final String CARD_KEY = "no.dalletro.android.wizardpager.card";
    public static final String CARD_STATUS_MESSAGE_KEY = "no.dalletro.android.wizardpager.cardStatusMessage";
    public static final String CARD_STRING_KEY = "no.dalletro.android.wizardpager.cardString";
    private static final String ARG_KEY = "key";
    private TextView statusView, cardNumberView;
    private ColorStateList defaultStatusColors;
    private PageFragmentCallbacks mCallbacks;
    private String mKey;
    private ActivityOnResultPage page;

    public static ActivityOnResultFragment newInstance(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        ActivityOnResultFragment fragment = new ActivityOnResultFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mKey = args.getString(ARG_KEY);
        // The cast needs the page under this key to be an ActivityOnResultPage. mCallbacks is set
        // here because onAttach has already run.
        page = (ActivityOnResultPage) mCallbacks.getPage(mKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wizard_fragment_page_launch_activity, container, false);
        if (!page.hasTitle()) {
            ((TextView) rootView.findViewById(android.R.id.title)).setVisibility(View.GONE);
        } else {
            ((TextView) rootView.findViewById(android.R.id.title)).setText(page.getTitle());
        }

        if (!page.hasMessage()) {
            ((TextView) rootView.findViewById(android.R.id.message)).setVisibility(View.GONE);
        } else {
            ((TextView) rootView.findViewById(android.R.id.message)).setText(page.getMessage());
        }

        statusView = ((TextView) rootView.findViewById(android.R.id.text1));
        // Saved before any colour change, so that handleResult can bring back the normal colour
        // after showing red.
        defaultStatusColors = statusView.getTextColors();
        if (!page.hasFirstText()) {
            statusView.setVisibility(View.GONE);
        } else {
            statusView.setText(page.getFirstText());
        }

        cardNumberView = ((TextView) rootView.findViewById(android.R.id.text2));
        if (!page.hasSecondText()) {
            cardNumberView.setVisibility(View.GONE);
        } else {
            cardNumberView.setText(page.getSecondText());
        }

        rootView.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started from this fragment rather than from the activity, so the result is
                // delivered to this fragment's onActivityResult.
                Intent intent = new Intent(getActivity(), page.getActivityClass());
                startActivityForResult(intent, REQUEST_CODE);
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreate, so a host without the callbacks fails here before any
        // page lookup is tried.
        if (!(context instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }

        mCallbacks = (PageFragmentCallbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach. onCreate needs it set again by the next onAttach.
        mCallbacks = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled activity returns no data
        if (data == null || data.getBundleExtra(CARD_KEY) == null) {
            return;
        }
        handleResult(data.getBundleExtra(CARD_KEY));
    }

    /**
     * Needs onCreateView to have run, since it writes to both text views. Each value is applied
     * only when it is non-empty, so a bundle with only a status leaves the stored card number as
     * it was.
     */
    public void handleResult(Bundle cardBundle) {
        String cardStatusMessage = cardBundle.getString(CARD_STATUS_MESSAGE_KEY);
        String cardString = cardBundle.getString(CARD_STRING_KEY);
        if (!TextUtils.isEmpty(cardString)) {
            page.getData().putString("cardNumber", cardString);
            cardNumberView.setVisibility(View.VISIBLE);
            cardNumberView.setText(cardString);
            // A new card number clears any earlier red status colour. The status check below may
            // set red again.
            statusView.setTextColor(defaultStatusColors);
        }

        if (!TextUtils.isEmpty(cardStatusMessage)) {
            page.getData().putString("cardStatus", cardStatusMessage);
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(cardStatusMessage);

            // Checked after storing, so completion reflects the new values. Red marks an incomplete
            // page; otherwise the default text colour is restored.
            if (!page.isCompleted()) {
                statusView.setTextColor(Color.RED);
            } else {
                statusView.setTextColor(defaultStatusColors);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        super.setMenuVisibility(isVisibleToUser);
        if (isVisibleToUser) {
            if (getActivity() != null) {
            }
        }
    }

}
