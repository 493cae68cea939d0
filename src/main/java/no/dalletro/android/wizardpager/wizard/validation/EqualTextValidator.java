/*
 * Validates an EditText by requiring its whole text to equal one expected string, which
 * setExpectedText sets and which starts out as "NA".
 */
package no.dalletro.android.wizardpager.wizard.validation;

import android.text.TextUtils;
import android.widget.EditText;

import com.andreabaccega.formedittextvalidator.Validator;

public class EqualTextValidator extends Validator {

	private String expectedText = "NA";

	public EqualTextValidator(String customErrorMessage) {
		super(customErrorMessage);
	}

	@Override
	public boolean isValid(EditText et) {
		// The value is read through the getter, so a subclass that overrides getExpectedText
		// changes what is compared; the match is exact and case-sensitive, with no trimming.
		String expectedText = getExpectedText();
		return TextUtils.equals(et.getText().toString(), expectedText);
	}

	public String getExpectedText() {
		return expectedText;
	}

	public void setExpectedText(String expectedText) {
		this.expectedText = expectedText;
	}

}
