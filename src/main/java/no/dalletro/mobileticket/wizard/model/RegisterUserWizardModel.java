/*
 * Defines the user registration wizard as an ordered list of pages: phone and email entry,
 * validation, password, a payment choice and a review page. The payment page is a single-choice
 * branch that defaults to SMS. Choosing the credit-card branch leads to a page that starts
 * Activity_Payment_Payex. createPageList reads AppConfig before it builds the pages, because the
 * first text of the credit-card page depends on that setting.
 */
package no.dalletro.mobileticket.wizard.model;

import android.content.Context;

import no.dalletro.android.wizardpager.wizard.model.AbstractWizardModel;
import no.dalletro.android.wizardpager.wizard.model.ActivityOnResultPage;
import no.dalletro.android.wizardpager.wizard.model.BranchPageSingleChoice;
import no.dalletro.android.wizardpager.wizard.model.PageList;
import no.dalletro.android.wizardpager.wizard.model.ReviewPage;
import no.dalletro.android.wizardpager.wizard.model.UserPasswordPage;
import no.dalletro.android.wizardpager.wizard.model.UserRegistrationPhoneAndEmailPage;
import no.dalletro.android.wizardpager.wizard.model.UserValidationPage;
import no.dalletro.mobileticket.config.AppConfig;
import no.dalletro.mobileticket.config.SharedPrefsConfig;
import no.dalletro.mobileticket.ui.Activity_Payment_Payex;
import no.dalletro.togital.app.R;

public class RegisterUserWizardModel extends AbstractWizardModel {

	/**
	 * These are page keys passed to the page constructors in createPageList, so renaming one
	 * changes the key that page is built with.
	 */
	public final static String PAGE_KEY_ARG = "page_key";
	public final static String PAGE_REGISTER = "register";
	public static final String PAGE_VALIDATE = "validate";
	public static final String PAGE_PASSWORD = "password";
	public final static String PAGE_PAYMENT = "payment";
	public final static String PAGE_CREDITCARD = "creditcard";
	public static final String EMPTY_TEXT = "";
	SharedPrefsConfig prefs;


	/**
	 * Holds the first text of the credit-card page. It must be assigned before the PageList is
	 * built, because its value is passed into the ActivityOnResultPage constructor.
	 */
	String creditCardText = EMPTY_TEXT;

	public RegisterUserWizardModel(Context context) {
		super(context);
	}



	@Override
	protected PageList createPageList(Context context) {


		// When the config hides the text, the credit-card page gets an empty string instead of the
		// page_text1_creditcard resource.
		if (AppConfig.isCreditCardTextHidden()) 
			creditCardText =   EMPTY_TEXT;
		else
			creditCardText = context.getString(R.string.page_text1_creditcard);

		// Pages are listed in wizard order. The credit-card page sits inside the payment branch
		// through addBranch rather than at top level. The two icons follow the order of the SMS
		// choice and then the credit-card branch.
		return new PageList(
				new UserRegistrationPhoneAndEmailPage(this, PAGE_REGISTER)
				.setTitle(context.getString(R.string.page_title_register))
				.setMessage(context.getString(R.string.page_message_register))
				.setFirstText(context.getString(R.string.page_text1_your_phone))
				.setSecondText(context.getString(R.string.page_text2_your_email))
				.setReviewTitle(context.getString(R.string.review_item_label_phone))
				.setTitleAlt(context.getString(R.string.review_item_label_email))
				.setCancelable(false)
				.setRequired(false), 

				new UserValidationPage(this, PAGE_VALIDATE, false)
				.setTitle(context.getString(R.string.page_title_validation))
				.setMessage(context.getString(R.string.page_message_validation))
				.setFirstText(context.getString(R.string.page_text1_your_password))
				.setCancelable(false)
				.setRequired(false),

				new UserPasswordPage(this, PAGE_PASSWORD, false)
				.setSecondText(context.getString(R.string.page_text2_password_your_new_pin)),

				new BranchPageSingleChoice(this, PAGE_PAYMENT, 
						context.getString(R.string.page_title_payment),
						context.getString(R.string.page_message_payment),
						context.getString(R.string.page_text1_payment),
						context.getString(R.string.page_text2_payment))
				.setDefaultValue(context.getString(R.string.branchpage_1_sms))
				.setIcons(R.drawable.ic_sms, R.drawable.ic_creditcard)
				.addChoice(context.getString(R.string.branchpage_1_sms))
				.addBranch(context.getString(R.string.branchpage_2_creditcard),

						new ActivityOnResultPage(this,
								PAGE_CREDITCARD, 
								context.getString(R.string.page_title_creditcard),
								context.getString(R.string.page_message_creditcard),
								creditCardText,
								context.getString(R.string.page_text2_creditcard))

						.setActivityClass(Activity_Payment_Payex.class)
						.setCancelable(false)
						.setRequired(false))
				.setRequired(false),

				new ReviewPage());
	}
	/**
	 * Step indices follow the order of the pages built in createPageList, with the credit-card
	 * page counted as step 4, between payment and review.
	 */
	public interface ModelSteps {
		int STEP_REGISTER = 0;
		int STEP_VALIDATE = 1;
		int STEP_PASSWORD = 2;
		int STEP_PAYMENT = 3;
		int STEP_CREDITCARD = 4;
		int STEP_REVIEW = 5;
	}

}
