/*
 * Extends RuntimeException, so throwing it needs no throws clause and callers are not forced to
 * catch it; it has only the standard message and cause constructors.
 */
package no.dalletro.mobileticket.exception;

/**
 * Should be thrown when a required parameter is missing
 */
public class RequiredParameterException extends RuntimeException {

    private static final long serialVersionUID = -6031863210486494461L;

    public RequiredParameterException() {
    }

    public RequiredParameterException(String message, Throwable cause) {
        super(message, cause);
    }

    public RequiredParameterException(String detailMessage) {
        super(detailMessage);
    }

    public RequiredParameterException(Throwable cause) {
        super(cause);
    }

}
