package com.foxykeep.datadroid.exception;

/**
 * Stand-in for DataDroid's DataException (DataDroid is served by no registry): an operation could
 * not read the data it received.
 */
public final class DataException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataException() {
        super();
    }
}
