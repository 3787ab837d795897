package org.talleto.rest.exception;

public class ForbiddenException extends RestException {

    public ForbiddenException(String message) {
        super(403, message);
    }
}
