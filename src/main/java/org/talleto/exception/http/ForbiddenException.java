package org.talleto.exception.http;

import org.talleto.rest.exception.RestException;

public class ForbiddenException extends RestException {

    public ForbiddenException(String message) {
        super(403, message);
    }
}
