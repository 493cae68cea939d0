/*
 * Defines a page whose only value lives under the "_" key of its data. It is shown through
 * SingleChoiceFragment, listed in review under its title, and complete once that value is
 * non-empty.
 */
package no.dalletro.android.wizardpager.wizard.model;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.util.ArrayList;

import no.dalletro.android.wizardpager.wizard.ui.SingleChoiceFragment;

public class WebViewPage extends Page {

    public WebViewPage(ModelCallbacks callbacks, String title, String message) {
        super(callbacks, title, message, null, null);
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
     * Returns this page so that calls can be chained while the model is built.
     */
    public WebViewPage setValue(String value) {
        data.putString("_", value);
        return this;
    }

}
