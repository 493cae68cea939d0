/*
 * Lists one review row for each item added by the pages in the model's current sequence, sorted by
 * weight, and lets the user go back and edit a page by tapping its row. The host activity
 * implements Callbacks, supplying the model and handling edit requests. In onAttach the fragment
 * registers as a model listener and builds the rows at once. Every model or page change rebuilds
 * the whole list and invalidates the adapter, and onDetach unregisters the listener.
 */
package no.dalletro.android.wizardpager.wizard.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import no.dalletro.android.wizardpager.R;
import no.dalletro.android.wizardpager.wizard.model.AbstractWizardModel;
import no.dalletro.android.wizardpager.wizard.model.ModelCallbacks;
import no.dalletro.android.wizardpager.wizard.model.Page;
import no.dalletro.android.wizardpager.wizard.model.ReviewItem;

public class ReviewFragment extends ListFragment implements ModelCallbacks {
    private Callbacks callbacks;
    private AbstractWizardModel model;
    private List<ReviewItem> items;
    private ReviewAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach has already built items before this runs, so the new adapter shows them once it
        // is bound in onCreateView.
        adapter = new ReviewAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wizard_fragment_page, container, false);
        TextView title = (TextView) rootView.findViewById(android.R.id.title);
        title.setText(R.string.review);
        title.setTextColor(getResources().getColor(R.color.review_green));

        final ListView listView = (ListView) rootView.findViewById(android.R.id.list);
        setListAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Callbacks)) {
            throw new ClassCastException("Activity must implement fragment's callbacks");
        }

        callbacks = (Callbacks) activity;
        model = callbacks.getModel();
        model.registerListener(this);
        // Builds items right away so the list is filled before the first view exists. adapter is
        // still null here, because onCreate has not run yet.
        onModelChanged();
    }

    @Override
    public void onModelChanged() {
        onPageChanged(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
        // Unregistered here so that model changes no longer reach a detached fragment.
        model.unregisterListener(this);
    }

    /**
     * The changed page is ignored. Items are rebuilt from every page in the current sequence, so
     * rows from pages that have left the sequence disappear.
     */
    @Override
    public void onPageChanged(Page page) {
        ArrayList<ReviewItem> reviewItems = new ArrayList<ReviewItem>();
        for (Page pg : model.getCurrentPageSequence()) {
            pg.addReviewItems(reviewItems);
        }

        // Collections.sort is stable, so items with equal weight keep their page sequence order.
        // Weights 2, 0, 2 become 0, 2, 2, with the two 2s in their original order.
        Collections.sort(reviewItems, new Comparator<ReviewItem>() {
            @Override
            public int compare(ReviewItem a, ReviewItem b) {
                return compareItems(a, b);
            }

            public int compareItems(ReviewItem a, ReviewItem b) {
                return a.getWeight() > b.getWeight() ? 1 : a.getWeight() < b.getWeight() ? -1 : 0;
            }
        });

        items = reviewItems;

        // adapter is null before onCreate, when onAttach triggers the first rebuild.
        if (adapter != null) {
            adapter.notifyDataSetInvalidated();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Only editable rows ask the host to open their page, passing its page key.
        if (items.get(position).isEditable()) {
            callbacks.onEditPage(items.get(position).getPageKey());
        }
    }

    public interface Callbacks {
        AbstractWizardModel getModel();

        void onEditPage(String pageKey);
    }

    private class ReviewAdapter extends BaseAdapter {
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int i) {
            // Disabled rows can't be tapped. Because areAllItemsEnabled returns false, the list
            // asks this method about each row.
            return !items.get(i).isDisabled();
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int i) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are the items' hash codes, widened to long.
            return items.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled. A row is inflated, and its two text views are saved in a holder
            // tag, only when there is no view to reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.wizard_list_item_review, parent, false);
                holder = new ViewHolder();
                holder.labelView = (TextView) convertView.findViewById(android.R.id.text1);
                holder.valueView = (TextView) convertView.findViewById(android.R.id.text2);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ReviewItem item = items.get(position);

            String value = item.getDisplayValue();
            // A missing or empty value is shown as "(None)", so the row never looks blank.
            if (value == null || TextUtils.isEmpty(value)) {
                value = "(None)";
            }

            holder.labelView.setText(item.getTitle());
            holder.valueView.setText(value);

            return convertView;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        private class ViewHolder {
            TextView labelView;
            TextView valueView;
        }

    }
}
