/*
 * Reuses the parent fragment's icon list but switches it to single choice. On creation it checks
 * the row whose label equals the stored string. A click stores the new label and notifies the
 * page.
 */
package no.dalletro.android.wizardpager.wizard.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import no.dalletro.android.wizardpager.wizard.model.MultipleFixedChoicePage;

/**
 * The icon list of MultipleChoiceIconsFragment, with one choice only, stored as a string under "_".
 */
public class SingleChoiceFragment extends MultipleChoiceIconsFragment {
    private static final String ARG_KEY = "key";

    public static SingleChoiceFragment newInstance(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        SingleChoiceFragment fragment = new SingleChoiceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private MultipleFixedChoicePage getPage() {
        // The hosting activity must implement PageFragmentCallbacks and the key must name a
        // MultipleFixedChoicePage, or a cast fails.
        return (MultipleFixedChoicePage) ((PageFragmentCallbacks) getActivity()).getPage(getArguments().getString(ARG_KEY));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        ListView listView = (ListView) rootView.findViewById(android.R.id.list);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        MultipleFixedChoicePage page = getPage();
        for (int i = 0; i < page.getOptionCount(); i++) {
            // Comparing from the option side lets a page with no choice yet leave every row
            // unchecked instead of failing on null.
            if (page.getOptionAt(i).equals(page.getData().getString("_"))) {
                listView.setItemChecked(i, true);
            }
        }
        return rootView;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        MultipleFixedChoicePage page = getPage();
        // Stores the label as one string, the form BranchPageSingleChoice reads; for such a page
        // notifyDataChanged also tells the model the sequence changed.
        page.getData().putString("_", getListAdapter().getItem(position).toString());
        page.notifyDataChanged();
    }
}
