/*
 * A RestException with status 404 and the given message.
 */
package org.talleto.rest.exception;

import org.apache.http.HttpStatus;

public class NotFoundException extends RestException {

    public NotFoundException(String message) {
        super(HttpStatus.SC_NOT_FOUND, message);
    }
}
