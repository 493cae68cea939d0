package com.foxykeep.datadroid.exception;

/**
 * Stand-in for DataDroid's ConnectionException (DataDroid is served by no registry): the server
 * answered with an error status (its body as the message), or could not be reached (status -1).
 */
public final class ConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int mStatusCode;

    public ConnectionException(String message, int statusCode) {
        super(message);
        mStatusCode = statusCode;
    }

    public ConnectionException(Throwable cause) {
        super(cause);
        mStatusCode = -1;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
