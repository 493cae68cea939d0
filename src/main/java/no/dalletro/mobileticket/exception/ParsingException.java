/*
 * Checked exception that reports a parsing failure, with an optional message and cause; it adds
 * nothing beyond the standard constructors.
 */
package no.dalletro.mobileticket.exception;

public class ParsingException extends Exception {

    private static final long serialVersionUID = -6031863210486494461L;

    public ParsingException() {
    }

    public ParsingException(String message, Throwable cause) {
        super(message, cause);
    }

    public ParsingException(String detailMessage) {
        super(detailMessage);
    }

    public ParsingException(Throwable cause) {
        super(cause);
    }

}
