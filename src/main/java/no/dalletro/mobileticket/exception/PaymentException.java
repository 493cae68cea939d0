/*
 * Checked exception for payment failures that can carry a numeric code or a free-text detail
 * besides the message or cause; each constructor sets at most one of the two.
 */
package no.dalletro.mobileticket.exception;

public class PaymentException extends Exception {

    private static final long serialVersionUID = 4658308128254827562L;
    private String detail;
    /**
     * Stays -1 unless the (message, code) constructor runs, so -1 means no code was supplied.
     */
    private int code = -1;

    public PaymentException() {

    }

    public PaymentException(String message) {
        super(message);
    }

    public PaymentException(String message, int code) {
        super(message);
        this.code = code;
    }

    public PaymentException(String message, String data) {
        super(message);
        this.detail = data;
    }

    public PaymentException(String message, Throwable cause) {
        super(message, cause);
    }

    public PaymentException(Throwable cause) {
        super(cause);
    }

    public String getDetail() {
        return detail;
    }

    public int getCode() {
        return code;
    }
}
