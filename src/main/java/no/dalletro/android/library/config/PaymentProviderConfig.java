/*
 * Turns the text result from a payment provider into one of the integer result codes defined here,
 * so callers can compare it against these constants.
 */
package no.dalletro.android.library.config;

public class PaymentProviderConfig {

    /** constants used to identify the result returned from Payment Provider */
    public static final String resultExtraKey = "no.dalletro.mobileticket.PAYMENT_PROVIDER_RESULT_EXTRA_KEY";
    public static final String resultOk = "\"OK\"";
    public static final String resultNotOk = "\"NOT_OK\"";
    public static final String resultCanceled = "\"CANCELED\"";
    public static final String resultError = "ERROR";

    /** Constants used to process the result of intent result */
    public static final int resultNone = 20480;

    public static final int resultCodeOk = 20481;
    public static final int resultCodeNotOk = 20482;
    public static final int resultCodeCanceled = 20483;
    public static final int resultCodeError = 20484;
    public static final int resultCodePending = 20485;
    public static final int resultCodeFailed = 20486;


    /**
     * Comparisons ignore case, and the OK, NOT_OK and CANCELED strings include their double
     * quotes. So "\"ok\"" gives resultCodeOk, while a bare OK, the resultError text or any other
     * string falls through to resultCodeError. A null argument throws NullPointerException.
     */
    public static int toResultCode(String resultStr){
        if (resultStr.equalsIgnoreCase(resultOk)){
            return PaymentProviderConfig.resultCodeOk;
        } else if (resultStr.equalsIgnoreCase(resultNotOk)){
            return PaymentProviderConfig.resultCodeNotOk;
        } else if (resultStr.equalsIgnoreCase(resultCanceled)){
            return PaymentProviderConfig.resultCodeCanceled;
        } else {
            return PaymentProviderConfig.resultCodeError;
        }
    }


}
