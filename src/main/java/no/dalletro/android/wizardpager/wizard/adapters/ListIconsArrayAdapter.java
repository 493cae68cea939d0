/*
 * Shows each label in the platform's checked list row, with the icon at the same position drawn to
 * the left of its text.
 */
package no.dalletro.android.wizardpager.wizard.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Checkable list rows, each label with its icon on the left.
 */
public class ListIconsArrayAdapter extends ArrayAdapter<String> {

    private final Integer[] icons;

    public ListIconsArrayAdapter(Context context, String[] labels, Integer[] icons) {
        super(context, android.R.layout.simple_list_item_checked, android.R.id.text1, labels);
        this.icons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The checked row layout's root is a CheckedTextView, so the row can be cast directly.
        TextView row = (TextView) super.getView(position, convertView, parent);
        // icons needs an entry for every label position; an icon id of 0 leaves that row without
        // an image.
        row.setCompoundDrawablesWithIntrinsicBounds(icons[position], 0, 0, 0);
        return row;
    }
}
