/*
 * A RestException with status 403 and the caller's message.
 */
package org.talleto.rest.exception;

import org.apache.http.HttpStatus;

public class ForbiddenException extends RestException {

    public ForbiddenException(String message) {
        super(HttpStatus.SC_FORBIDDEN, message);
    }
}
