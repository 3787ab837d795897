package org.talleto.aql;

/**
 * An AQL query that is malformed or failed.
 */
public class AqlException extends Exception {

    public AqlException(String message, Throwable cause) {
        super(message, cause);
    }
}
