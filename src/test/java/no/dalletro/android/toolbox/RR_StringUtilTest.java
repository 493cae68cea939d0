/*
 * Checks RR_StringUtil's validators: isPhoneNumber accepts eight plain digits and rejects a
 * country prefix, seven digits and null, while isValidEmail needs a dotted domain after the @ and
 * rejects null.
 */
package no.dalletro.android.toolbox;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RR_StringUtilTest {

    @Test
    public void phoneNumberIsEightDigits() {
        assertTrue(RR_StringUtil.isPhoneNumber("12345678"));
        assertFalse(RR_StringUtil.isPhoneNumber("+4712345678"));
        assertFalse(RR_StringUtil.isPhoneNumber("1234567"));
        assertFalse(RR_StringUtil.isPhoneNumber(null));
    }

    @Test
    public void emailNeedsDomain() {
        assertTrue(RR_StringUtil.isValidEmail("ola@example.no"));
        assertFalse(RR_StringUtil.isValidEmail("ola@example"));
        assertFalse(RR_StringUtil.isValidEmail(null));
    }
}
