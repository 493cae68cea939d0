package no.dalletro.android.wizardpager.wizard.model;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.util.ArrayList;

import no.dalletro.android.wizardpager.wizard.ui.UserRegisterPhoneAndEmailFragment;

/**
 * Page collecting phone and email together. Both values share this page's key, so one page yields
 * two review rows.
 */
public class UserRegistrationPhoneAndEmailPage extends Page {

    public final static String PHONE_KEY = "phone";
    public final static String EMAIL_KEY = "email";
    public final static String TERMS_KEY = "terms";

    UserRegisterPhoneAndEmailFragment phoneAndEmailFragment;

    public UserRegistrationPhoneAndEmailPage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    @Override
    public Fragment createFragment() {
        phoneAndEmailFragment = UserRegisterPhoneAndEmailFragment.newInstance(getKey());
        return phoneAndEmailFragment;
    }

    @Override
    public void addReviewItems(ArrayList<ReviewItem> dest) {
        dest.add(new ReviewItem(getReviewTitle(), data.getString(PHONE_KEY), getKey(), -1, getParentPagesSkip(), false));
        // The email row uses the alternate title so it is labelled apart from the phone row.
        dest.add(new ReviewItem(getTitleAlt(), data.getString(EMAIL_KEY), getKey(), -1, getParentPagesSkip(), false));
    }

    @Override
    public boolean isCompleted() {
        // A skip set by a parent page counts as completed. Otherwise phone and email must both be
        // non-empty and the fragment's validation must pass, which also tells the user when the
        // terms are not accepted. A fragment restored without createFragment is not held, and then
        // the stored terms decide.
        return getParentPagesSkip() || (
                !TextUtils.isEmpty(data.getString(PHONE_KEY)) && !TextUtils.isEmpty(data.getString(EMAIL_KEY)) &&
                        (phoneAndEmailFragment != null ? phoneAndEmailFragment.validate() : data.getBoolean(TERMS_KEY)));
    }

    @Override
    public void setFragmentEnabled(boolean pagerEnabled) {
        if (phoneAndEmailFragment != null)
            phoneAndEmailFragment.showProgress(pagerEnabled);
    }

}
