/*
 * Models a wizard page filled from another activity. It keeps the activity class to open and
 * creates an ActivityOnResultFragment bound to its key. The card number in its data drives both
 * its review row and its completeness.
 */
package no.dalletro.android.wizardpager.wizard.model;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.util.ArrayList;

import no.dalletro.android.wizardpager.wizard.ui.ActivityOnResultFragment;

/**
 * A page whose input comes from another activity (a card registration): its fragment starts the
 * activity and stores the card number it returns under "cardNumber".
 */
public class ActivityOnResultPage extends Page {

    private Class<?> activityClass;

    public ActivityOnResultPage(ModelCallbacks callbacks, String key, String title, String message, String firstText, String secondText) {
        super(callbacks, key, title, message, firstText, secondText);
    }

    public ActivityOnResultPage(ModelCallbacks callbacks, String key, String title) {
        // Leaves the message and both texts null, so hasMessage and the has-text checks return
        // false.
        super(callbacks, key, title, null, null, null);
    }

    /**
     * Returns this, so the call can be chained while the page is built.
     */
    public ActivityOnResultPage setActivityClass(Class<?> activityClass) {
        this.activityClass = activityClass;
        return this;
    }

    public Class<?> getActivityClass() {
        return activityClass;
    }

    @Override
    public Fragment createFragment() {
        return ActivityOnResultFragment.newInstance(getKey());
    }

    @Override
    public void addReviewItems(ArrayList<ReviewItem> dest) {
        // Shows null as the value until a card number has been stored.
        dest.add(new ReviewItem(getTitle(), data.getString("cardNumber"), getKey()));
    }

    @Override
    public boolean isCompleted() {
        // A missing card number and an empty one both count as not completed.
        return !TextUtils.isEmpty(data.getString("cardNumber"));
    }
}
