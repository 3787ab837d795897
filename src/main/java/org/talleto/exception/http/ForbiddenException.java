/*
 * REST exception that carries HTTP status 403 with a message.
 */
package org.talleto.exception.http;

import org.apache.http.HttpStatus;
import org.talleto.rest.exception.RestException;

public class ForbiddenException extends RestException {

    public ForbiddenException(String message) {
        super(HttpStatus.SC_FORBIDDEN, message);
    }
}
