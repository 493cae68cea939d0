/*
 * Checked exception that can carry an integer code next to the usual message and cause.
 */
package no.dalletro.mobileticket.exception;

public class RRTicketException extends Exception {
    private static final long serialVersionUID = 1093362455212394954L;
    /**
     * Defaults to -1, and only the (message, code) constructor changes it, so callers can tell a
     * supplied code from none.
     */
    private int code = -1;

    public RRTicketException() {

    }

    public RRTicketException(String message) {
        super(message);
    }

    public RRTicketException(String message, int code) {
        super(message);
        this.code = code;
    }

    public RRTicketException(String message, Throwable cause) {
        super(message, cause);
    }

    public RRTicketException(Throwable cause) {
        super(cause);
    }

    public int getCode() {
        return code;
    }
}
