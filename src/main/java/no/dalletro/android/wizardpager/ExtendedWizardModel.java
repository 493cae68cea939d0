/*
 * Defines the wizard's pages in order: a registration page, a validation page, a password page, a
 * single-choice branch page whose one choice leads to a page that starts TestOnResultActivity, and
 * a closing review page. createPageList fills each page's texts from string resources.
 * WizardMainActivity looks pages up through the PAGE_KEY constants and compares pager positions
 * against the ModelSteps numbers to choose button labels and next-button actions.
 */
package no.dalletro.android.wizardpager;

import android.content.Context;

import no.dalletro.android.wizardpager.tests.TestOnResultActivity;
import no.dalletro.android.wizardpager.wizard.model.AbstractWizardModel;
import no.dalletro.android.wizardpager.wizard.model.ActivityOnResultPage;
import no.dalletro.android.wizardpager.wizard.model.BranchPageSingleChoice;
import no.dalletro.android.wizardpager.wizard.model.PageList;
import no.dalletro.android.wizardpager.wizard.model.ReviewPage;
import no.dalletro.android.wizardpager.wizard.model.UserPasswordPage;
import no.dalletro.android.wizardpager.wizard.model.UserRegistrationPhoneAndEmailPage;
import no.dalletro.android.wizardpager.wizard.model.UserValidationPage;

public class ExtendedWizardModel extends AbstractWizardModel {
    public ExtendedWizardModel(Context context) {
        super(context);
    }

    @Override
    protected PageList createPageList(Context context) {
        // The registration and validation pages are marked required and start unsubmitted.
        // WizardMainActivity's page counting stops the pager at the first required page that is
        // not yet submitted, so these two pages block the pager until each is submitted. The
        // password page is built from only its key and a flag.
        return new PageList(
                new UserRegistrationPhoneAndEmailPage(this, PAGE_KEY_1).setTitle(context.getString(R.string.example_page_title)).setMessage(context.getString(R.string.example_page_message)).setFirstText(context.getString(R.string.example_page_text1)).setSecondText(context.getString(R.string.example_page_text2)).setSubmitted(false).setRequired(true),
                new UserValidationPage(this, PAGE_KEY_2, false).setTitle(context.getString(R.string.example_page_title)).setMessage(context.getString(R.string.example_page_message)).setFirstText(context.getString(R.string.example_page_text1)).setSubmitted(false).setRequired(true),
                new UserPasswordPage(this, PAGE_KEY_3, false),
                new BranchPageSingleChoice(this, PAGE_KEY_4, context.getString(R.string.example_page_title), context.getString(R.string.example_page_message), context.getString(R.string.example_page_text1)).setIcons(R.drawable.ic_launcher, R.drawable.ic_launcher).addBranch(context.getString(R.string.example_page_text2),
                        new ActivityOnResultPage(this, PAGE_KEY_5, context.getString(R.string.example_page_title)).setActivityClass(TestOnResultActivity.class)).setRequired(true),
                new ReviewPage());
    }

    /**
     * These keys are passed to findByKey, so each must stay distinct.
     */
    public static final String PAGE_KEY_1 = "page_key_1";
    public static final String PAGE_KEY_2 = "page_key_2";
    public static final String PAGE_KEY_3 = "page_key_3";
    public static final String PAGE_KEY_4 = "page_key_4";
    public static final String PAGE_KEY_5 = "page_key_5";

    /**
     * Pager positions of each step. They are numbered in the order createPageList lists the pages,
     * with the branch's activity page counted right after the branch page. WizardMainActivity
     * switches on these numbers, so they must be changed whenever the list is reordered.
     */
    public interface ModelSteps {
        static final int STEP_REGISTRATION = 0;
        static final int STEP_VALIDATION = 1;
        static final int STEP_PASSWORD = 2;
        static final int STEP_BRANCH = 3;
        static final int STEP_ACTIVITY = 4;
        static final int STEP_REVIEW = 5;
    }

}
