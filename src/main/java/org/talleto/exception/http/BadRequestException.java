package org.talleto.exception.http;

import org.talleto.rest.exception.RestException;

public class BadRequestException extends RestException {

    public BadRequestException(String message, Throwable cause) {
        super(400, message, cause);
    }
}
