package no.dalletro.android.wizardpager.wizard.model;

import android.support.v4.app.Fragment;

import java.util.ArrayList;

import no.dalletro.android.wizardpager.wizard.ui.ReviewFragment;

/**
 * The last page: the review list of every other page's items.
 */
public class ReviewPage extends Page {

    public ReviewPage() {
        super(null, "review");
    }

    @Override
    public Fragment createFragment() {
        return new ReviewFragment();
    }

    @Override
    public void addReviewItems(ArrayList<ReviewItem> dest) {
    }
}
