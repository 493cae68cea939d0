/*
 * Models a page of fixed options with an optional icon for each position. The fragment reads
 * options and icons by index. The list stored under "_" drives both the review text and
 * completeness.
 */
package no.dalletro.android.wizardpager.wizard.model;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.util.ArrayList;

import no.dalletro.android.wizardpager.wizard.ui.MultipleChoiceIconsFragment;

/**
 * Fixed choices, each with an icon; any number of them may be picked, stored as a string list
 * under "_".
 */
public class MultipleFixedChoicePage extends Page {

    /**
     * Protected so BranchPageSingleChoice can append its choices; option positions follow the
     * order of insertion.
     */
    protected final ArrayList<String> choices = new ArrayList<String>();
    protected int[] icons = new int[0];

    public MultipleFixedChoicePage(ModelCallbacks callbacks, String key, String title, String message, String firstText, String secondText) {
        super(callbacks, key, title, message, firstText, secondText);
    }

    public int getOptionCount() {
        return choices.size();
    }

    public String getOptionAt(int position) {
        return choices.get(position);
    }

    public int getIconAt(int position) {
        // Positions past the icon array give 0: with three choices and two icons, position 2 gets
        // 0.
        return position < icons.length ? icons[position] : 0;
    }

    @Override
    public Fragment createFragment() {
        return MultipleChoiceIconsFragment.newInstance(getKey());
    }

    @Override
    public void addReviewItems(ArrayList<ReviewItem> dest) {
        ArrayList<String> selections = data.getStringArrayList("_");
        // Selections "Bus" and "Boat" show as "Bus, Boat"; if nothing was ever picked, the value
        // shown is null.
        dest.add(new ReviewItem(getTitle(), selections == null ? null : TextUtils.join(", ", selections), getKey()));
    }

    @Override
    public boolean isCompleted() {
        ArrayList<String> selections = data.getStringArrayList("_");
        // An empty list counts the same as no list.
        return selections != null && selections.size() > 0;
    }
}
