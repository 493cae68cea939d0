package no.dalletro.android.wizardpager.wizard.model;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.util.ArrayList;

import no.dalletro.android.wizardpager.wizard.ui.SingleChoiceFragment;

/**
 * A single choice, stored under "_". The pages of the chosen branch follow this page in the
 * sequence, so a new choice changes the page tree.
 */
public class BranchPageSingleChoice extends MultipleFixedChoicePage {

    private final ArrayList<PageList> branches = new ArrayList<PageList>();

    public BranchPageSingleChoice(ModelCallbacks callbacks, String key, String title, String message, String firstText, String secondText) {
        super(callbacks, key, title, message, firstText, secondText);
    }

    public BranchPageSingleChoice(ModelCallbacks callbacks, String key, String title, String message, String firstText) {
        this(callbacks, key, title, message, firstText, null);
    }

    /**
     * A choice whose branch holds the given pages.
     */
    public BranchPageSingleChoice addBranch(String choice, Page... childPages) {
        choices.add(choice);
        branches.add(new PageList(childPages));
        return this;
    }

    /**
     * A choice with no pages of its own.
     */
    public BranchPageSingleChoice addChoice(String choice) {
        return addBranch(choice);
    }

    public BranchPageSingleChoice setDefaultValue(String value) {
        data.putString("_", value);
        return this;
    }

    /**
     * One icon per choice, in the order the choices are added.
     */
    public BranchPageSingleChoice setIcons(int... icons) {
        this.icons = icons;
        return this;
    }

    @Override
    public Page findByKey(String key) {
        if (getKey().equals(key)) {
            return this;
        }
        for (PageList branch : branches) {
            Page found = branch.findByKey(key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public void flattenCurrentPageSequence(ArrayList<Page> dest) {
        super.flattenCurrentPageSequence(dest);
        int chosen = choices.indexOf(data.getString("_"));
        if (chosen >= 0) {
            branches.get(chosen).flattenCurrentPageSequence(dest);
        }
    }

    @Override
    public Fragment createFragment() {
        return SingleChoiceFragment.newInstance(getKey());
    }

    @Override
    public void addReviewItems(ArrayList<ReviewItem> dest) {
        dest.add(new ReviewItem(getTitle(), data.getString("_"), getKey()));
    }

    @Override
    public boolean isCompleted() {
        return !TextUtils.isEmpty(data.getString("_"));
    }

    /**
     * A choice has nothing to send: made is as good as accepted.
     */
    @Override
    public boolean isSubmitted() {
        return isCompleted();
    }

    /**
     * A new choice changes the sequence, so the model hears of the tree first.
     */
    @Override
    public void notifyDataChanged() {
        callbacks.onModelChanged();
        super.notifyDataChanged();
    }
}
