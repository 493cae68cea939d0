package no.dalletro.android.wizardpager.wizard.model;

/**
 * A new password or PIN, entered like the validation page's: the same fragment and the same
 * "password" data key. Its review adds nothing, so the new PIN is never shown.
 */
public class UserPasswordPage extends UserValidationPage {

    public UserPasswordPage(ModelCallbacks callbacks, String title, boolean hasPassword) {
        super(callbacks, title, hasPassword);
    }

    /**
     * With no new password typed there is nothing to send, so the page may be skipped.
     */
    @Override
    public boolean isSubmitted() {
        return super.isSubmitted() || !isCompleted();
    }
}
