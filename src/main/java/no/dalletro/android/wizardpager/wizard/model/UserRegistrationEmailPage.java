package no.dalletro.android.wizardpager.wizard.model;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.util.ArrayList;

import no.dalletro.android.wizardpager.wizard.ui.UserRegisterEmailFragment;

/**
 * Page collecting an email address and a terms-accepted flag, stored in the page data under
 * EMAIL_KEY and TERMS_KEY.
 */
public class UserRegistrationEmailPage extends Page {

    public final static String EMAIL_KEY = "email";
    public final static String TERMS_KEY = "terms";

    UserRegisterEmailFragment emailFragment;

    public UserRegistrationEmailPage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    @Override
    public Fragment createFragment() {
        // The fragment is kept so that isCompleted and setFragmentEnabled can reach it later.
        emailFragment = UserRegisterEmailFragment.newInstance(getKey());
        return emailFragment;
    }

    @Override
    public void addReviewItems(ArrayList<ReviewItem> dest) {
        dest.add(new ReviewItem(getReviewTitle(), data.getString(EMAIL_KEY), getKey(), -1, getParentPagesSkip(), false));
    }

    @Override
    public boolean isCompleted() {
        // A skip set by a parent page counts as completed. Otherwise the email must be non-empty,
        // terms must be accepted and the fragment's own validation, when the fragment is held, must pass.
        return getParentPagesSkip() || (
                !TextUtils.isEmpty(data.getString(EMAIL_KEY)) &&
                        data.getBoolean(TERMS_KEY) && (emailFragment == null || emailFragment.validate()));
    }

    @Override
    public void setFragmentEnabled(boolean pagerEnabled) {
        if (emailFragment != null)
            emailFragment.showProgress(pagerEnabled);
    }

}
