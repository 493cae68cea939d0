package no.dalletro.util;

import android.text.TextUtils;

import no.dalletro.android.toolbox.RR_StringUtil;

/**
 * The app's string checks: the toolbox's RR_StringUtil (phone number and e-mail validation) and
 * the empty and blank tests.
 */
public class RRStringUtil extends RR_StringUtil {

    /** True for null and "". */
    public static boolean isEmpty(String value) {
        return TextUtils.isEmpty(value);
    }

    /** True for null, "" and text of white space only. */
    public static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }
}
