package org.talleto.federation.exceptions;

import lombok.Getter;

/**
 * A binary task failure, carrying the HTTP status to answer.
 */
@Getter
public class BinariesTaskException extends RuntimeException {

    private final int statusCode;

    public BinariesTaskException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }
}
