/*
 * Checked exception holding a message, a cause or an integer code, built the same way as the
 * ticket exception above.
 */
package no.dalletro.mobileticket.exception;

public class RRTimeException extends Exception {
    private static final long serialVersionUID = 1093362455212394954L;
    /**
     * Keeps -1 until the (message, code) constructor stores a real value.
     */
    private int code = -1;

    public RRTimeException() {

    }

    public RRTimeException(String message) {
        super(message);
    }

    public RRTimeException(String message, int code) {
        super(message);
        this.code = code;
    }

    public RRTimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public RRTimeException(Throwable cause) {
        super(cause);
    }

    public int getCode() {
        return code;
    }
}
