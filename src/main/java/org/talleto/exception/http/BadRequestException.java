/*
 * REST exception that carries HTTP status 400 with a message and its cause.
 */
package org.talleto.exception.http;

import org.apache.http.HttpStatus;
import org.talleto.rest.exception.RestException;

public class BadRequestException extends RestException {

    public BadRequestException(String message, Throwable cause) {
        super(HttpStatus.SC_BAD_REQUEST, message, cause);
    }
}
