/*
 * A RestException with status 400, built from a message and optionally a cause kept for the stack
 * trace.
 */
package org.talleto.rest.exception;

import org.apache.http.HttpStatus;

public class BadRequestException extends RestException {

    public BadRequestException(String message) {
        super(HttpStatus.SC_BAD_REQUEST, message);
    }

    public BadRequestException(String message, Throwable cause) {
        super(HttpStatus.SC_BAD_REQUEST, message, cause);
    }
}
