/*
 * Defines a password page: the constructor records in the page data whether a password exists,
 * createFragment passes that flag to the fragment, and the page counts as complete once a
 * non-empty password is stored.
 */
package no.dalletro.android.wizardpager.wizard.model;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.util.ArrayList;

import no.dalletro.android.wizardpager.wizard.ui.UserValidationFragment;

public class UserValidationPage extends Page {

    public final static String PASSWORD_KEY = "password";

    public UserValidationPage(ModelCallbacks callbacks, String title, boolean hasPassword) {
        super(callbacks, title);
        // Stored as 0 when hasPassword is true and 1 otherwise.
        getData().putInt("authentication_type", hasPassword ? 0 : 1);

    }

    @Override
    public Fragment createFragment() {
        return UserValidationFragment.newInstance(getKey(), getData().getInt("authentication_type"));
    }

    @Override
    public void addReviewItems(ArrayList<ReviewItem> dest) {
    }

    @Override
    public boolean isCompleted() {
        return !TextUtils.isEmpty(data.getString(PASSWORD_KEY));
    }

}
