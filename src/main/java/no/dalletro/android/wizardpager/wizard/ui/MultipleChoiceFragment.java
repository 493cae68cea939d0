/*
 * Shows the options of a MultipleFixedChoicePage in a list where any number can be checked, and
 * keeps the checked labels as a string list under the "_" key of the page data. onAttach captures
 * the host as PageFragmentCallbacks, and onCreate uses it to find the page and copy its options.
 * onCreateView binds the options and restores earlier checks. Each click rewrites the whole stored
 * list.
 */
package no.dalletro.android.wizardpager.wizard.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import no.dalletro.android.wizardpager.R;
import no.dalletro.android.wizardpager.wizard.model.MultipleFixedChoicePage;
import no.dalletro.android.wizardpager.wizard.model.Page;

/**
 * A page letting the user pick any number of choices.
 */
public class MultipleChoiceFragment extends ListFragment {
    private static final String ARG_KEY = "key";

    private PageFragmentCallbacks callbacks;
    private String pageKey;
    private Page page;

    private List<String> choices;

    public static MultipleChoiceFragment newInstance(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        MultipleChoiceFragment fragment = new MultipleChoiceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        this.pageKey = arguments.getString(ARG_KEY);
        this.page = callbacks.getPage(this.pageKey);

        // The page under this key must be a MultipleFixedChoicePage or the cast throws. choices
        // keeps the options in index order, which is also their list position order.
        MultipleFixedChoicePage fixedChoicePage = (MultipleFixedChoicePage) this.page;
        choices = new ArrayList<String>();
        for (int i = 0; i < fixedChoicePage.getOptionCount(); i++) {
            choices.add(fixedChoicePage.getOptionAt(i));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wizard_fragment_page, container, false);
        ((TextView) rootView.findViewById(android.R.id.title)).setText(page.getTitle());
        final ListView listView = (ListView) rootView.findViewById(android.R.id.list);

        setListAdapter(new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, choices));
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
                // 2 are checked. A label that appears twice in choices is checked at both
                // positions.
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
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }

        callbacks = (PageFragmentCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Positions that were checked and then unchecked can stay in the array as false, so only
        // true values count. Checking A and C, then unchecking A, stores [C]. Labels come out in
        // ascending position order.
        SparseBooleanArray sparseBooleanArray = getListView().getCheckedItemPositions();
        ArrayList<String> selections = new ArrayList<String>();

        for (int i = 0; i < sparseBooleanArray.size(); i++) {
            if (sparseBooleanArray.valueAt(i)) {
                selections.add(getListAdapter().getItem(sparseBooleanArray.keyAt(i)).toString());
            }
        }

        // Stored even when empty, so unchecking everything leaves an empty list, which the restore
        // step then skips.
        page.getData().putStringArrayList("_", selections);

        page.notifyDataChanged();
    }
}
