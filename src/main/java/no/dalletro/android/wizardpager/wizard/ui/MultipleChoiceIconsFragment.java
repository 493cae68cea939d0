/*
 * Shows the options of a MultipleFixedChoicePage with an icon beside each, lets any number be
 * checked, and keeps the checked labels as a string list under the "_" key of the page data. The
 * host, captured as PageFragmentCallbacks in onAttach, supplies the page in onCreate. There the
 * labels and icons are copied into two lists of equal length. onCreateView hides the title,
 * message and extra texts that the page leaves empty, binds both lists and restores earlier
 * checks. Each click rewrites the whole stored list.
 */
package no.dalletro.android.wizardpager.wizard.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import no.dalletro.android.wizardpager.R;
import no.dalletro.android.wizardpager.wizard.adapters.ListIconsArrayAdapter;
import no.dalletro.android.wizardpager.wizard.model.MultipleFixedChoicePage;
import no.dalletro.android.wizardpager.wizard.model.Page;

/**
 * A page letting the user pick any number of choices, each shown with an icon.
 */
public class MultipleChoiceIconsFragment extends ListFragment {
    private static final String ARG_KEY = "key";

    private PageFragmentCallbacks callbacks;
    private String pageKey;
    private Page page;

    private List<String> choices;
    private List<Integer> icons;

    public static MultipleChoiceIconsFragment newInstance(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        MultipleChoiceIconsFragment fragment = new MultipleChoiceIconsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        this.pageKey = arguments.getString(ARG_KEY);
        this.page = callbacks.getPage(this.pageKey);

        // The cast needs a MultipleFixedChoicePage. Both loops run to the same option count, so
        // icons.get(i) belongs to choices.get(i).
        MultipleFixedChoicePage fixedChoicePage = (MultipleFixedChoicePage) this.page;
        choices = new ArrayList<String>();
        for (int i = 0; i < fixedChoicePage.getOptionCount(); i++) {
            choices.add(fixedChoicePage.getOptionAt(i));
        }

        icons = new ArrayList<Integer>();
        for (int i = 0; i < fixedChoicePage.getOptionCount(); i++) {
            icons.add(fixedChoicePage.getIconAt(i));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wizard_fragment_page, container, false);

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

        // Each text that is shown gets the same launcher icon drawn at its left, sized to the
        // icon's own bounds.
        if (!page.hasFirstText()) {
            ((TextView) rootView.findViewById(android.R.id.text1)).setVisibility(View.GONE);
        } else {
            ((TextView) rootView.findViewById(android.R.id.text1)).setText(page.getFirstText());
            ((TextView) rootView.findViewById(android.R.id.text1)).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_launcher_wizard), null, null, null);
        }

        if (!page.hasSecondText()) {
            ((TextView) rootView.findViewById(android.R.id.text2)).setVisibility(View.GONE);
        } else {
            ((TextView) rootView.findViewById(android.R.id.text2)).setText(page.getSecondText());
            ((TextView) rootView.findViewById(android.R.id.text2)).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_launcher_wizard), null, null, null);
        }

        final ListView listView = (ListView) rootView.findViewById(android.R.id.list);

        // Stored strings come from the adapter's item text, and restoring compares them with
        // choices. That text must therefore equal the choice label at the same position, or the
        // checks do not come back.
        setListAdapter(new ListIconsArrayAdapter(getActivity(), choices.toArray(new String[choices.size()]), icons.toArray(new Integer[icons.size()])));
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // Posted so that the checks are applied after onCreateView returns and the list has been
        // set up with its adapter.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                ArrayList selections = page.getData().getStringArrayList("_");
                if (selections == null || selections.size() == 0)
                    return;
                // Matching is by label. With choices [A, B, C] and stored [C, A], positions 0 and
                // 2 are checked.
                Set<String> selectionsSet = new HashSet<String>(selections);
                for (int i = 0; i < choices.size(); i++) {
                    if (selectionsSet.contains(choices.get(i)))
                        listView.setItemChecked(i, true);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreate, so a host without the callbacks fails here, before the
        // page lookup.
        if (!(context instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }

        callbacks = (PageFragmentCallbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach. onCreate needs it set again by the next onAttach.
        callbacks = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Only true entries count, because positions that were checked and then unchecked stay in
        // the array as false. Checking A and C, then unchecking A, stores [C].
        SparseBooleanArray sparseBooleanArray = getListView().getCheckedItemPositions();
        ArrayList<String> selections = new ArrayList<String>();

        for (int i = 0; i < sparseBooleanArray.size(); i++) {
            if (sparseBooleanArray.valueAt(i)) {
                selections.add(getListAdapter().getItem(sparseBooleanArray.keyAt(i)).toString());
            }
        }

        // Written even when empty, and only then followed by notifyDataChanged, so the page data
        // already holds the new list when that call runs.
        page.getData().putStringArrayList("_", selections);

        page.notifyDataChanged();
    }
}
