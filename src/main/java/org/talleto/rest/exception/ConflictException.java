/*
 * A RestException with status 409 and the given message.
 */
package org.talleto.rest.exception;

import org.apache.http.HttpStatus;

public class ConflictException extends RestException {

    public ConflictException(String message) {
        super(HttpStatus.SC_CONFLICT, message);
    }
}
