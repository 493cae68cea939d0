package com.foxykeep.datadroid.exception;

/**
 * Stand-in for DataDroid's CustomRequestException (DataDroid is served by no registry): an
 * operation's own failure, which RequestService.onCustomRequestException turns into a result.
 * Callers throw anonymous subclasses.
 */
public abstract class CustomRequestException extends Exception {

    private static final long serialVersionUID = 1L;

    public CustomRequestException(String message) {
        super(message);
    }

    public CustomRequestException(String message, Throwable cause) {
        super(message, cause);
    }

    public CustomRequestException(Throwable cause) {
        super(cause);
    }
}
